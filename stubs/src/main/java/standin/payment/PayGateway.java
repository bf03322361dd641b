// Stand-in for the Kingdee finance, UnionPay and WeChat pay gateways: one HTTP server on 127.0.0.1 that verifies and decrypts what it is sent, keeps the trades and answers from them, signed and encrypted; a payment stays unpaid unless the caller says its payer pays.
package standin.payment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.occ.ocbase.common.pay.finpay.util.CipherAES;
import kd.occ.ocbase.common.pay.finpay.util.CipherRSA;
import kd.occ.ocbase.common.pay.finpay.util.StrUtils;
import kd.occ.ocbase.common.pay.util.WechatPayUtil;

public class PayGateway implements AutoCloseable {
    private static final String PAID = "TRADE_SUCCESS";
    private static final String FAILED = "TRADE_FAIL";
    private static final String PAYING = "TRADE_PROCESSING";

    private final HttpServer server;
    private final String privateKey;
    private final Map<String, String[]> merchants = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> trades = new ConcurrentHashMap<>();
    private final Set<String> payingPayers = ConcurrentHashMap.newKeySet();

    /** Starts the gateway on an ephemeral port; it signs its answers with this PKCS#8 key (Base64). */
    public PayGateway(String privateKey) throws IOException {
        this.privateKey = privateKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/finpay", ex -> reply(ex, "application/json", this::finPay));
        server.createContext("/wxpay", ex -> reply(ex, "text/xml", this::wxPay));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Registers a merchant: its public key (X.509, Base64; null for WeChat) and the shared key. */
    public void merchant(String merchantNo, String publicKey, String key) {
        merchants.put(merchantNo, new String[]{publicKey, key});
    }

    /** From now on the payer with this payment code (or openid) pays what is asked. */
    public void pays(String payer) {
        payingPayers.add(payer);
    }

    /** The trade kept under this number, or null. */
    public JSONObject trade(String bizNo) {
        JSONObject trade = trades.get(bizNo);
        return trade == null ? null : refresh(trade);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Handler {
        String handle(String body) throws Exception;
    }

    private void reply(HttpExchange ex, String contentType, Handler handler) throws IOException {
        byte[] out;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            out = handler.handle(new String(body.toByteArray(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String finPay(String body) throws Exception {
        JSONObject req = JSON.parseObject(body);
        String[] merchant = merchants.get(req.getString("merchantNo"));
        if (merchant == null) {
            throw new IllegalArgumentException("unknown merchant " + req.getString("merchantNo"));
        }
        JSONObject answer = CipherRSA.verify(StrUtils.genKVStr(req, new String[]{"sign"}), merchant[0], req.getString("sign"))
                ? answer(req.getString("service"), JSON.parseObject(CipherAES.decrypt(req.getString("bizContent"), merchant[1])))
                : result("FAIL", "验签失败");
        JSONObject resp = new JSONObject();
        resp.put("bizContent", CipherAES.encrypt(answer.toJSONString(), merchant[1]));
        resp.put("sign", CipherRSA.sign(StrUtils.genKVStr(resp, new String[]{"sign"}), privateKey));
        return resp.toJSONString();
    }

    private JSONObject answer(String service, JSONObject biz) {
        String bizNo = biz.getString("bizNo");
        JSONObject trade = trades.get(bizNo);
        JSONObject original = biz.containsKey("oriBizNo") ? trade(biz.getString("oriBizNo")) : null;
        switch (service) {
            case "prepay":
            case "barCodePay":
                biz.put("transType", "pay");
                biz.put("payer", biz.containsKey("authorizeCode") ? biz.getString("authorizeCode") : biz.getString("openid"));
                biz.put("bizCode", PAYING);
                biz.put("refunded", BigDecimal.ZERO);
                trades.put(bizNo, biz);
                return refresh(biz);
            case "tradeQuery":
                return trade == null ? result("FAIL", "交易不存在") : refresh(trade);
            case "refund":
                if (original == null || !PAID.equals(original.getString("bizCode"))) {
                    return result(FAILED, "原交易未支付");
                }
                BigDecimal refunded = original.getBigDecimal("refunded").add(biz.getBigDecimal("refundAmount"));
                if (refunded.compareTo(original.getBigDecimal("amount")) > 0) {
                    return result(FAILED, "退款金额超过可退金额");
                }
                original.put("refunded", refunded);
                biz.put("transType", "refund");
                biz.put("bizCode", PAID);
                trades.put(bizNo, biz);
                return biz;
            case "tradeCancel":
                return original == null ? result(FAILED, "原交易不存在") : end(original, "已撤销");
            case "closeOrder":
                return trade == null || PAID.equals(refresh(trade).getString("bizCode")) ? result(FAILED, "订单不存在或已支付") : end(trade, "已关闭");
            default:
                return result("FAIL", "不支持的服务" + service);
        }
    }

    /** An unpaid trade is paid once its payer pays. */
    private JSONObject refresh(JSONObject trade) {
        if (PAYING.equals(trade.getString("bizCode")) && payingPayers.contains(trade.getString("payer"))) {
            trade.put("bizCode", PAID);
        }
        return trade;
    }

    private JSONObject end(JSONObject trade, String msg) {
        trade.put("bizCode", FAILED);
        trade.put("bizMsg", msg);
        return result(PAID, msg);
    }

    private static JSONObject result(String bizCode, String bizMsg) {
        JSONObject result = new JSONObject();
        result.put("bizCode", bizCode);
        result.put("bizMsg", bizMsg);
        return result;
    }

    /**
     * Every request to this path is taken as a unified order: it always records a new unpaid trade
     * and answers with a prepay id. The WeChat Pay order query, close and refund calls each have
     * their own path and answer with the order's state, but they are not told apart here.
     */
    private String wxPay(String body) throws Exception {
        Map<String, String> req = WechatPayUtil.xmlToMap(body);
        String[] merchant = merchants.get(String.valueOf(req.get("mch_id")));
        Map<String, String> resp = new HashMap<>();
        if (merchant == null || !WechatPayUtil.generateSignature(req, merchant[1]).equals(req.get("sign"))) {
            resp.put("return_code", "FAIL");
            resp.put("return_msg", "签名错误");
            return WechatPayUtil.mapToXml(resp);
        }
        JSONObject trade = result(PAYING, null);
        trade.put("bizNo", req.get("out_trade_no"));
        trade.put("amount", new BigDecimal(req.get("total_fee")).movePointLeft(2));
        trade.put("payer", req.get("openid"));
        trade.put("prepay_id", "wx" + WechatPayUtil.generateNonceStr());
        trades.put(req.get("out_trade_no"), trade);
        resp.put("return_code", "SUCCESS");
        resp.put("result_code", "SUCCESS");
        resp.put("appid", req.get("appid"));
        resp.put("mch_id", req.get("mch_id"));
        resp.put("nonce_str", WechatPayUtil.generateNonceStr());
        resp.put("trade_type", req.get("trade_type"));
        resp.put("prepay_id", trade.getString("prepay_id"));
        resp.put("sign", WechatPayUtil.generateSignature(resp, merchant[1]));
        return WechatPayUtil.mapToXml(resp);
    }
}
