/*
 * Yes/no flag whose toString gives the stored code, "1" or "0", so string concatenation yields the
 * code rather than the constant name.
 */
package kd.occ.ocbase.common.enums;

/**
 * 是否勾选
 */
public enum Checked {
    YES("1"), NO("0");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
