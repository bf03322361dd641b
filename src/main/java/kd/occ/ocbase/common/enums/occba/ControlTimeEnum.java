/*
 * When rebate use is controlled: on submit ("1") or on audit ("2"), with getValue and
 * getControlTimeEnum converting between constant and code.
 */
package kd.occ.ocbase.common.enums.occba;

/**
 * 返利使用控制时机
 */
public enum ControlTimeEnum {
    SUBMIT("1"), AUDIT("2");

    private final String value;

    ControlTimeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按编码取枚举，未知编码返回null
     */
    public static ControlTimeEnum getControlTimeEnum(String value) {
        // A null input also ends the loop unmatched, since equals(null) is false.
        for (ControlTimeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
