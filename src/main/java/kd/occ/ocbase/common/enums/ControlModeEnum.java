/*
 * Payment config control mode with one constant, ALLSTORE, whose getValue returns the code "A".
 */
package kd.occ.ocbase.common.enums;

/**
 * 支付配置控制方式
 */
public enum ControlModeEnum {
    ALLSTORE("A");

    private final String value;

    ControlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
