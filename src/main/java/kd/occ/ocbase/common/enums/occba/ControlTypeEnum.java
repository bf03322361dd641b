/*
 * Rebate use control type: "1" for strong control, "2" for warning only, with getValue and
 * getControlTypeEnum mapping between constant and code.
 */
package kd.occ.ocbase.common.enums.occba;

/**
 * 返利使用控制类型
 */
public enum ControlTypeEnum {
    STRONG("1"), WARN("2");

    private final String value;

    ControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按编码取枚举，未知编码返回null
     */
    public static ControlTypeEnum getControlTypeEnum(String value) {
        // A null code matches no constant and so also returns null.
        for (ControlTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
