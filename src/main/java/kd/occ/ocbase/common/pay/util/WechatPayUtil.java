/*
 * Helpers for the WeChat Pay XML protocol: a random nonce, HMAC-SHA256 signing of a parameter map,
 * and conversion between a flat map and a one-level XML document. generateSignature uses
 * StrUtils.genKVStr for key order and value filtering, then hashes the result with HMACSHA256.
 */
package kd.occ.ocbase.common.pay.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.occ.ocbase.common.pay.finpay.util.StrUtils;

/**
 * 微信支付工具
 */
public class WechatPayUtil {

    private WechatPayUtil() {
    }

    /**
     * 32位随机字符串
     */
    public static String generateNonceStr() {
        // A UUID string is 36 characters, and dropping its four hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * HMAC-SHA256 摘要，大写十六进制
     */
    public static String HMACSHA256(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            // %02X prints a Byte as its unsigned value in two digits, so -1 becomes FF and 10
            // becomes 0A. The 32-byte digest always yields 64 characters.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * 参数签名：非空参数（除sign）按名称排序拼接，末尾加 &key=商户密钥，HMAC-SHA256
     */
    public static String generateSignature(Map<String, String> data, String key) throws Exception {
        // The key is both appended to the text as &key=… and used as the HMAC key. The sign entry
        // never enters the text.
        return HMACSHA256(StrUtils.genKVStr(data, new String[]{"sign"}) + "&key=" + key, key);
    }

    public static String mapToXml(Map<String, String> data) {
        StringBuilder xml = new StringBuilder("<xml>");
        // Each value goes inside a CDATA section, and element order follows the map's iteration
        // order.
        data.forEach((k, v) -> xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
        return xml.append("</xml>").toString();
    }

    public static Map<String, String> xmlToMap(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A document that carries a DOCTYPE declaration is rejected with a parse exception.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only element children of the root are kept, and text between them is skipped. A
            // repeated tag name keeps its last value.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                data.put(node.getNodeName(), node.getTextContent());
            }
        }
        return data;
    }
}
