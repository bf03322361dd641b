/*
 * Refund outcome, shaped like PayResult but not related to it by inheritance: a TradeStatus, an
 * error message and the platform's raw refund reply as a fastjson JSONObject. All three start null
 * until set.
 */
package kd.occ.ocbase.common.pay.config;

import com.alibaba.fastjson.JSONObject;

/**
 * 退款结果
 */
public class RefundResult {
    private TradeStatus tradeStatus;
    private String errorMessage;
    private JSONObject refundResponse;

    public TradeStatus getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(TradeStatus tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * 支付平台的返回数据
     */
    public JSONObject getRefundResponse() {
        return refundResponse;
    }

    public void setRefundResponse(JSONObject refundResponse) {
        this.refundResponse = refundResponse;
    }
}
