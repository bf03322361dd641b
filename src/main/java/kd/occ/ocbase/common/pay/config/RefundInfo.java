/*
 * Input for a refund: the store id, which defaults to 0, and the merchant order number of the
 * trade to refund.
 */
package kd.occ.ocbase.common.pay.config;

/**
 * 退款界面数据
 */
public class RefundInfo {
    private long storeId;
    private String outTradeNo;

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    /**
     * 原交易的商户订单号
     */
    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
