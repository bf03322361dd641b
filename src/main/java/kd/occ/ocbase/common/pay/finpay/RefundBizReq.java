/*
 * Adds the original business number, the amount to refund and untyped goods lines to the base
 * request for a refund or reversal.
 */
package kd.occ.ocbase.common.pay.finpay;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

/**
 * 退款/撤销业务请求内容
 */
public class RefundBizReq extends BizReq {
    private String oriBizNo;
    /**
     * Separate from the inherited amount field, so a request carries both values side by side.
     */
    private BigDecimal refundAmount;
    /**
     * Holds JSONObject entries rather than BarCodePayGoodsDetail, so each line may carry any keys
     * the caller puts in.
     */
    private List<JSONObject> goodsDetails;

    public String getOriBizNo() {
        return oriBizNo;
    }

    public void setOriBizNo(String oriBizNo) {
        this.oriBizNo = oriBizNo;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public List<JSONObject> getGoodsDetails() {
        return goodsDetails;
    }

    public void setGoodsDetails(List<JSONObject> goodsDetails) {
        this.goodsDetails = goodsDetails;
    }
}
