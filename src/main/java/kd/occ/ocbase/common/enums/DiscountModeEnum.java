/*
 * Discount mode codes; NULL carries the literal text "NULL", not a Java null, so getFlagStr()
 * results are compared as strings.
 */
package kd.occ.ocbase.common.enums;

/**
 * 折扣方式（字段 discounttype）：无、百分比（A）、单位折扣额（B）
 */
public enum DiscountModeEnum {
    NULL("NULL"), PERCENT("A"), PERUNIT("B");

    private final String flag;

    DiscountModeEnum(String flag) {
        this.flag = flag;
    }

    public String getFlagStr() {
        return flag;
    }
}
