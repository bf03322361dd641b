/*
 * Unit conversion direction codes: "1" converts both ways, "2" derives the auxiliary unit
 * quantity, and "3" derives the measure unit quantity.
 */
package kd.occ.ocbase.common.item;

/**
 * 商品换算方向（字段 conversionfor）
 */
public enum ConversionDirection {
    /**
     * 互相换算
     */
    FOR_EACH("1"),
    /**
     * 换算辅助单位数量
     */
    FOR_ASSISTUNIT("2"),
    /**
     * 换算计量单位数量
     */
    FOR_MWASUREUNIT("3");

    private final String conversionFor;

    ConversionDirection(String conversionFor) {
        this.conversionFor = conversionFor;
    }

    public String getConversionFor() {
        return conversionFor;
    }
}
