/*
 * Defines a payment channel: pay with a scanned authorization code, and refund an earlier trade.
 * Each call returns a JSON response whose payStatus carries the trade status.
 */
package kd.occ.ocbase.business.payinterface;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.RefundInfo;

/**
 * 支付通道服务：实现类名维护在结算方式（ocdbd_paymode）的 service 字段，返回报文的 payStatus 为交易状态
 */
public interface IPayTradeService {

    JSONObject tradePay(Map<String, String> payConfig, CheckOutCounterInfo payData, String authCode, BigDecimal payAmount);

    JSONObject tradeRefund(Map<String, String> payConfig, RefundInfo refundData, String tradeNo, String outTradeNo, BigDecimal refundAmount);
}
