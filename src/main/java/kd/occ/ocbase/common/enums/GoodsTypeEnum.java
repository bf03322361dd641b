/*
 * Product type keys; COMBINEGOODS maps to the preset key "1" for combination goods, read with
 * getValue.
 */
package kd.occ.ocbase.common.enums;

/**
 * 商品类型，值为预置商品类型（ocdbd_itemtype）的主键
 */
public enum GoodsTypeEnum {
    /**
     * 组合商品
     */
    COMBINEGOODS("1");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
