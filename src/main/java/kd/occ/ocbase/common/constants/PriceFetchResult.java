/*
 * Carries one price-fetch outcome: policy and item prices, a discount with its type, and the ids
 * and attributes of the price records found. Numeric fields start at zero and discountType at an
 * empty string, so an unfilled result reads as no price rather than null.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 取价结果：价格政策价、销售价目表价及其折扣
 */
public class PriceFetchResult {

    /**
     * Zero means no policy price; SaleOrderFetchTaxPriceBotp then falls back to itemPrice, and a
     * null here would throw in its compareTo.
     */
    private BigDecimal policyPrice = BigDecimal.ZERO;
    /**
     * Because this starts at zero, a result with neither price leads to a zero price being
     * written.
     */
    private BigDecimal itemPrice = BigDecimal.ZERO;
    /** 折扣方式，见 DiscountTypeEnum */
    private String discountType = "";
    /** 折扣：折扣率时为百分比，否则为单位折扣额 */
    private BigDecimal discount = BigDecimal.ZERO;
    /** 取到的价格政策、销售价目表，0为未取到 */
    private long policyId;
    private long salePriceId;
    /** 价格所定的经营方式、销售属性、库存属性，0为未指定 */
    private long businessType;
    private long itemSaleAttr;
    private long storeTypeId;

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

    /**
     * A null discount is written to pricediscount as it is, or throws in the multiplication when
     * the discount type is a rate.
     */
    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(long policyId) {
        this.policyId = policyId;
    }

    public long getSalePriceId() {
        return salePriceId;
    }

    public void setSalePriceId(long salePriceId) {
        this.salePriceId = salePriceId;
    }

    public long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(long businessType) {
        this.businessType = businessType;
    }

    public long getItemSaleAttr() {
        return itemSaleAttr;
    }

    public void setItemSaleAttr(long itemSaleAttr) {
        this.itemSaleAttr = itemSaleAttr;
    }

    public long getStoreTypeId() {
        return storeTypeId;
    }

    public void setStoreTypeId(long storeTypeId) {
        this.storeTypeId = storeTypeId;
    }
}
