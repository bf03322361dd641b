/*
 * Runs payment, refund and mini-program prepay requests through per-channel payment services and
 * resolves each channel's parameters from audited, enabled payment configuration records. Each
 * public entry point runs in the same order: reject a null request, validate the inputs, get a
 * service instance for the channel, build the parameter map for the store or merchant, call the
 * service, then map the response's payStatus string to a TradeStatus. Validation failures, an
 * empty configuration and exceptions thrown by the service call come back as a FAILED result with
 * a message rather than being thrown. The helpers are stateless static methods that share only the
 * configuration query in queryPayConfig.
 */
package kd.occ.ocbase.business.payhelper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.payinterface.IPayTradeService;
import kd.occ.ocbase.common.enums.ControlModeEnum;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.MiniPayResult;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.exception.ServiceException;
import kd.occ.ocbase.common.pay.util.WechatPayUtil;

/**
 * 支付操作 辅助类
 */
public class PayTradeHelper {

    /**
     * Builds a PayResult for a payment made with an auth code, filling in an error message and
     * FAILED at the first check that does not pass. A CheckOutCounterInfo with no storeId, for
     * example, stops in payDataValidate before any service is loaded or configuration is read.
     */
    public static PayResult getPayData(CheckOutCounterInfo payData, long payChannelId, String authCode, BigDecimal payAmount) {

        PayResult payResult = new PayResult();

        if (payData == null) {
            String error_msg = ResManager.loadKDString("收款界面数据不能为空!", "PayTradeHelper_0", "occ-ocbase-business");
            payResult.setErrorMessage(error_msg);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        // An empty string from the validator means every check passed; any other text is the
        // message for the first check that failed.
        String payDataVal = payDataValidate(payData, payChannelId, authCode, payAmount);
        if (StringUtils.isNotEmpty(payDataVal)) {
            payResult.setErrorMessage(payDataVal);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

        // getPayTradeService throws ServiceException when the channel record, its class name or
        // its instantiation is missing, so those cases propagate out of this method and are not
        // turned into a FAILED result.
        IPayTradeService payTradeService = getPayTradeService(payChannelId);
        if (payTradeService == null) {
            payResult.setErrorMessage(ResManager.loadKDString("获取接口实例失败", "PayTradeHelper_1", "occ-ocbase-business"));
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        long storeId = payData.getStoreId();
        // An empty map means that neither a store-specific configuration nor an all-store
        // configuration exists for this channel.
        Map<String, String> payConfig = setPayConfig(payChannelId, storeId);
        if (payConfig.isEmpty()) {
            payResult.setErrorMessage(ResManager.loadKDString("请维护支付配置信息", "PayTradeHelper_2", "occ-ocbase-business"));
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        JSONObject payResponse = new JSONObject();
        try {
            // Only exceptions thrown inside tradePay are caught here, and the exception text is
            // added after the localized prefix.
            payResponse = payTradeService.tradePay(payConfig, payData, authCode, payAmount);
        } catch (Exception e) {
            StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("支付方法调用异常:", "PayTradeHelper_3", "occ-ocbase-business"));
            errorMsg.append(e.getMessage());
            payResult.setErrorMessage(errorMsg.toString());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        payResult.setPayResponse(payResponse);
        // The result depends only on the response's payStatus text. A null response, a missing
        // payStatus or any value other than the SUCCESS or UNKNOWN names gives FAILED, and the raw
        // response is stored on the result in every case.
        if (payResponse != null && TradeStatus.SUCCESS.toString().equals(payResponse.getString("payStatus"))) {
            payResult.setTradeStatus(TradeStatus.SUCCESS);
        } else if (payResponse != null && TradeStatus.UNKNOWN.toString().equals(payResponse.getString("payStatus"))) {
            payResult.setTradeStatus(TradeStatus.UNKNOWN);
        } else {
            payResult.setTradeStatus(TradeStatus.FAILED);
        }

        return payResult;
    }

    /**
     * Checks are made in a fixed order, so only the first problem is reported. A channel id of 0
     * is reported before a blank auth code. Either a subject or a body is enough for the title
     * check.
     */
    protected static String payDataValidate(CheckOutCounterInfo payData, long payChannelId, String authCode, BigDecimal payAmount) {
        String error_msg = "";
        if (payChannelId <= 0) {
            error_msg = ResManager.loadKDString("结算方式不能为空!", "PayTradeHelper_4", "occ-ocbase-business");
            return error_msg;
        }
        if (StringUtils.isEmpty(authCode)) {
            error_msg = ResManager.loadKDString("授权码不能为空!", "PayTradeHelper_5", "occ-ocbase-business");
            return error_msg;
        }
        if (payAmount == null || payAmount.compareTo(BigDecimal.ZERO) <= 0) {
            error_msg = ResManager.loadKDString("订单金额需大于零!", "PayTradeHelper_6", "occ-ocbase-business");
            return error_msg;
        }
        if (StringUtils.isEmpty(payData.getSubject()) && StringUtils.isEmpty(payData.getBody())) {
            error_msg = ResManager.loadKDString("订单标题不能为空!", "PayTradeHelper_7", "occ-ocbase-business");
            return error_msg;
        }
        if (payData.getStoreId() <= 0) {
            error_msg = ResManager.loadKDString("门店编号不能为空!", "PayTradeHelper_8", "occ-ocbase-business");
            return error_msg;
        }
        return error_msg;
    }

    /**
     * Follows the same sequence as getPayData but calls tradeRefund and returns a RefundResult.
     * The channel's response is read with the same payStatus key.
     */
    public static RefundResult getRefundData(RefundInfo refundData, long payChannelId, String tradeNo, String outTradeNo, BigDecimal refundAmount) {
        RefundResult refundResult = new RefundResult();

        if (refundData == null) {
            refundResult.setErrorMessage(ResManager.loadKDString("退款界面数据不能为空!", "PayTradeHelper_9", "occ-ocbase-business"));
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        String refundDataVal = refundDataValidate(refundData, payChannelId, tradeNo, outTradeNo, refundAmount);
        if (StringUtils.isNotEmpty(refundDataVal)) {
            refundResult.setErrorMessage(refundDataVal);
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }

        IPayTradeService payTradeService = getPayTradeService(payChannelId);
        if (payTradeService == null) {
            refundResult.setErrorMessage(ResManager.loadKDString("获取接口实例失败", "PayTradeHelper_1", "occ-ocbase-business"));
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        long storeId = refundData.getStoreId();
        Map<String, String> payConfig = setPayConfig(payChannelId, storeId);
        if (payConfig.isEmpty()) {
            refundResult.setErrorMessage(ResManager.loadKDString("请维护支付配置信息", "PayTradeHelper_2", "occ-ocbase-business"));
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        JSONObject refundResponse = new JSONObject();
        try {
            refundResponse = payTradeService.tradeRefund(payConfig, refundData, tradeNo, outTradeNo, refundAmount);
        } catch (Exception e) {
            // The loaded message template has a %1$s slot, and the exception message fills that
            // slot.
            refundResult.setErrorMessage(String.format(ResManager.loadKDString("退款方法调用异常 : %1$s", "PayTradeHelper_19", "occ-ocbase-business"), e.getMessage()));
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        refundResult.setRefundResponse(refundResponse);
        if (refundResponse != null && TradeStatus.SUCCESS.toString().equals(refundResponse.getString("payStatus"))) {
            refundResult.setTradeStatus(TradeStatus.SUCCESS);
        } else if (refundResponse != null && TradeStatus.UNKNOWN.toString().equals(refundResponse.getString("payStatus"))) {
            refundResult.setTradeStatus(TradeStatus.UNKNOWN);
        } else {
            refundResult.setTradeStatus(TradeStatus.FAILED);
        }

        return refundResult;
    }

    /**
     * The refund is accepted if it has either the trade number or the merchant order number. The
     * amount must be strictly positive, so a refund of 0.00 is rejected.
     */
    protected static String refundDataValidate(RefundInfo refundData, long payChannelId, String tradeNo, String outTradeNo, BigDecimal refundAmount) {
        String error_msg = "";
        if (payChannelId <= 0) {
            error_msg = ResManager.loadKDString("支付通道不能为空!", "PayTradeHelper_11", "occ-ocbase-business");
            return error_msg;
        }
        if (refundAmount == null || refundAmount.compareTo(BigDecimal.ZERO) <= 0) {
            error_msg = ResManager.loadKDString("退款金额需大于零!", "PayTradeHelper_12", "occ-ocbase-business");
            return error_msg;
        }
        if (StringUtils.isEmpty(tradeNo) && StringUtils.isEmpty(outTradeNo)) {
            error_msg = ResManager.loadKDString("交易号和商户订单号不能同时为空!", "PayTradeHelper_13", "occ-ocbase-business");
            return error_msg;
        }
        if (refundData.getStoreId() <= 0) {
            error_msg = ResManager.loadKDString("门店编号不能为空!", "PayTradeHelper_8", "occ-ocbase-business");
            return error_msg;
        }
        return error_msg;
    }

    /**
     * Resolves the channel's implementation by reflection. The payment-mode record with this id
     * gives a fully qualified class name in its service field, and that class is created through
     * its no-argument constructor. A class that does not implement IPayTradeService fails the cast
     * with a ClassCastException, which none of the catch blocks here handle.
     */
    protected static IPayTradeService getPayTradeService(long payChannelId) {
        Class<?> clazz = null;
        IPayTradeService payTradeService = null;

        DynamicObject payChannelInfo = BusinessDataServiceHelper.loadSingle(payChannelId, "ocdbd_paymode");
        if (payChannelInfo == null) {
            throw new ServiceException(ResManager.loadKDString("获取支付通道信息失败", "PayTradeHelper_14", "occ-ocbase-business"));
        }
        String serviceAddr = payChannelInfo.getString("service");
        if (StringUtils.isEmpty(serviceAddr)) {
            throw new ServiceException(ResManager.loadKDString("获取接口实例失败", "PayTradeHelper_1", "occ-ocbase-business"));
        }

        try {
            clazz = Class.forName(serviceAddr);
        } catch (ClassNotFoundException e) {
            throw new ServiceException(e.getMessage(), e);
        }

        try {
            payTradeService = (IPayTradeService) clazz.newInstance();
        } catch (InstantiationException e) {
            throw new ServiceException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }

        return payTradeService;
    }

    /**
     * Resolves a channel's parameters for a store. The first lookup wants an audited, enabled
     * configuration that lists the store as an applied branch. If none is found, it falls back to
     * an audited, enabled configuration whose control mode is all-store. For example, if store 5
     * has no branch entry, the all-store configuration for the channel is used.
     */
    public static Map<String, String> setPayConfig(long payChannelId, long storeId) {
        QFilter qFilter = new QFilter("entryentity.channel.Id", "=", payChannelId);
        qFilter.and("status", "=", StatusEnum.AUDIT.getValue());
        qFilter.and("treeentryentity.branch.Id", "=", storeId);
        qFilter.and("treeentryentity.isapply", "=", "1");
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection payChannelDatas = queryPayConfig(qFilter);
        // The fallback runs only when the store-specific query returns no rows, so the two kinds
        // of configuration are never merged.
        if (CollectionUtils.isEmpty(payChannelDatas)) {
            QFilter allStoreFilter = new QFilter("entryentity.channel.Id", "=", payChannelId);
            allStoreFilter.and("status", "=", StatusEnum.AUDIT.getValue());
            allStoreFilter.and("controlmode", "=", ControlModeEnum.ALLSTORE.getValue());
            allStoreFilter.and("enable", "=", "1");
            payChannelDatas = queryPayConfig(allStoreFilter);
        }
        Map<String, String> payConfig = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(payChannelDatas)) {
            // Each returned row holds one parameter key/value pair. If the same key appears more
            // than once, the map keeps the value from the last row read.
            for (DynamicObject payChannelData : payChannelDatas) {
                payConfig.put(payChannelData.getString("entryentity.subentryentity.paramkey"), payChannelData.getString("entryentity.subentryentity.paramvalue"));
            }
        }
        return payConfig;
    }

    /**
     * @Description: 获取门店线上支付方式
     * @param: storeId 门店ID
     * @return: java.lang.Long
     */
    public static Long getOlStorePayWay(long storeId) {
        long payWayId = 0L;
        QFilter qFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        qFilter.and("treeentryentity.branch.Id", "=", storeId);
        qFilter.and("treeentryentity.isapply", "=", "1");
        qFilter.and("enable", "=", "1");
        qFilter.and("onstoreeffect", "=", "1");
        DynamicObjectCollection payChannelDatas = queryPayConfig(qFilter);
        if (CollectionUtils.isEmpty(payChannelDatas)) {
            QFilter allStoreFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
            allStoreFilter.and("controlmode", "=", ControlModeEnum.ALLSTORE.getValue());
            allStoreFilter.and("enable", "=", "1");
            allStoreFilter.and("onstoreeffect", "=", "1");
            payChannelDatas = queryPayConfig(allStoreFilter);
        }
        if (!CollectionUtils.isEmpty(payChannelDatas)) {
            // Takes the channel of the first row returned. When several rows match, which one
            // comes first depends on the query's row order.
            payWayId = payChannelDatas.get(0).getLong("entryentity.channel.id");
        }
        return payWayId;
    }

    /**
     * Returns a flat set of rows, one for each parameter sub-entry. Both setPayConfig overloads
     * and getOlStorePayWay read the same selected fields from these rows.
     */
    protected static DynamicObjectCollection queryPayConfig(QFilter qFilter) {
        return QueryServiceHelper.query("ocdbd_payconfigs",
                "id,entryentity.id,entryentity.subentryentity.id,entryentity.subentryentity.paramkey,entryentity.subentryentity.paramvalue,entryentity.channel.id",
                qFilter.toArray());
    }

    /*
    * 获取小程序支付数据
    * */
    public static MiniPayResult getMiniPayData(CheckOutCounterInfo payData, BigDecimal payAmount, long payChannelId, String url) {

        MiniPayResult payResult = new MiniPayResult();

        if (payData == null) {
            String error_msg = ResManager.loadKDString("收款界面数据不能为空!", "PayTradeHelper_0", "occ-ocbase-business");
            payResult.setErrorMessage(error_msg);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        // The callback address is the client's full context path followed by the given relative
        // path, for example a context path plus kapi/app/ocdbd/ocdbd_mini_wxpay_api.
        String fullContextPath = RequestContext.get().getClientFullContextPath();
        StringBuilder notifyUrl = new StringBuilder();
        notifyUrl.append(fullContextPath).append(url); //支付回调地址

        payData.setNotifyUrl(notifyUrl.toString());
        String payDataVal = miniPayDataValidate(payData, payAmount);
        if (StringUtils.isNotEmpty(payDataVal)) {
            payResult.setErrorMessage(payDataVal);
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        long storeId = payData.getStoreId();
        // No service is created by reflection here. The channel id is used only to pick the
        // configuration, and the order goes to WxPayTradeHelper directly.
        Map<String, String> payConfig = setPayConfig(payChannelId, storeId);
        if (payConfig.isEmpty()) {
            payResult.setErrorMessage(ResManager.loadKDString("请维护支付配置信息", "PayTradeHelper_2", "occ-ocbase-business"));
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }

        JSONObject payResponse = new JSONObject();

        try {
            payResponse = WxPayTradeHelper.unifiedOrder(payConfig, payData, payAmount);
        } catch (Exception e) {
            StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("调用统一下单异常:", "PayTradeHelper_15", "occ-ocbase-business"));
            errorMsg.append(e.getMessage());
            payResult.setErrorMessage(errorMsg.toString());
            payResult.setTradeStatus(TradeStatus.FAILED);
            return payResult;
        }
        // The callback address is copied into the response so that callers reading only the
        // response still see where notifications go.
        payResponse.put("notifyUrl", notifyUrl.toString()); //支付回调地址  

        payResult.setPayResponse(payResponse); //设置支付返回信息
        if (payResponse != null && TradeStatus.SUCCESS.toString().equals(payResponse.getString("payStatus"))) {  //判断统一下单是否成功，成功则进行生成签名等操作
            payResult.setTradeStatus(TradeStatus.SUCCESS);
            String appId = payResponse.getString("appid");
            String nonceStr = payResponse.getString("nonce_str");
            String prepay_id = payResponse.getString("prepay_id");
            // The package value is the literal prefix prepay_id= followed by the prepay id
            // returned by the unified order.
            String packages = "prepay_id=" + prepay_id;
            // The timestamp is in whole seconds, so a clock reading of 1700000000123 ms gives
            // "1700000000".
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            String signType = "HMAC-SHA256";
            String key = payConfig.get("key");
            // The string to sign lists appId, nonceStr, package, signType and timeStamp in
            // ascending name order and joins them with &, with key=<key> added last. The same
            // configuration key is also the HMAC secret. If the configuration has no "key" entry,
            // both places use null.
            StringBuilder signTemp = new StringBuilder("appId=");
            signTemp.append(appId).append("&").append("nonceStr=").append(nonceStr)
                    .append("&").append("package=").append(packages)
                    .append("&").append("signType=").append(signType)
                    .append("&").append("timeStamp=").append(timeStamp)
                    .append("&").append("key=").append(key);
            String paySign = "";
            // A signing failure is thrown as ServiceException instead of being returned. At that
            // point the status has already been set to SUCCESS on a result that is discarded.
            try {
                paySign = WechatPayUtil.HMACSHA256(signTemp.toString(), key);
            } catch (Exception e) {
                throw new ServiceException(String.format(ResManager.loadKDString("签名生成异常 : (%1$s)", "PayTradeHelper_20", "occ-ocbase-business"), e.getMessage()), e);
            }
            // The appId is read but not copied onto the result. Only these five signing values are
            // set.
            payResult.setNonceStr(nonceStr);
            payResult.setPackages(packages);
            payResult.setPaySign(paySign);
            payResult.setTimeStamp(timeStamp);
            payResult.setSignType(signType);
        } else if (payResponse != null && TradeStatus.UNKNOWN.toString().equals(payResponse.getString("payStatus"))) {
            payResult.setTradeStatus(TradeStatus.UNKNOWN);
        } else {
            payResult.setTradeStatus(TradeStatus.FAILED);
        }

        return payResult;
    }

    /**
     * Uses the channel key that PaymentModeEnum gives for "wechatpayment" and the fixed relative
     * callback path.
     */
    public static MiniPayResult getMiniPayData(CheckOutCounterInfo payData, BigDecimal payAmount) {
        return getMiniPayData(payData, payAmount, PaymentModeEnum.getKey("wechatpayment"), "kapi/app/ocdbd/ocdbd_mini_wxpay_api");
    }

    /**
     * Mini-program orders need a body, and a subject alone does not count. They also need the
     * user's openId and the notify URL, and the checks run in the order shown.
     */
    protected static String miniPayDataValidate(CheckOutCounterInfo payData, BigDecimal payAmount) {
        String error_msg = "";

        if (payAmount == null || payAmount.compareTo(BigDecimal.ZERO) <= 0) {
            error_msg = ResManager.loadKDString("订单金额需大于零!", "PayTradeHelper_6", "occ-ocbase-business");
            return error_msg;
        }
        if (StringUtils.isEmpty(payData.getBody())) {
            error_msg = ResManager.loadKDString("订单标题不能为空!", "PayTradeHelper_7", "occ-ocbase-business");
            return error_msg;
        }
        if (payData.getStoreId() <= 0) {
            error_msg = ResManager.loadKDString("门店编号不能为空!", "PayTradeHelper_8", "occ-ocbase-business");
            return error_msg;
        }
        if (StringUtils.isEmpty(payData.getOpenId())) {
            error_msg = ResManager.loadKDString("用户标识不能为空!", "PayTradeHelper_17", "occ-ocbase-business");
            return error_msg;
        }
        if (StringUtils.isEmpty(payData.getNotifyUrl())) {
            error_msg = ResManager.loadKDString("通知地址不能为空!", "PayTradeHelper_18", "occ-ocbase-business");
            return error_msg;
        }
        return error_msg;
    }

    /**
     * Resolves a channel's parameters by merchant number rather than by store. Applied-branch and
     * all-store configurations are matched in one OR query with no store condition. The rows of
     * the channel entry that holds the merchant number are returned.
     */
    public static Map<String, String> setPayConfig(long payChannelId, String merchantNo) {
        QFilter qFilter = new QFilter("entryentity.channel.Id", "=", payChannelId);
        qFilter.and("status", "=", StatusEnum.AUDIT.getValue());
        qFilter.and("treeentryentity.isapply", "=", "1");
        qFilter.and("enable", "=", "1");

        QFilter allStoreFilter = new QFilter("entryentity.channel.Id", "=", payChannelId);
        allStoreFilter.and("status", "=", StatusEnum.AUDIT.getValue());
        allStoreFilter.and("controlmode", "=", ControlModeEnum.ALLSTORE.getValue());
        allStoreFilter.and("enable", "=", "1");

        QFilter payFilter = qFilter.or(allStoreFilter);
        DynamicObjectCollection payChannelDatas = queryPayConfig(payFilter);

        Map<String, String> payConfig = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(payChannelDatas)) {
            // Finds the first row whose parameter value equals merchantNo, whatever its key. If
            // nothing matches, an empty map is returned and callers see it as missing
            // configuration.
            DynamicObject merchantInfo = payChannelDatas.stream().filter(s -> Objects.equals(s.getString("entryentity.subentryentity.paramvalue"), merchantNo)).findFirst().orElse(null);
            if (merchantInfo == null) {
                return payConfig;
            }
            // Keeps only the rows from the same channel entry as the matched row. For example,
            // take rows (entry 10, mchid=M1), (entry 10, key=K) and (entry 11, mchid=M2). The
            // merchant number M2 gives {mchid=M2}, and M1 gives {mchid=M1, key=K}.
            List<DynamicObject> payChannelList = payChannelDatas.stream().
                    filter(s -> s.getLong("entryentity.id") == merchantInfo.getLong("entryentity.id"))
                    .collect(Collectors.toList());

            for (DynamicObject payChannelData : payChannelList) {
                payConfig.put(payChannelData.getString("entryentity.subentryentity.paramkey"), payChannelData.getString("entryentity.subentryentity.paramvalue"));
            }
        }
        return payConfig;
    }

}
