package kd.occ.ocbase.common.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /** 折扣率（%） */
    DISRATE("A");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
