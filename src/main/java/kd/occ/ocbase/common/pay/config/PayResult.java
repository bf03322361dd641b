/*
 * Result of a payment call: a TradeStatus of success, failure or unknown, an error message, and
 * the platform's raw reply as a fastjson JSONObject. MiniPayResult extends it with mini program
 * parameters.
 */
package kd.occ.ocbase.common.pay.config;

import com.alibaba.fastjson.JSONObject;

/**
 * 支付结果
 */
public class PayResult {
    private TradeStatus tradeStatus;
    private String errorMessage;
    private JSONObject payResponse;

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
    public JSONObject getPayResponse() {
        return payResponse;
    }

    public void setPayResponse(JSONObject payResponse) {
        this.payResponse = payResponse;
    }
}
