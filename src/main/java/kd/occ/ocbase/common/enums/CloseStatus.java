/*
 * Line close status; toString returns the stored code, so CLOSED prints as "B" rather than its
 * constant name.
 */
package kd.occ.ocbase.common.enums;

/**
 * 行关闭状态
 */
public enum CloseStatus {
    /**
     * 已关闭
     */
    CLOSED("B");

    private final String value;

    CloseStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
