/*
 * Builds, encrypts, signs and sends payment requests to two gateways, chosen by the channel keys
 * "kingdeefinancepay" and "umsscan": mini-program prepay, barcode pay, refund, cancel, close
 * order, trade query and polling. Each operation takes the same path. It loads the store's config
 * map through PayTradeHelper.setPayConfig, builds the header with buildApiReqInfo, and
 * AES-encrypts the JSON business body into bizContent with the config's "key". It then RSA-signs
 * the header with "private_key_pkcs8" and posts it through execute or umsExecute, which verify the
 * reply's signature and decrypt its bizContent. Pay and refund methods wrap the outcome in a
 * result object with SUCCESS or FAILED, while query and close methods return a JSONObject that
 * carries bizCode and bizMsg on local failure.
 */
package kd.occ.ocbase.business.payhelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.MiniPayResult;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.ApiReq;
import kd.occ.ocbase.common.pay.finpay.ApiResp;
import kd.occ.ocbase.common.pay.finpay.BarCodePayBizReq;
import kd.occ.ocbase.common.pay.finpay.BarCodePayGoodsDetail;
import kd.occ.ocbase.common.pay.finpay.BizReq;
import kd.occ.ocbase.common.pay.finpay.CloseOrderBizReq;
import kd.occ.ocbase.common.pay.finpay.RefundBizReq;
import kd.occ.ocbase.common.pay.finpay.TradeQueryBizReq;
import kd.occ.ocbase.common.pay.finpay.util.CipherAES;
import kd.occ.ocbase.common.pay.finpay.util.CipherRSA;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;
import kd.occ.ocbase.common.pay.finpay.util.StrUtils;
import kd.occ.ocbase.common.pay.util.PayUtil;
import kd.occ.ocbase.common.pay.util.WechatPayUtil;
import kd.occ.ocbase.common.util.PayWebUtil;
import kd.occ.ocbase.common.util.WebUtil;
import kd.occ.ocbase.common.util.pos.PosUnit;

/**
 * Static helper with no instance state; the logger is its only field, so calls share nothing
 * mutable through this class.
 */
public class FinPayTradeHelper {

    /**
     * Every operation logs its business body, the encrypted request and the decrypted reply at
     * info level through this logger.
     */
    private static Log logger = LogFactory.getLog(FinPayTradeHelper.class);

    /**
     * 金蝶金融（小程序）支付的统一下单、支付请求生成
     *
     * @param payData
     * @param payAmount
     * @return
     */
    public static MiniPayResult finPay(CheckOutCounterInfo payData, BigDecimal payAmount) {
        // Normalizes the amount to a positive two-decimal value, so -12.345 becomes 12.35 and
        // 0.004 becomes 0.00. A null amount stays null and is left for the validator to reject.
        payAmount = payAmount == null ? null : payAmount.abs().setScale(2, RoundingMode.HALF_UP);
        MiniPayResult payResult = new MiniPayResult();
        // Checked before anything else touches payData, because the notify URL is written into it
        // just below.
        if (payData == null) {
            String error_msg = ResManager.loadKDString("收款界面数据不能为空!", "FinPayTradeHelper_0", "occ-ocbase-business", new Object[0]);
            payResult.setErrorMessage(error_msg);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        // The notify URL must be stored in payData before validation and before buildCounterInfo,
        // which copies it from payData into the business body.
        String fullContextPath = RequestContext.get().getClientFullContextPath();
        StringBuilder notifyUrl = new StringBuilder();
        // The three parts are joined with no separator added, so any '/' or query delimiter must
        // already be in the context path or in the token string.
        notifyUrl.append(fullContextPath).append("kapi/app/ocdbd/ocdbd_mini_pay_api").append(WebUtil.getAccessToken());
        payData.setNotifyUrl(notifyUrl.toString());
        // The validator returns an error text; an empty result means the data passed and the flow
        // goes on.
        String payDataVal = PayTradeHelper.miniPayDataValidate(payData, payAmount);
        if (StringUtils.isNotEmpty(payDataVal)) {
            payResult.setErrorMessage(payDataVal);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

        // Config is looked up by channel key and store id; an empty map means the store has no
        // config for this channel, and the request is refused before any key is read.
        Map<String, String> payConfig = PayTradeHelper.setPayConfig(PaymentModeEnum.getKey("kingdeefinancepay"), payData.getStoreId());
        if (payConfig.isEmpty()) {
            payResult.setErrorMessage(ResManager.loadKDString("请维护支付配置信息", "FinPayTradeHelper_1", "occ-ocbase-business", new Object[0]));
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

        // The header is shared by all operations; only the service name set next tells the gateway
        // which operation this is.
        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("prepay");
        // Each call builds a new body with a freshly generated bizNo, so retrying finPay creates a
        // new trade number rather than resending the old one.
        BizReq bizReq = buildCounterInfo(payData, payAmount);
        logger.info("金蝶金融预支付的业务请求数据为" + JSON.toJSONString(bizReq));
        try {
            // Encryption failure ends the call with FAILED before any network traffic, carrying
            // the exception message.
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(bizReq), payConfig.get("key")));
            logger.info("金蝶金融支付接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        // Signing must come after bizContent is set and before sign is set. The signed string is
        // then built from the request exactly as it will be posted, less the signature. Changing
        // any header field after this line would make the signature no longer match.
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);

        try {
            // execute throws on an empty reply, a failed signature check or a decrypt error, and
            // each of those lands in the catch below as FAILED.
            String reponse = execute(req, payConfig);
            logger.info("金蝶金融支付后传回的数据为" + reponse);
            // SUCCESS here means only that a verified, decrypted reply arrived; the reply's own
            // business code is not inspected, so callers must read it from payResponse.
            payResult.setTradeStatus(TradeStatus.SUCCESS);
            payResult.setPayResponse(JSON.parseObject(reponse));
            return payResult;
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
    }

    /**
     * 组装发送的头部信息对象
     */
    protected static ApiReq buildApiReqInfo(Map<String, String> payConfig) {
        // Version, sign type and encryption type are fixed. The merchant number comes from config
        // key "mch_id", and the timestamp is epoch milliseconds as a string.
        ApiReq req = new ApiReq();
        req.setVersion("1.0");
        req.setSignType("RSA2");
        req.setMerchantNo(payConfig.get("mch_id"));
        req.setTimestamp(System.currentTimeMillis() + "");
        // A random UUID nonce makes every request differ even when all other fields repeat within
        // the same millisecond.
        req.setNonceStr(UUID.randomUUID().toString());
        req.setEncType("AESGCM");
        return req;
    }

    /**
     * 通过Web工具向金蝶金融发送数据
     *
     * @param apiReq
     * @param payConfig
     * @return
     * @throws Exception
     */
    public static String execute(ApiReq apiReq, Map<String, String> payConfig) throws Exception {
        // The bean is round-tripped through fastjson into a JSONObject because the HTTP utility
        // takes a JSON object, not the typed request.
        JSONObject json = JSONObject.parseObject(JSON.toJSONString(apiReq));
        // The gateway address comes from config key "kingdeefinance_payurl"; umsExecute reads
        // "ums_payurl" instead.
        JSONObject requestResult = PayWebUtil.httpClientPost(payConfig.get("kingdeefinance_payurl"), json);
        logger.info("金蝶金融WebUtil发送Post请求后传回的字符串为：" + requestResult);
        // A null reply gives no outcome, so an exception is raised whose message tells the caller
        // the trade state is unknown and must be checked through the query interface.
        if (requestResult == null) {
            throw new Exception(ResManager.loadKDString("与金融支付平台交互结果为空，交易未明，请调用查询接口核实", "FinPayTradeHelper_2", "occ-ocbase-business", new Object[0]));
        }

        String response = requestResult.toString();
        // The raw reply is mapped onto ApiResp so its fields, including sign and bizContent, can
        // be read individually.
        ApiResp apiResp = JSONObject.parseObject(response, ApiResp.class);

        // 构造验签字符串
        String waitVerifyStr = StrUtils.genKVStr(apiResp, new String[]{"sign"});
        logger.info("金蝶金融将TreeMap对象转换为字符串:" + waitVerifyStr);
        // Verification uses the platform's public key from config; on mismatch an exception is
        // thrown and the reply body is never decrypted or returned.
        boolean verifyResult = CipherRSA.verify(waitVerifyStr, payConfig.get("kingdeefinance_public_key"), apiResp.getSign());
        logger.info("金蝶金融验签结果为:" + verifyResult);
        if (!verifyResult) {
            throw new Exception(ResManager.loadKDString("验签未通过，请联系支付平台", "FinPayTradeHelper_3", "occ-ocbase-business", new Object[0]));
        }
        // The reply is decrypted with the same symmetric "key" used to encrypt requests, and the
        // plain JSON text is returned to the caller for parsing.
        return CipherAES.decrypt(apiResp.getBizContent(), payConfig.get("key"));
    }

    /**
     * 通过Web工具向银联发送数据
     *
     * @param apiReq
     * @param payConfig
     * @return
     * @throws Exception
     */
    public static String umsExecute(ApiReq apiReq, Map<String, String> payConfig) throws Exception {
        // Same steps as execute, differing only in the config keys for the URL ("ums_payurl") and
        // the verifying public key ("ums_public_key"); the AES "key" entry is shared.
        JSONObject json = JSONObject.parseObject(JSON.toJSONString(apiReq));
        JSONObject requestResult = PayWebUtil.httpClientPost(payConfig.get("ums_payurl"), json);
        logger.info("银联WebUtil发送Post请求后传回的字符串为：" + requestResult);
        // As in execute, an empty reply leaves the trade state unknown, and the caller is told to
        // query instead of assuming failure.
        if (requestResult == null) {
            throw new Exception(ResManager.loadKDString("与银联支付平台交互结果为空，交易未明，请调用查询接口核实", "FinPayTradeHelper_4", "occ-ocbase-business", new Object[0]));
        }

        String response = requestResult.toString();
        ApiResp apiResp = JSONObject.parseObject(response, ApiResp.class);

        // 构造验签字符串
        String waitVerifyStr = StrUtils.genKVStr(apiResp, new String[]{"sign"});
        logger.info("银联将TreeMap对象转换为字符串:" + waitVerifyStr);
        // Only the public key differs from execute; a failed check throws the same message key
        // FinPayTradeHelper_3.
        boolean verifyResult = CipherRSA.verify(waitVerifyStr, payConfig.get("ums_public_key"), apiResp.getSign());
        logger.info("银联验签结果为:" + verifyResult);
        if (!verifyResult) {
            throw new Exception(ResManager.loadKDString("验签未通过，请联系支付平台", "FinPayTradeHelper_3", "occ-ocbase-business", new Object[0]));
        }
        return CipherAES.decrypt(apiResp.getBizContent(), payConfig.get("key"));
    }

    /**
     * Builds the prepay body. bizNo comes from generateNonceStr, so each call yields a new trade
     * number. orgCode is fixed to "WEIXIN" and the openid is copied from payData. productDesc
     * holds the store id as text, and notifyUrl is read back from payData where finPay stored it.
     * orderSrc, appIdType, ip and expireTimeout are constants here.
     */
    protected static BizReq buildCounterInfo(CheckOutCounterInfo payData, BigDecimal payAmount) {
        BizReq bizReq = new BizReq();
        String outTradeNo = WechatPayUtil.generateNonceStr();
        bizReq.setBizNo(outTradeNo);
        bizReq.setAmount(payAmount);
        bizReq.setOrgCode("WEIXIN");
        bizReq.setOrderSrc(3);
        bizReq.setIp("127.0.0.1");
        bizReq.setNotifyUrl(payData.getNotifyUrl());
        bizReq.setOpenid(payData.getOpenId());
        bizReq.setAppIdType(1);
        bizReq.setProductDesc(String.valueOf(payData.getStoreId()));
        bizReq.setExpireTimeout(108);
        return bizReq;
    }

    /**
     * 金蝶金融查询接口
     *
     * @param bizNo 原交易支付流水号或退款流水号
     * @param transType 交易类型
     * @param storeId
     * @return
     */
    public static JSONObject kingDeeTradeQuery(String bizNo, String transType, long storeId) {

        // No empty-config check is made here, unlike finPay; the map is used as returned.
        Map<String, String> payConfig = PayTradeHelper.setPayConfig(PaymentModeEnum.getKey("kingdeefinancepay"), storeId);
        ApiReq req = buildApiReqInfo(payConfig);
        // Header fields are identical to a payment request; only the service "tradeQuery" and the
        // body differ.
        req.setService("tradeQuery");

        // The body holds only the trade or refund number and the transaction type passed by the
        // caller.
        TradeQueryBizReq queryBizReq = new TradeQueryBizReq();
        queryBizReq.setBizNo(bizNo);
        queryBizReq.setTransType(transType);

        // Starts empty so the failure branches can fill bizCode with FAIL's code and a localized
        // bizMsg, giving callers the same field names as a gateway reply.
        JSONObject queryResult = new JSONObject();

        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(queryBizReq), payConfig.get("key")));
            logger.info("金蝶金融查询接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            logger.info("金蝶金融查询接口业务数据加密失败" + e.getMessage());
            queryResult.put("bizCode", ResponseEnum.FAIL.getCode());
            queryResult.put("bizMsg", ResManager.loadKDString("金蝶金融查询接口业务数据加密失败", "FinPayTradeHelper_5", "occ-ocbase-business", new Object[0]));
            return queryResult;
        }
        // Same order as in finPay: sign after bizContent is set, then store the signature.
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);

        try {
            String reponse = execute(req, payConfig);
            logger.info("金蝶金融查询后传回的数据为" + reponse);
            // On success the placeholder is replaced by the decrypted reply, whose bizCode is what
            // stopQuery inspects.
            queryResult = JSON.parseObject(reponse);
        } catch (Exception e) {
            logger.info("金蝶金融查询接口执行失败" + e.getMessage());
            // If execute threw, queryResult is still the empty placeholder, so only these two
            // fields are present.
            queryResult.put("bizCode", ResponseEnum.FAIL.getCode());
            queryResult.put("bizMsg", ResManager.loadKDString("金蝶金融查询接口执行失败", "FinPayTradeHelper_6", "occ-ocbase-business", new Object[0]));
        }
        return queryResult;
    }

    /**
     * 银联查询接口
     *
     * @param bizNo 原交易支付流水号或退款流水号
     * @param transType 交易类型
     * @param storeId
     * @return
     */
    public static JSONObject umsTradeQuery(String bizNo, String transType, long storeId) {

        // Mirrors kingDeeTradeQuery but loads the "umsscan" config and sends through umsExecute;
        // error message keys 7 and 8 mark which channel failed.
        Map<String, String> payConfig = PayTradeHelper.setPayConfig(PaymentModeEnum.getKey("umsscan"), storeId);
        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("tradeQuery");

        TradeQueryBizReq queryBizReq = new TradeQueryBizReq();
        queryBizReq.setBizNo(bizNo);
        queryBizReq.setTransType(transType);

        JSONObject queryResult = new JSONObject();

        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(queryBizReq), payConfig.get("key")));
            logger.info("银联查询接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            logger.info("银联查询接口业务数据加密失败" + e.getMessage());
            queryResult.put("bizCode", ResponseEnum.FAIL.getCode());
            queryResult.put("bizMsg", ResManager.loadKDString("银联查询接口业务数据加密失败", "FinPayTradeHelper_7", "occ-ocbase-business", new Object[0]));
            return queryResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);

        try {
            // umsExecute verifies against "ums_public_key"; a failure in any step falls to the
            // catch and yields bizCode FAIL.
            String reponse = umsExecute(req, payConfig);
            logger.info("银联查询后传回的数据为" + reponse);
            queryResult = JSON.parseObject(reponse);
        } catch (Exception e) {
            logger.info("银联查询接口执行失败" + e.getMessage());
            queryResult.put("bizCode", ResponseEnum.FAIL.getCode());
            queryResult.put("bizMsg", ResManager.loadKDString("银联查询接口执行失败", "FinPayTradeHelper_8", "occ-ocbase-business", new Object[0]));
        }
        return queryResult;

    }

    /**
     * 关单
     *
     * @param bizNo
     * @param remark
     * @param closeReason
     * @param storeId
     * @return
     */
    public static JSONObject kingDeeCloseOrder(String bizNo, String remark, Integer closeReason, long storeId) {

        // Close order is offered only for the "kingdeefinancepay" channel and returns the gateway
        // reply or a FAIL placeholder, never a result object.
        Map<String, String> payConfig = PayTradeHelper.setPayConfig(PaymentModeEnum.getKey("kingdeefinancepay"), storeId);
        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("closeOrder");

        // The body carries the trade number to close plus the caller's remark and close reason,
        // passed through unchanged, including null.
        CloseOrderBizReq closeOrderInfo = new CloseOrderBizReq();
        closeOrderInfo.setBizNo(bizNo);
        closeOrderInfo.setRemark(remark);
        closeOrderInfo.setCloseReason(closeReason);

        // Placeholder filled with bizCode FAIL and a message on local failure, the same way the
        // query methods fill theirs.
        JSONObject closeResult = new JSONObject();

        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(closeOrderInfo), payConfig.get("key")));
            logger.info("金蝶金融关单接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            logger.info("金蝶金融关单接口业务数据加密失败" + e.getMessage());
            closeResult.put("bizCode", ResponseEnum.FAIL.getCode());
            closeResult.put("bizMsg", ResManager.loadKDString("金蝶金融关单接口业务数据加密失败", "FinPayTradeHelper_9", "occ-ocbase-business", new Object[0]));
            return closeResult;
        }

        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);

        try {
            String reponse = execute(req, payConfig);
            logger.info("金蝶金融关单后传回的数据为" + reponse);
            closeResult = JSON.parseObject(reponse);
        } catch (Exception e) {
            logger.info("金蝶金融关单接口执行失败" + e.getMessage());
            closeResult.put("bizCode", ResponseEnum.FAIL.getCode());
            closeResult.put("bizMsg", ResManager.loadKDString("金蝶金融关单接口执行失败", "FinPayTradeHelper_10", "occ-ocbase-business", new Object[0]));
        }

        return closeResult;
    }

    /**
     * 金蝶金融退款
     *
     * @param refundData
     * @param refundAmount
     * @return
     */
    public static RefundResult kingDeeRefund(RefundInfo refundData, BigDecimal refundAmount) {
        // Normalized like payment amounts, so -5.555 becomes 5.56; null passes through for the
        // validator to reject.
        refundAmount = refundAmount == null ? null : refundAmount.abs().setScale(2, RoundingMode.HALF_UP);
        // The channel id is read once and used for both validation and config lookup, so the two
        // cannot point to different channels.
        long payChannelId = PaymentModeEnum.getKey("kingdeefinancepay");

        RefundResult refundResult = new RefundResult();
        if (refundData == null) {
            refundResult.setErrorMessage(ResManager.loadKDString("退款界面数据不能为空!", "FinPayTradeHelper_11", "occ-ocbase-business", new Object[0]));
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }

        // Validation receives the channel id, an empty string, the original trade number and the
        // amount; any non-empty text returned is the refusal reason.
        String refundDataVal = PayTradeHelper.refundDataValidate(refundData, payChannelId, "", refundData.getOutTradeNo(), refundAmount);
        if (StringUtils.isNotEmpty(refundDataVal)) {
            refundResult.setErrorMessage(refundDataVal);
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }

        Map<String, String> payConfig = PayTradeHelper.setPayConfig(payChannelId, refundData.getStoreId());
        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("refund");

        RefundBizReq refundBizReq = new RefundBizReq();
        // oriBizNo ties the refund to the original payment, while bizNo below is new on every
        // call. A retried refund therefore carries a different refund number.
        refundBizReq.setOriBizNo(refundData.getOutTradeNo());
        refundBizReq.setRefundAmount(refundAmount);
        // orderSrc is 3 on this channel's requests and 2 on the "umsscan" refunds; the values are
        // copied as they stand.
        refundBizReq.setOrderSrc(3);
        refundBizReq.setIp("127.0.0.1");
        String outRefundNo = WechatPayUtil.generateNonceStr();
        refundBizReq.setBizNo(outRefundNo);
        logger.info("金蝶金融退款接口业务请求数据为" + JSON.toJSONString(refundBizReq));
        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(refundBizReq), payConfig.get("key")));
            logger.info("金蝶金融退款接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            refundResult.setErrorMessage(e.getMessage());
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);

        try {
            // The reply is treated like a payment reply: SUCCESS only means a verified, decrypted
            // answer; the refund's own status is in refundResponse.
            String reponse = execute(req, payConfig);
            logger.info("金蝶金融退款后传回的数据为" + reponse);
            refundResult.setTradeStatus(TradeStatus.SUCCESS);
            refundResult.setRefundResponse(JSON.parseObject(reponse));
            return refundResult;
        } catch (Exception e) {
            refundResult.setErrorMessage(e.getMessage());
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
    }

    /**
     * 银联扫码退款（无商品明细数据）
     *
     * @param refundData
     * @param refundAmount
     * @return
     */
    public static RefundResult umsRefund(RefundInfo refundData, BigDecimal refundAmount) {
        // Same flow as kingDeeRefund but on the "umsscan" channel, with orderSrc 2, a fixed
        // loopback IP and no goods details.
        refundAmount = refundAmount == null ? null : refundAmount.abs().setScale(2, RoundingMode.HALF_UP);
        long payChannelId = PaymentModeEnum.getKey("umsscan");
        RefundResult refundResult = new RefundResult();
        if (refundData == null) {
            refundResult.setErrorMessage(ResManager.loadKDString("退款界面数据不能为空!", "FinPayTradeHelper_11", "occ-ocbase-business", new Object[0]));
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        String refundDataVal = PayTradeHelper.refundDataValidate(refundData, payChannelId, "", refundData.getOutTradeNo(), refundAmount);
        if (StringUtils.isNotEmpty(refundDataVal)) {
            refundResult.setErrorMessage(refundDataVal);
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        // No empty-config check is made before building the request on this path.
        Map<String, String> payConfig = PayTradeHelper.setPayConfig(payChannelId, refundData.getStoreId());
        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("refund");
        RefundBizReq refundBizReq = new RefundBizReq();
        refundBizReq.setOriBizNo(refundData.getOutTradeNo());
        refundBizReq.setRefundAmount(refundAmount);
        refundBizReq.setOrderSrc(2);
        refundBizReq.setIp("127.0.0.1");
        String outRefundNo = WechatPayUtil.generateNonceStr();
        refundBizReq.setBizNo(outRefundNo);
        logger.info("银联扫码退款接口业务请求数据为" + JSON.toJSONString(refundBizReq));
        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(refundBizReq), payConfig.get("key")));
            logger.info("银联扫码退款接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            refundResult.setErrorMessage(e.getMessage());
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);
        try {
            // Sent through umsExecute, so the reply is verified with "ums_public_key".
            String reponse = umsExecute(req, payConfig);
            logger.info("银联扫码退款后传回的数据为" + reponse);
            refundResult.setTradeStatus(TradeStatus.SUCCESS);
            refundResult.setRefundResponse(JSON.parseObject(reponse));
            return refundResult;
        } catch (Exception e) {
            refundResult.setErrorMessage(e.getMessage());
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
    }

    /**
     * 银联扫码退款（带商品明细数据）
     *
     * @param refundData
     * @param goodsIdLst
     * @param refundAmount
     * @return
     */
    public static RefundResult umsRefund(RefundInfo refundData, List<JSONObject> goodsIdLst, BigDecimal refundAmount) {
        // Same as the other umsRefund except that the client IP is looked up and the caller's
        // goods list is attached to the body.
        refundAmount = refundAmount == null ? null : refundAmount.abs().setScale(2, RoundingMode.HALF_UP);
        long payChannelId = PaymentModeEnum.getKey("umsscan");
        RefundResult refundResult = new RefundResult();
        if (refundData == null) {
            refundResult.setErrorMessage(ResManager.loadKDString("退款界面数据不能为空!", "FinPayTradeHelper_11", "occ-ocbase-business", new Object[0]));
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        String refundDataVal = PayTradeHelper.refundDataValidate(refundData, payChannelId, "", refundData.getOutTradeNo(), refundAmount);
        if (StringUtils.isNotEmpty(refundDataVal)) {
            refundResult.setErrorMessage(refundDataVal);
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        Map<String, String> payConfig = PayTradeHelper.setPayConfig(payChannelId, refundData.getStoreId());
        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("refund");
        RefundBizReq refundBizReq = new RefundBizReq();
        refundBizReq.setOriBizNo(refundData.getOutTradeNo());
        refundBizReq.setRefundAmount(refundAmount);
        refundBizReq.setOrderSrc(2);
        // Falls back to loopback when no IP address is found, so the ip field is never left empty.
        String loginIp = PosUnit.getIpAddress();
        if (StringUtils.isEmpty(loginIp)) {
            loginIp = "127.0.0.1";
        }
        refundBizReq.setIp(loginIp);
        String outRefundNo = WechatPayUtil.generateNonceStr();
        refundBizReq.setBizNo(outRefundNo);
        // The list is attached as given; a null or empty list is not checked here.
        refundBizReq.setGoodsDetails(goodsIdLst);
        logger.info("银联扫码退款接口业务请求数据为" + JSON.toJSONString(refundBizReq));
        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(refundBizReq), payConfig.get("key")));
            logger.info("银联扫码退款接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            refundResult.setErrorMessage(e.getMessage());
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);
        try {
            String reponse = umsExecute(req, payConfig);
            logger.info("银联扫码退款后传回的数据为" + reponse);
            refundResult.setTradeStatus(TradeStatus.SUCCESS);
            refundResult.setRefundResponse(JSON.parseObject(reponse));
            return refundResult;
        } catch (Exception e) {
            refundResult.setErrorMessage(e.getMessage());
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
    }

    /**
     * 银联扫码撤销
     *
     * @param refundData
     * @param refundAmount
     * @return
     */
    public static RefundResult umsCancel(RefundInfo refundData, BigDecimal refundAmount) {
        // The amount is normalized and passed to validation, but the cancel body built below
        // carries only the original and new numbers, not the amount.
        refundAmount = refundAmount == null ? null : refundAmount.abs().setScale(2, RoundingMode.HALF_UP);
        long payChannelId = PaymentModeEnum.getKey("umsscan");

        RefundResult refundResult = new RefundResult();
        if (refundData == null) {
            // Uses its own message key FinPayTradeHelper_12, so the error names the cancel screen
            // rather than the refund screen.
            refundResult.setErrorMessage(ResManager.loadKDString("撤销界面数据不能为空!", "FinPayTradeHelper_12", "occ-ocbase-business", new Object[0]));
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }

        String refundDataVal = PayTradeHelper.refundDataValidate(refundData, payChannelId, "", refundData.getOutTradeNo(), refundAmount);
        if (StringUtils.isNotEmpty(refundDataVal)) {
            refundResult.setErrorMessage(refundDataVal);
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }

        Map<String, String> payConfig = PayTradeHelper.setPayConfig(payChannelId, refundData.getStoreId());
        ApiReq req = buildApiReqInfo(payConfig);
        // Service "tradeCancel" reuses RefundBizReq as its body type, filling only oriBizNo and
        // bizNo.
        req.setService("tradeCancel");

        RefundBizReq refundBizReq = new RefundBizReq();
        refundBizReq.setOriBizNo(refundData.getOutTradeNo());
        String outRefundNo = WechatPayUtil.generateNonceStr();
        refundBizReq.setBizNo(outRefundNo);
        logger.info("银联扫码撤销接口业务请求数据为" + JSON.toJSONString(refundBizReq));
        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(refundBizReq), payConfig.get("key")));
            logger.info("银联扫码撤销接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            refundResult.setErrorMessage(e.getMessage());
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);

        try {
            // As with refunds, SUCCESS reflects a verified reply only; the cancel outcome must be
            // read from refundResponse.
            String reponse = umsExecute(req, payConfig);
            logger.info("银联扫码撤销后传回的数据为" + reponse);
            refundResult.setTradeStatus(TradeStatus.SUCCESS);
            refundResult.setRefundResponse(JSON.parseObject(reponse));
            return refundResult;
        } catch (Exception e) {
            refundResult.setErrorMessage(e.getMessage());
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
    }

    /**
     * 循环查询金蝶金融支付结果
     *
     * @param outTradeNo
     * @param transType
     * @param stordId
     * @return
     */
    public static JSONObject loopQueryResult(String outTradeNo, String transType, long stordId) {

        // Holds the last non-terminal reply so that, if polling runs out, the caller still gets
        // the latest known state.
        JSONObject queryResult = null;
        // Up to 5 queries with a 5-second sleep between them and none before the first, so at most
        // 4 sleeps, about 20 seconds plus call time. If the third query returns a terminal code,
        // the method returns after two sleeps, about 10 seconds.
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                // 循环查询需间隔5秒
                PayUtil.sleep(5000L);
            }
            JSONObject KDTradeQueryResponse = kingDeeTradeQuery(outTradeNo, transType, stordId);
            // A null reply is skipped without replacing an earlier one, so the result is the last
            // non-null reply, or null if every query returned null.
            if (KDTradeQueryResponse != null) {
                if (stopQuery(KDTradeQueryResponse)) {
                    return KDTradeQueryResponse;
                } else {
                    queryResult = KDTradeQueryResponse;
                }
            }
        }
        return queryResult;
    }

    /**
     * 循环查询银联支付结果
     *
     * @param outTradeNo
     * @param transType
     * @param stordId
     * @return
     */
    public static JSONObject umsLoopQueryResult(String outTradeNo, String transType, long stordId) {

        JSONObject queryResult = null;
        // Up to 7 queries with 7 seconds between them: at most 6 sleeps, about 42 seconds before
        // giving up with the last non-terminal reply.
        for (int i = 0; i < 7; i++) {
            if (i > 0) {
                // 循环查询需间隔7秒
                PayUtil.sleep(7000L);
            }
            JSONObject umsTradeQueryResponse = umsTradeQuery(outTradeNo, transType, stordId);
            // Same null handling and early return as loopQueryResult, but on the "umsscan" channel
            // through umsTradeQuery.
            if (umsTradeQueryResponse != null) {
                if (stopQuery(umsTradeQueryResponse)) {
                    return umsTradeQueryResponse;
                } else {
                    queryResult = umsTradeQueryResponse;
                }
            }
        }
        return queryResult;
    }

    /**
     * 查询接口返回终态状态码才停止查询
     *
     * @param response
     * @return
     */
    protected static boolean stopQuery(JSONObject response) {
        // Stops polling on exactly four codes: trade success, trade fail, network error and
        // exceptional. Any other bizCode, including a missing one, keeps polling. The response
        // must be non-null because getString is called on it directly; both loops check for null
        // first.
        if (ResponseEnum.TRADE_SUCCESS.getCode().equals(response.getString("bizCode"))
                || ResponseEnum.TRADE_FAIL.getCode().equals(response.getString("bizCode"))
                || ResponseEnum.TRADE_NETWORK_ERROR.getCode().equals(response.getString("bizCode"))
                || ResponseEnum.TRADE_EXCEPTIONAL.getCode().equals(response.getString("bizCode"))) {
            return true;
        }
        return false;
    }

    /**
     * 金蝶金融条码支付
     *
     * @param payData
     * @param authCode
     * @param payAmount
     * @return
     */
    public static PayResult kingDeeQrCodePay(CheckOutCounterInfo payData, String authCode, BigDecimal payAmount) {
        // Unlike finPay, no notify URL is set here, so the body carries whatever notifyUrl payData
        // already holds, possibly null.
        payAmount = payAmount == null ? null : payAmount.abs().setScale(2, RoundingMode.HALF_UP);
        PayResult payResult = new PayResult();
        if (payData == null) {
            String error_msg =ResManager.loadKDString("收款界面数据不能为空!", "FinPayTradeHelper_0", "occ-ocbase-business", new Object[0]);
            payResult.setErrorMessage(error_msg);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        // Validation here also receives the customer's auth code, which buildBarCodePayInfo later
        // uses to choose orgCode.
        String payDataVal = PayTradeHelper.payDataValidate(payData, PaymentModeEnum.getKey("kingdeefinancepay"), authCode, payAmount);
        if (StringUtils.isNotEmpty(payDataVal)) {
            payResult.setErrorMessage(payDataVal);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

        Map<String, String> payConfig = PayTradeHelper.setPayConfig(PaymentModeEnum.getKey("kingdeefinancepay"), payData.getStoreId());
        if (payConfig.isEmpty()) {
            payResult.setErrorMessage(ResManager.loadKDString("请维护支付配置信息", "FinPayTradeHelper_1", "occ-ocbase-business", new Object[0]));
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        ApiReq req = buildApiReqInfo(payConfig);
        // Service "barCodePay" with a body built from the scanned code; the same service name is
        // used on both channels.
        req.setService("barCodePay");
        BarCodePayBizReq bizReq = buildBarCodePayInfo(payData, authCode, payAmount);
        logger.info("金蝶金融条码支付的业务请求数据为" + JSON.toJSONString(bizReq));
        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(bizReq), payConfig.get("key")));
            logger.info("金蝶金融条码支付接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);

        try {
            // SUCCESS means the reply passed verification and decryption; whether money moved must
            // be read from the reply, or confirmed with loopQueryResult.
            String reponse = execute(req, payConfig);
            logger.info("金蝶金融条码支付后传回的数据为" + reponse);
            payResult.setTradeStatus(TradeStatus.SUCCESS);
            payResult.setPayResponse(JSON.parseObject(reponse));
            return payResult;
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

    }

    /**
     * 银联扫码（无商品明细数据）条码支付
     *
     * @param payData
     * @param authCode
     * @param payAmount
     * @return
     */
    public static PayResult umsQrCodePay(CheckOutCounterInfo payData, String authCode, BigDecimal payAmount) {
        // Same flow as kingDeeQrCodePay on the "umsscan" channel, ending in umsExecute.
        payAmount = payAmount == null ? null : payAmount.abs().setScale(2, RoundingMode.HALF_UP);
        PayResult payResult = new PayResult();
        if (payData == null) {
            String error_msg = ResManager.loadKDString("收款界面数据不能为空!", "FinPayTradeHelper_0", "occ-ocbase-business", new Object[0]);
            payResult.setErrorMessage(error_msg);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        String payDataVal = PayTradeHelper.payDataValidate(payData, PaymentModeEnum.getKey("umsscan"), authCode, payAmount);
        if (StringUtils.isNotEmpty(payDataVal)) {
            payResult.setErrorMessage(payDataVal);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

        Map<String, String> payConfig = PayTradeHelper.setPayConfig(PaymentModeEnum.getKey("umsscan"), payData.getStoreId());
        if (payConfig.isEmpty()) {
            payResult.setErrorMessage(ResManager.loadKDString("请维护支付配置信息", "FinPayTradeHelper_1", "occ-ocbase-business", new Object[0]));
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("barCodePay");

        BarCodePayBizReq bizReq = buildBarCodePayInfo(payData, authCode, payAmount);
        logger.info("银联扫码条码支付的业务请求数据为" + JSON.toJSONString(bizReq));
        // Unlike the other methods, the request is logged only after signing, so the logged
        // request includes the signature.
        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(bizReq), payConfig.get("key")));
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);
        logger.info("银联扫码条码支付接口请求数据为" + JSON.toJSONString(req));
        try {
            String reponse = umsExecute(req, payConfig);
            logger.info("银联扫码条码支付后传回的数据为" + reponse);
            payResult.setTradeStatus(TradeStatus.SUCCESS);
            payResult.setPayResponse(JSON.parseObject(reponse));
            return payResult;
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
    }

    /**
     * Builds the barcode body without goods details: a new bizNo per call, orgCode derived from
     * the auth code, a fixed loopback IP and the notify URL from payData.
     */
    protected static BarCodePayBizReq buildBarCodePayInfo(CheckOutCounterInfo payData, String authCode, BigDecimal payAmount) {
        // 根据付款码判别支付机构
        String orgCode = parsePaymentCode(authCode);
        BarCodePayBizReq bizReq = new BarCodePayBizReq();
        String outTradeNo = WechatPayUtil.generateNonceStr();
        bizReq.setBizNo(outTradeNo);
        bizReq.setAuthorizeCode(authCode);
        bizReq.setAmount(payAmount);
        bizReq.setOrgCode(orgCode);
        bizReq.setOrderSrc(3);
        bizReq.setIp("127.0.0.1");
        bizReq.setNotifyUrl(payData.getNotifyUrl());
        return bizReq;
    }

    /**
     * 金蝶金融条码支付（带商品明细数据）
     *
     * @param payData
     * @param goodsDetails
     * @param authCode
     * @param payAmount
     * @return
     */
    public static PayResult kingDeeQrCodePay(CheckOutCounterInfo payData, List<BarCodePayGoodsDetail> goodsDetails, String authCode, BigDecimal payAmount) {
        // Same as the other kingDeeQrCodePay except that goods details go into the body through
        // the four-argument builder.
        payAmount = payAmount == null ? null : payAmount.abs().setScale(2, RoundingMode.HALF_UP);
        PayResult payResult = new PayResult();
        if (payData == null) {
            String error_msg = ResManager.loadKDString("收款界面数据不能为空!", "FinPayTradeHelper_0", "occ-ocbase-business", new Object[0]);
            payResult.setErrorMessage(error_msg);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        String payDataVal = PayTradeHelper.payDataValidate(payData, PaymentModeEnum.getKey("kingdeefinancepay"), authCode, payAmount);
        if (StringUtils.isNotEmpty(payDataVal)) {
            payResult.setErrorMessage(payDataVal);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

        Map<String, String> payConfig = PayTradeHelper.setPayConfig(PaymentModeEnum.getKey("kingdeefinancepay"), payData.getStoreId());
        if (payConfig.isEmpty()) {
            payResult.setErrorMessage(ResManager.loadKDString("请维护支付配置信息", "FinPayTradeHelper_1", "occ-ocbase-business", new Object[0]));
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("barCodePay");
        // The four-argument builder also looks up the client IP instead of using loopback.
        BarCodePayBizReq bizReq = buildBarCodePayInfo(payData, goodsDetails, authCode, payAmount);
        logger.info("金蝶金融条码支付的业务请求数据为" + JSON.toJSONString(bizReq));
        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(bizReq), payConfig.get("key")));
            logger.info("金蝶金融条码支付接口请求数据为" + JSON.toJSONString(req));
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);

        try {
            String reponse = execute(req, payConfig);
            logger.info("金蝶金融条码支付后传回的数据为" + reponse);
            payResult.setTradeStatus(TradeStatus.SUCCESS);
            payResult.setPayResponse(JSON.parseObject(reponse));
            return payResult;
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
    }

    /**
     * 银联扫码（带商品明细数据）条码支付
     *
     * @param payData
     * @param goodsDetails
     * @param authCode
     * @param payAmount
     * @return
     */
    public static PayResult umsQrCodePay(CheckOutCounterInfo payData, List<BarCodePayGoodsDetail> goodsDetails, String authCode, BigDecimal payAmount) {
        // Goods-detail variant of umsQrCodePay; validation, config lookup and error handling match
        // the variant without details.
        payAmount = payAmount == null ? null : payAmount.abs().setScale(2, RoundingMode.HALF_UP);
        PayResult payResult = new PayResult();
        if (payData == null) {
            String error_msg = ResManager.loadKDString("收款界面数据不能为空!", "FinPayTradeHelper_0", "occ-ocbase-business", new Object[0]);
            payResult.setErrorMessage(error_msg);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        String payDataVal = PayTradeHelper.payDataValidate(payData, PaymentModeEnum.getKey("umsscan"), authCode, payAmount);
        if (StringUtils.isNotEmpty(payDataVal)) {
            payResult.setErrorMessage(payDataVal);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        Map<String, String> payConfig = PayTradeHelper.setPayConfig(PaymentModeEnum.getKey("umsscan"), payData.getStoreId());
        if (payConfig.isEmpty()) {
            payResult.setErrorMessage(ResManager.loadKDString("请维护支付配置信息", "FinPayTradeHelper_1", "occ-ocbase-business", new Object[0]));
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        ApiReq req = buildApiReqInfo(payConfig);
        req.setService("barCodePay");

        // Body built with goods details and the looked-up client IP.
        BarCodePayBizReq bizReq = buildBarCodePayInfo(payData, goodsDetails, authCode, payAmount);
        logger.info("银联扫码条码支付的业务请求数据为" + JSON.toJSONString(bizReq));
        try {
            req.setBizContent(CipherAES.encrypt(JSON.toJSONString(bizReq), payConfig.get("key")));
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        String sign = CipherRSA.sign(StrUtils.genKVStr(req, new String[0]), payConfig.get("private_key_pkcs8"));
        req.setSign(sign);
        logger.info("银联扫码条码支付接口请求数据为" + JSON.toJSONString(req));
        try {
            String reponse = umsExecute(req, payConfig);
            logger.info("银联扫码条码支付后传回的数据为" + reponse);
            payResult.setTradeStatus(TradeStatus.SUCCESS);
            payResult.setPayResponse(JSON.parseObject(reponse));
            return payResult;
        } catch (Exception e) {
            payResult.setErrorMessage(e.getMessage());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
    }

    /**
     * Same as the three-argument builder but takes the IP from PosUnit with a loopback fallback,
     * and attaches the goods list as given.
     */
    protected static BarCodePayBizReq buildBarCodePayInfo(CheckOutCounterInfo payData, List<BarCodePayGoodsDetail> goodsDetails, String authCode, BigDecimal payAmount) {
        // 根据付款码判别支付机构
        String orgCode = parsePaymentCode(authCode);
        BarCodePayBizReq bizReq = new BarCodePayBizReq();
        String outTradeNo = WechatPayUtil.generateNonceStr();
        // The IP lookup runs once per call; when it returns empty, loopback is used so the field
        // is always filled.
        String loginIp = PosUnit.getIpAddress();
        if (StringUtils.isEmpty(loginIp)) {
            loginIp = "127.0.0.1";
        }
        bizReq.setBizNo(outTradeNo);
        bizReq.setAuthorizeCode(authCode);
        bizReq.setAmount(payAmount);
        bizReq.setOrgCode(orgCode);
        bizReq.setOrderSrc(3);
        bizReq.setIp(loginIp);
        bizReq.setNotifyUrl(payData.getNotifyUrl());
        bizReq.setGoodsDetails(goodsDetails);
        return bizReq;
    }

    /**
     * 根据付款码前缀和长度判别支付机构
     *
     * @param authCode
     * @return
     */
    public static String parsePaymentCode(String authCode) {
        // Null or empty codes return an empty string at once, so the regex calls below never see
        // null.
        if (StringUtils.isEmpty(authCode)) {
            return "";
        }
        // 微信规则：10-15开头（总长度18位）
        if (authCode.matches("^1[0-5]\\d{16}$")) {
            return "WEIXIN";
        }

        // 支付宝规则：25-30开头 + 14-22位数字（总长度16-24位）
        if (authCode.matches("^(2[5-9]|30)\\d{14,22}$")) {
            return "ALIPAY";
        }

        // 银联规则：62开头（总长度19位）
        if (authCode.matches("^(62)\\d{17}$")) {
            return "UNIONPAY";
        }

        // 数字人民币规则：01开头（总长度19位）
        if (authCode.matches("^01\\d{17}$")) {
            return "DCEP";
        }
        // Any code that matches no pattern, such as one containing letters or of another length,
        // gives an empty string rather than an error.
        return "";
    }

}
