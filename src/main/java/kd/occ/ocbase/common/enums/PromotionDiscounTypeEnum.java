/*
 * Codes "1" to "4" for how promotion discounts combine with direct price cuts: promotion only,
 * both together, the larger discount for the customer, or the smaller one for the company.
 */
package kd.occ.ocbase.common.enums;

/**
 * 促销优惠类型：促销优惠与价格直降的取舍
 */
public enum PromotionDiscounTypeEnum {
    /**
     * 只享受促销优惠
     */
    PROMOTIONDISCOUNT("1"),
    /**
     * 促销优惠与价格直降同享
     */
    PROMOTION_PRICEDISCOUNT("2"),
    /**
     * 客户有利：取优惠大者
     */
    CUSOMTER_PROMOTIONDISCOUNT("3"),
    /**
     * 公司有利：取优惠小者
     */
    COMPANY_PROMOTIONDISCOUNT("4");

    private final String value;

    PromotionDiscounTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
