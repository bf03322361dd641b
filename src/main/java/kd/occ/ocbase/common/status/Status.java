/*
 * Maps the saved and audited data states to their stored codes.
 */
package kd.occ.ocbase.common.status;

/**
 * 数据状态
 */
public enum Status {
    SAVED("A"), AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    /**
     * Converting a constant to a string gives its stored code, not its constant name.
     */
    @Override
    public String toString() {
        return value;
    }
}
