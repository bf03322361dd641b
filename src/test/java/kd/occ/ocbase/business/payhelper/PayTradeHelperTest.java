/*
 * Drives PayTradeHelper's static entry points against the gateway and store that
 * PayGatewayTestBase builds for each test. It covers code payment and refund through the mode's
 * service, mini-program prepay and signing, and lookup of a store's configuration and online pay
 * mode. Most failures come back as a FAILED status or an error message on the result; only an
 * unknown pay mode throws ServiceException.
 */
package kd.occ.ocbase.business.payhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.MiniPayResult;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.exception.ServiceException;
import kd.occ.ocbase.common.pay.util.WechatPayUtil;

class PayTradeHelperTest extends PayGatewayTestBase {

    @Test
    void py1_paysThroughTheChannelsServiceUnpaidUntilThePayerPays() {
        // The gateway has not been told this code paid, so the trade comes back UNKNOWN. After
        // pays(WX_CODE), the same call with that code returns SUCCESS.
        PayResult unpaid = PayTradeHelper.getPayData(counter(), KD, "134567890123456780", amount("8"));
        gateway.pays(WX_CODE);
        PayResult paid = PayTradeHelper.getPayData(counter(), KD, WX_CODE, amount("12.5"));

        assertEquals(TradeStatus.UNKNOWN, unpaid.getTradeStatus());
        assertEquals(TradeStatus.SUCCESS, paid.getTradeStatus());
        // BigDecimal equality includes scale, so the gateway must have recorded the 12.5 as 12.50.
        assertEquals(new BigDecimal("12.50"), gateway.trade(paid.getPayResponse().getString("bizNo")).getBigDecimal("amount"));
        // A second store whose finance configuration holds only mch_id and key. The call cannot
        // complete, and the helper returns FAILED with the prefixed message instead of throwing.
        CheckOutCounterInfo unsigned = counter();
        unsigned.setStoreId((long) save("ocdbd_channel").getPkValue());
        config(unsigned.getStoreId(), KD, "mch_id", "M1", "key", KEY);
        PayResult thrown = PayTradeHelper.getPayData(unsigned, KD, WX_CODE, amount("1"));
        assertEquals(TradeStatus.FAILED, thrown.getTradeStatus());
        assertTrue(thrown.getErrorMessage().startsWith("支付方法调用异常:"));
    }

    @Test
    void py2_refundsAPaidTradeThroughTheChannelsService() {
        gateway.pays(WX_CODE);
        String outTradeNo = PayTradeHelper.getPayData(counter(), KD, WX_CODE, amount("10")).getPayResponse().getString("bizNo");

        // Of the 10 paid, 4 is refunded, leaving 6, so a further 7 is refused with the gateway's
        // bizMsg. Another 1 still succeeds, even with a null out-trade number on the RefundInfo,
        // because the argument names the trade.
        RefundResult refund = PayTradeHelper.getRefundData(refundOf(outTradeNo), KD, null, outTradeNo, amount("4"));
        RefundResult tooMuch = PayTradeHelper.getRefundData(refundOf(outTradeNo), KD, null, outTradeNo, amount("7"));

        assertEquals(TradeStatus.SUCCESS, refund.getTradeStatus());
        assertEquals(TradeStatus.FAILED, tooMuch.getTradeStatus());
        assertEquals("退款金额超过可退金额", tooMuch.getRefundResponse().getString("bizMsg"));
        assertEquals(TradeStatus.SUCCESS, PayTradeHelper.getRefundData(refundOf(null), KD, null, outTradeNo, amount("1")).getTradeStatus());
    }

    @Test
    void py1py2_answerTheCodesMessages() {
        // Mode 31 is saved but has no configuration, so pay and refund return an error message;
        // mode 99 is not saved at all and throws instead.
        save("ocdbd_paymode", "id", 31L, "service", FinPayTradeService.class.getName());
        assertEquals("获取支付通道信息失败", assertThrows(ServiceException.class,
                () -> PayTradeHelper.getPayData(counter(), 99L, WX_CODE, BigDecimal.ONE)).getMessage());
        assertEquals("获取支付通道信息失败", assertThrows(ServiceException.class,
                () -> PayTradeHelper.getRefundData(refundOf("T1"), 99L, null, "T1", BigDecimal.ONE)).getMessage());
        assertEquals("请维护支付配置信息", PayTradeHelper.getPayData(counter(), 31L, WX_CODE, BigDecimal.ONE).getErrorMessage());
        assertEquals("请维护支付配置信息", PayTradeHelper.getRefundData(refundOf("T1"), 31L, null, "T1", BigDecimal.ONE).getErrorMessage());
        // An empty authorization code, a zero amount, a zero refund and empty trade and out-trade
        // numbers each give their own message.
        assertEquals("授权码不能为空!", PayTradeHelper.getPayData(counter(), KD, "", BigDecimal.ONE).getErrorMessage());
        assertEquals("订单金额需大于零!", PayTradeHelper.getPayData(counter(), KD, WX_CODE, BigDecimal.ZERO).getErrorMessage());
        assertEquals("退款金额需大于零!", PayTradeHelper.getRefundData(refundOf("T1"), KD, null, "T1", BigDecimal.ZERO).getErrorMessage());
        assertEquals("交易号和商户订单号不能同时为空!", PayTradeHelper.getRefundData(refundOf(""), KD, "", "", BigDecimal.ONE).getErrorMessage());
    }

    @Test
    void py3_prepaysAndSignsTheMiniProgramPayment() throws Exception {
        // No mode is passed, yet the expected signature uses appId wxapp and the shared KEY, the
        // WeChat configuration's values.
        MiniPayResult result = PayTradeHelper.getMiniPayData(counter(), amount("12.34"));

        JSONObject response = result.getPayResponse();
        JSONObject trade = gateway.trade(response.getString("out_trade_no"));
        // appId, nonceStr, package, signType and timeStamp in that order, then &key=; the pay sign
        // is its HMAC-SHA256 under KEY.
        String signed = "appId=wxapp&nonceStr=" + result.getNonceStr() + "&package=" + result.getPackages()
                + "&signType=HMAC-SHA256&timeStamp=" + result.getTimeStamp() + "&key=" + KEY;
        assertEquals(TradeStatus.SUCCESS, result.getTradeStatus());
        assertEquals("prepay_id=" + trade.getString("prepay_id"), result.getPackages());
        assertEquals(new BigDecimal("12.34"), trade.getBigDecimal("amount"));
        assertEquals(WechatPayUtil.HMACSHA256(signed, KEY), result.getPaySign());
        assertTrue(response.getString("notifyUrl").endsWith("kapi/app/ocdbd/ocdbd_mini_wxpay_api"));
    }

    @Test
    void py3_timeStampIsInSeconds() {
        // Second bounds on both sides; a millisecond timestamp would be about a thousand times
        // larger and fail the upper bound.
        long before = System.currentTimeMillis() / 1000;
        long timeStamp = Long.parseLong(PayTradeHelper.getMiniPayData(counter(), amount("1")).getTimeStamp());

        assertTrue(timeStamp >= before && timeStamp <= System.currentTimeMillis() / 1000);
    }

    @Test
    void py4_storeConfigBeforeAllStoresAndByMerchant() {
        // An all-stores configuration for merchant M9. store keeps its own M1 entries (the seven
        // finParams) and otherStore, having none, falls back to M9. Lookup by merchant id finds
        // M9's key, and an unknown M0 gives an empty map.
        config(null, KD, "mch_id", "M9", "key", "all");
        long otherStore = (long) save("ocdbd_channel").getPkValue();

        Map<String, String> byStore = PayTradeHelper.setPayConfig(KD, store);
        Map<String, String> allStores = PayTradeHelper.setPayConfig(KD, otherStore);
        Map<String, String> byMerchant = PayTradeHelper.setPayConfig(KD, "M9");

        assertEquals("M1", byStore.get("mch_id"));
        assertEquals(7, byStore.size());
        assertEquals("M9", allStores.get("mch_id"));
        assertEquals("all", byMerchant.get("key"));
        assertTrue(PayTradeHelper.setPayConfig(KD, "M0").isEmpty());
    }

    @Test
    void py5_storesOnlinePayMode() {
        long otherStore = (long) save("ocdbd_channel").getPkValue();
        // Read before any all-stores UMS configuration exists, so otherStore gets 0. Once that
        // configuration is added, otherStore resolves to UMS, and store resolves to KD.
        long none = PayTradeHelper.getOlStorePayWay(otherStore);
        config(null, UMS, "mch_id", "M9");

        assertEquals(KD, (long) PayTradeHelper.getOlStorePayWay(store));
        assertEquals(0L, none);
        assertEquals(UMS, (long) PayTradeHelper.getOlStorePayWay(otherStore));
    }
}
