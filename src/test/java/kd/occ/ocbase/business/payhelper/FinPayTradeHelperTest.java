/*
 * Tests FinPayTradeHelper against the simulated gateway from PayGatewayTestBase. It covers prepay,
 * QR-code pay through the kingDee and ums paths, refund, cancel, close, single and polling
 * queries, rounding of amounts, telling the wallet from a payment code, and a hand-signed
 * encrypted request. A trade counts as paid only once gateway.pays has been called for its code,
 * even if the trade was made earlier, as fp2 shows. Most tests create trades with pay and pass the
 * returned bizNo to later calls as the trade number.
 */
package kd.occ.ocbase.business.payhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.ApiReq;
import kd.occ.ocbase.common.pay.finpay.BarCodePayGoodsDetail;
import kd.occ.ocbase.common.pay.finpay.TradeQueryBizReq;
import kd.occ.ocbase.common.pay.finpay.util.CipherAES;
import kd.occ.ocbase.common.pay.finpay.util.CipherRSA;
import kd.occ.ocbase.common.pay.finpay.util.StrUtils;

class FinPayTradeHelperTest extends PayGatewayTestBase {
    /**
     * No test passes this code to gateway.pays, so trades made with it stay unpaid
     * (TRADE_PROCESSING) unless they are closed.
     */
    static final String ALI_CODE = "281234567890123456";

    /**
     * Makes a kingDee QR payment for the counter and returns its bizNo, the trade number that
     * query, refund, cancel and close take.
     */
    String pay(String code, String amount) {
        return FinPayTradeHelper.kingDeeQrCodePay(counter(), code, amount(amount)).getPayResponse().getString("bizNo");
    }

    /**
     * bizCode holds the trade state the tests compare, such as TRADE_SUCCESS, TRADE_PROCESSING or
     * TRADE_FAIL.
     */
    static String code(JSONObject response) {
        return response.getString("bizCode");
    }

    @Test
    void fp1_prepaysTheMiniProgramPayment() {
        PayResult result = FinPayTradeHelper.finPay(counter(), amount("9.9"));

        JSONObject trade = gateway.trade(result.getPayResponse().getString("bizNo"));
        assertEquals(TradeStatus.SUCCESS, result.getTradeStatus());
        // The call succeeds while bizCode says TRADE_PROCESSING: the prepay was accepted, but
        // nothing has been paid yet.
        assertEquals("TRADE_PROCESSING", code(result.getPayResponse()));
        assertEquals(new BigDecimal("9.90"), trade.getBigDecimal("amount"));
        assertEquals("openid-1", trade.getString("openid"));
        assertTrue(trade.getString("notifyUrl").contains("kapi/app/ocdbd/ocdbd_mini_pay_api?access_token="));
    }

    @Test
    void fp1fp3_amountsBeyondCentsAreRoundedToCents() {
        gateway.pays(WX_CODE);
        // Amounts are rounded to cents before they are sent: 9.995 becomes 10.00 here, and the
        // refund of 4.004 below becomes 4.00.
        PayResult prepaid = FinPayTradeHelper.finPay(counter(), amount("9.995"));
        String paid = pay(WX_CODE, "10");

        assertEquals(new BigDecimal("10.00"), gateway.trade(prepaid.getPayResponse().getString("bizNo")).getBigDecimal("amount"));
        assertEquals("TRADE_SUCCESS", code(FinPayTradeHelper.kingDeeRefund(refundOf(paid), amount("4.004")).getRefundResponse()));
        assertEquals(new BigDecimal("4.00"), gateway.trade(paid).getBigDecimal("refunded"));
    }

    @Test
    void fp2_unpaidUntilThePayerPaysWithOrWithoutGoods() {
        BarCodePayGoodsDetail goods = new BarCodePayGoodsDetail();
        goods.setGoodsId("G1");
        String unpaid = pay(WX_CODE, "5");
        // This query runs before gateway.pays, so the trade is still processing; the same query
        // after pays reports success.
        String before = code(FinPayTradeHelper.kingDeeTradeQuery(unpaid, "pay", store));
        gateway.pays(WX_CODE);
        PayResult ums = FinPayTradeHelper.umsQrCodePay(counter(), Collections.singletonList(goods), WX_CODE, amount("3"));
        // The wallet comes from the code itself: ALI_CODE gives orgCode ALIPAY, and since that
        // code is never paid the trade stays processing.
        PayResult kd = FinPayTradeHelper.kingDeeQrCodePay(counter(), Collections.singletonList(goods), ALI_CODE, amount("2"));

        assertEquals("TRADE_PROCESSING", before);
        assertEquals("TRADE_SUCCESS", code(FinPayTradeHelper.kingDeeTradeQuery(unpaid, "pay", store)));
        assertEquals("TRADE_SUCCESS", code(ums.getPayResponse()));
        assertEquals("G1", ums.getPayResponse().getJSONArray("goodsDetails").getJSONObject(0).getString("goodsId"));
        assertEquals("TRADE_PROCESSING", code(kd.getPayResponse()));
        assertEquals("ALIPAY", kd.getPayResponse().getString("orgCode"));
        assertEquals("TRADE_PROCESSING", code(FinPayTradeHelper.umsQrCodePay(counter(), ALI_CODE, amount("1")).getPayResponse()));
    }

    @Test
    void fp3_refundsAPaidTradeUpToItsAmount() {
        gateway.pays(WX_CODE);
        String paid = pay(WX_CODE, "10");
        String unpaid = pay(ALI_CODE, "10");

        assertEquals("TRADE_SUCCESS", code(FinPayTradeHelper.kingDeeRefund(refundOf(paid), amount("4")).getRefundResponse()));
        // The refund of 4 already succeeded, so 7 more would exceed the 10 paid and fails; 6
        // succeeds and brings the total refunded to exactly 10.
        assertEquals("TRADE_FAIL", code(FinPayTradeHelper.umsRefund(refundOf(paid), amount("7")).getRefundResponse()));
        assertEquals("TRADE_SUCCESS", code(FinPayTradeHelper.umsRefund(refundOf(paid), Collections.singletonList(new JSONObject()), amount("6")).getRefundResponse()));
        // Refunding a trade that was never paid is refused, and the refusal comes back in bizMsg
        // rather than as an exception.
        assertEquals("原交易未支付", FinPayTradeHelper.kingDeeRefund(refundOf(unpaid), amount("1")).getRefundResponse().getString("bizMsg"));
    }

    @Test
    void fp4_cancelsAUmsTrade() {
        gateway.pays(WX_CODE);
        String paid = pay(WX_CODE, "10");

        // Cancelling the full paid amount succeeds, and a later query reports the trade as
        // cancelled; an unknown trade number fails instead.
        assertEquals("TRADE_SUCCESS", code(FinPayTradeHelper.umsCancel(refundOf(paid), amount("10")).getRefundResponse()));
        assertEquals("已撤销", FinPayTradeHelper.umsTradeQuery(paid, "pay", store).getString("bizMsg"));
        assertEquals("TRADE_FAIL", code(FinPayTradeHelper.umsCancel(refundOf("none"), amount("10")).getRefundResponse()));
    }

    @Test
    void fp5_pollingStopsAtAFinalState() {
        gateway.pays(WX_CODE);
        String paid = pay(WX_CODE, "10");
        String closed = pay(ALI_CODE, "10");
        // Closing the unpaid trade puts it in a final failed state before the polling starts.
        FinPayTradeHelper.kingDeeCloseOrder(closed, "超时", 1, store);

        // Both loops must return as soon as they see a final state (success for paid, failure for
        // closed), and the four-second bound checks that they do.
        assertTimeout(Duration.ofSeconds(4), () -> {
            assertEquals("TRADE_SUCCESS", code(FinPayTradeHelper.loopQueryResult(paid, "pay", store)));
            assertEquals("TRADE_FAIL", code(FinPayTradeHelper.umsLoopQueryResult(closed, "pay", store)));
        });
        assertEquals("交易不存在", FinPayTradeHelper.umsTradeQuery("none", "pay", store).getString("bizMsg"));
    }

    @Test
    void fp6_closesAnUnpaidOrderOnly() {
        gateway.pays(WX_CODE);
        String unpaid = pay(ALI_CODE, "10");

        assertEquals("TRADE_SUCCESS", code(FinPayTradeHelper.kingDeeCloseOrder(unpaid, "超时", 1, store)));
        assertEquals("TRADE_FAIL", code(FinPayTradeHelper.kingDeeTradeQuery(unpaid, "pay", store)));
        // Only unpaid orders can be closed; closing one paid with WX_CODE fails.
        assertEquals("TRADE_FAIL", code(FinPayTradeHelper.kingDeeCloseOrder(pay(WX_CODE, "1"), "超时", 1, store)));
    }

    @Test
    void fp5fp6_encryptionFailureAnswersItsOwnMessage() {
        // The shared params are cloned so the default config stays intact. Position 3 gets a
        // too-short value, which the messages below show makes the business-data encryption fail.
        // It is saved under a new channel so store keeps working.
        Object[] badKey = finParams.clone();
        badKey[3] = "short";
        long other = (long) save("ocdbd_channel").getPkValue();
        config(other, KD, badKey);
        config(other, UMS, badKey);

        assertEquals("金蝶金融查询接口业务数据加密失败", FinPayTradeHelper.kingDeeTradeQuery("T1", "pay", other).getString("bizMsg"));
        assertEquals("银联查询接口业务数据加密失败", FinPayTradeHelper.umsTradeQuery("T1", "pay", other).getString("bizMsg"));
        assertEquals("金蝶金融关单接口业务数据加密失败", FinPayTradeHelper.kingDeeCloseOrder("T1", "", 1, other).getString("bizMsg"));
    }

    @Test
    void fp1fp2fp3fp4_nullAmountGivesTheCodesMessage() {
        // A null amount returns an error result instead of throwing. kingDeeRefund checks its
        // missing refund data first, so its message is about the refund data rather than the
        // amount.
        assertEquals("订单金额需大于零!", FinPayTradeHelper.finPay(counter(), null).getErrorMessage());
        assertEquals("订单金额需大于零!", FinPayTradeHelper.kingDeeQrCodePay(counter(), WX_CODE, null).getErrorMessage());
        assertEquals("订单金额需大于零!", FinPayTradeHelper.umsQrCodePay(counter(), null, WX_CODE, null).getErrorMessage());
        assertEquals("退款金额需大于零!", FinPayTradeHelper.umsRefund(refundOf("T1"), null).getErrorMessage());
        assertEquals("退款金额需大于零!", FinPayTradeHelper.umsCancel(refundOf("T1"), null).getErrorMessage());
        assertEquals("退款界面数据不能为空!", FinPayTradeHelper.kingDeeRefund(null, null).getErrorMessage());
    }

    @Test
    void fp7_tellsTheWalletFromThePaymentCode() {
        // The leading digits of each code decide the wallet; an unknown prefix or a null code
        // gives an empty string rather than an error.
        assertEquals("WEIXIN", FinPayTradeHelper.parsePaymentCode(WX_CODE));
        assertEquals("ALIPAY", FinPayTradeHelper.parsePaymentCode("301234567890123456789012"));
        assertEquals("UNIONPAY", FinPayTradeHelper.parsePaymentCode("6212345678901234567"));
        assertEquals("DCEP", FinPayTradeHelper.parsePaymentCode("0112345678901234567"));
        assertEquals("", FinPayTradeHelper.parsePaymentCode("1612345678901234567"));
        assertEquals("", FinPayTradeHelper.parsePaymentCode(null));
    }

    @Test
    void fp8_verifiesAndDecryptsTheAnswerAndRefusesAForgedOne() throws Exception {
        String paid = pay(ALI_CODE, "10");
        Map<String, String> config = PayTradeHelper.setPayConfig(KD, store);
        TradeQueryBizReq query = new TradeQueryBizReq();
        query.setBizNo(paid);
        ApiReq req = FinPayTradeHelper.buildApiReqInfo(config);
        req.setService("tradeQuery");
        // Builds the query by hand: the JSON business content is AES-encrypted with KEY, then the
        // request fields are signed with the PKCS8 private key. The signing must come after
        // setBizContent.
        req.setBizContent(CipherAES.encrypt(JSON.toJSONString(query), KEY));
        req.setSign(CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), config.get("private_key_pkcs8")));

        // compareTo is used because the returned amount may carry a different scale than 10.
        assertEquals(0, new BigDecimal("10").compareTo(JSON.parseObject(FinPayTradeHelper.execute(req, config)).getBigDecimal("amount")));
        // Swapping in a freshly generated public key makes umsExecute's check of the signed answer
        // fail, and it throws with that message.
        config.put("ums_public_key", text(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));
        assertEquals("验签未通过，请联系支付平台", assertThrows(Exception.class, () -> FinPayTradeHelper.umsExecute(req, config)).getMessage());
        // Changing a field after signing breaks the signature; execute reports this in bizMsg
        // instead of throwing.
        req.setNonceStr("changed");
        assertEquals("验签失败", JSON.parseObject(FinPayTradeHelper.execute(req, config)).getString("bizMsg"));
    }
}
