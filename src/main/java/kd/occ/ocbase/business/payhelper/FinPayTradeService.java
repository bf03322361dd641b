/*
 * Implements IPayTradeService for the finance payment channel. Pay and refund are delegated to
 * FinPayTradeHelper. Both results pass through toResponse, which reuses the platform's response
 * JSON and adds payStatus, plus errorMessage when the exchange failed.
 */
package kd.occ.ocbase.business.payhelper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.config.client.util.StringUtils;
import kd.occ.ocbase.business.payinterface.IPayTradeService;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;

/**
 * 金蝶金融支付通道：条码支付与退款交给 FinPayTradeHelper，按平台返回的业务码给出 payStatus
 */
public class FinPayTradeService implements IPayTradeService {

    @Override
    public JSONObject tradePay(Map<String, String> payConfig, CheckOutCounterInfo payData, String authCode, BigDecimal payAmount) {
        PayResult payResult = FinPayTradeHelper.kingDeeQrCodePay(payData, authCode, payAmount);
        return toResponse(payResult.getTradeStatus(), payResult.getPayResponse(), payResult.getErrorMessage());
    }

    @Override
    public JSONObject tradeRefund(Map<String, String> payConfig, RefundInfo refundData, String tradeNo, String outTradeNo, BigDecimal refundAmount) {
        // Only a non-empty outTradeNo replaces the one already in refundData; null or empty keeps
        // it.
        if (StringUtils.isNotEmpty(outTradeNo)) {
            refundData.setOutTradeNo(outTradeNo);
        }
        RefundResult refundResult = FinPayTradeHelper.kingDeeRefund(refundData, refundAmount);
        return toResponse(refundResult.getTradeStatus(), refundResult.getRefundResponse(), refundResult.getErrorMessage());
    }

    /**
     * 交互成功时：交易成功为 SUCCESS，失败为 FAILED，其余（如等待用户付款）为 UNKNOWN；交互失败为 FAILED 并带错误信息
     */
    protected static JSONObject toResponse(TradeStatus tradeStatus, JSONObject platformResponse, String errorMessage) {
        // The platform's response object is changed in place and returned; a null one is replaced
        // by an empty object.
        JSONObject response = platformResponse == null ? new JSONObject() : platformResponse;
        // The status starts at FAILED, and only the branches below can change it.
        TradeStatus payStatus = TradeStatus.FAILED;
        String bizCode = response.getString("bizCode");
        // When the exchange itself failed, bizCode is ignored and the status stays FAILED with the
        // error message added.
        if (tradeStatus != TradeStatus.SUCCESS) {
            response.put("errorMessage", errorMessage);
        } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(bizCode)) {
            payStatus = TradeStatus.SUCCESS;
        } else if (!ResponseEnum.FAIL.getCode().equals(bizCode) && !ResponseEnum.TRADE_FAIL.getCode().equals(bizCode)) {
            payStatus = TradeStatus.UNKNOWN;
        }
        response.put("payStatus", payStatus.toString());
        return response;
    }
}
