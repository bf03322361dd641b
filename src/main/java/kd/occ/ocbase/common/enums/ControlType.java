/*
 * Maps the transfer stock control parameter codes "1" and "2" to strong and weak control.
 */
package kd.occ.ocbase.common.enums;

/**
 * 调拨库存管控类型（客户参数）
 */
public enum ControlType {
    /**
     * 强控
     */
    STRONG_CONTROL("1"),
    /**
     * 弱控
     */
    WEAK_CONTROL("2");

    private final String value;

    ControlType(String value) {
        this.value = value;
    }

    /**
     * Returns null for an unknown code or null input, since equals on a null argument is false.
     */
    public static ControlType parse(String value) {
        for (ControlType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
