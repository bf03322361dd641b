/*
 * Builds a WeChat JSAPI unified-order request from the payment config and checkout data. The
 * request is signed with HMAC-SHA256 under the config key and posted as XML to wechat_payurl. The
 * XML reply becomes JSON with a payStatus, and the reply's signature is checked with the same key
 * before result_code decides success.
 */
package kd.occ.ocbase.business.payhelper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.exception.ServiceException;
import kd.occ.ocbase.common.pay.util.WechatPayUtil;
import kd.occ.ocbase.common.util.PayWebUtil;

/**
 * 微信支付 辅助类
 */
public class WxPayTradeHelper {

    /**
     * 小程序统一下单：以支付配置的 appid、mch_id、key 签名请求 wechat_payurl，返回 payStatus 及 appid、nonce_str、prepay_id、out_trade_no
     */
    public static JSONObject unifiedOrder(Map<String, String> payConfig, CheckOutCounterInfo payData, BigDecimal payAmount) throws Exception {
        String key = payConfig.get("key");
        Map<String, String> request = new HashMap<>(16);
        request.put("appid", payConfig.get("appid"));
        request.put("mch_id", payConfig.get("mch_id"));
        request.put("nonce_str", WechatPayUtil.generateNonceStr());
        request.put("sign_type", "HMAC-SHA256");
        request.put("body", payData.getBody());
        // out_trade_no is a fresh random nonce on every call and is copied into the result so the
        // caller can follow the trade.
        request.put("out_trade_no", WechatPayUtil.generateNonceStr());
        // The amount is moved two places right and rounded half-up to a whole number: 12.345
        // becomes 1234.5 and then 1235, and 0.1 gives 10.
        request.put("total_fee", payAmount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString());
        request.put("spbill_create_ip", "127.0.0.1");
        request.put("notify_url", payData.getNotifyUrl());
        request.put("trade_type", "JSAPI");
        request.put("openid", payData.getOpenId());
        // The signature is computed only after every other field is in the map, since it covers
        // them.
        request.put("sign", WechatPayUtil.generateSignature(request, key));

        String xml = PayWebUtil.post(payConfig.get("wechat_payurl"), WechatPayUtil.mapToXml(request), "text/xml");
        Map<String, String> response = WechatPayUtil.xmlToMap(xml);
        JSONObject result = new JSONObject(new HashMap<>(response));
        result.put("out_trade_no", request.get("out_trade_no"));
        // A return_code other than SUCCESS returns FAILED at once, without the signature check.
        if (!"SUCCESS".equals(response.get("return_code"))) {
            result.put("payStatus", TradeStatus.FAILED.toString());
            return result;
        }
        // A signature mismatch throws instead of returning a status.
        if (!WechatPayUtil.generateSignature(response, key).equals(response.get("sign"))) {
            throw new ServiceException("微信统一下单返回数据验签未通过");
        }
        // After the return_code check, result_code alone decides between SUCCESS and FAILED.
        result.put("payStatus", ("SUCCESS".equals(response.get("result_code")) ? TradeStatus.SUCCESS : TradeStatus.FAILED).toString());
        return result;
    }
}
