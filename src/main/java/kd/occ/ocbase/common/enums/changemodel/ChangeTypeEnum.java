/*
 * Entry change type codes "A", "B" and "C" for add, update and cancel, matching the codes in
 * BizChangeTypeEnum.
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 变更单分录变更类型
 */
public enum ChangeTypeEnum {
    ADDNEW("A"), UPDATE("B"), CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
