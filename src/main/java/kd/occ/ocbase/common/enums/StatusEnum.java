/*
 * Bill status codes in declared order: draft "A", pre-submit "B", audited "C", each read with
 * getValue.
 */
package kd.occ.ocbase.common.enums;

/**
 * 单据（数据）状态
 */
public enum StatusEnum {
    DRAFT("A"), PRESUBMIT("B"), AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
