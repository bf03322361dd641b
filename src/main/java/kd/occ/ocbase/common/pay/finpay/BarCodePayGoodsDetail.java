/*
 * One goods line for a barcode payment: an id, a quantity and a unit price.
 */
package kd.occ.ocbase.common.pay.finpay;

import java.math.BigDecimal;

/**
 * 条码支付商品明细
 */
public class BarCodePayGoodsDetail {
    private String goodsId;
    /**
     * Quantity and price are kept as BigDecimal so decimal values stay exact, and both start null
     * until set.
     */
    private BigDecimal quantity;
    private BigDecimal price;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
