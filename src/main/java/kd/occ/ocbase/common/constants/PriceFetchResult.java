package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 取价结果：价格政策价、销售价目表价及其折扣
 */
public class PriceFetchResult {

    private BigDecimal policyPrice = BigDecimal.ZERO;
    private BigDecimal itemPrice = BigDecimal.ZERO;
    /** 折扣方式，见 DiscountTypeEnum */
    private String discountType = "";
    /** 折扣：折扣率时为百分比，否则为单位折扣额 */
    private BigDecimal discount = BigDecimal.ZERO;

    public BigDecimal getPolicyPrice() {
        return policyPrice;
    }

    public void setPolicyPrice(BigDecimal policyPrice) {
        this.policyPrice = policyPrice;
    }

    public BigDecimal getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(BigDecimal itemPrice) {
        this.itemPrice = itemPrice;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }
}
