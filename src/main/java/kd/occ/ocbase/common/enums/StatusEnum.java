package kd.occ.ocbase.common.enums;

/**
 * 单据/资料状态
 */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
