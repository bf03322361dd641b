/*
 * Same three codes as DiscountModeEnum under other names: DISRATE is "A", UNITDIS is "B", and NULL
 * is the text "NULL".
 */
package kd.occ.ocbase.common.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /** 折扣率（%） */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 无折扣 */
    NULL("NULL");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
