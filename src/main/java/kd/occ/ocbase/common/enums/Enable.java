/*
 * Enabled flag whose toString yields the stored code "1" instead of the constant name.
 */
package kd.occ.ocbase.common.enums;

/**
 * 启用状态
 */
public enum Enable {
    ENABLE("1");

    private final String value;

    Enable(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
