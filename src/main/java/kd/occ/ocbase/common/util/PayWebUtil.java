/*
 * Posts a text body to an HTTP endpoint and reads the whole response back as UTF-8 text. The JSON
 * entry point serializes a JSONObject, posts it as application/json and parses the reply. Each
 * call opens its own connection and disconnects it in finally.
 */
package kd.occ.ocbase.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 支付平台 HTTP 交互工具
 */
public class PayWebUtil {
    /**
     * Used for both the connect and read timeouts, in milliseconds (30 seconds).
     */
    private static final int TIMEOUT = 30000;

    private PayWebUtil() {
    }

    /**
     * 以 JSON 报文 POST 到支付平台，返回平台的 JSON 响应；无响应内容时为 null
     */
    public static JSONObject httpClientPost(String url, JSONObject body) throws Exception {
        String response = post(url, body.toJSONString(), "application/json");
        // An empty response body gives null rather than a parse error.
        return StringUtils.isEmpty(response) ? null : JSONObject.parseObject(response);
    }

    /**
     * POST 报文，返回响应内容
     */
    public static String post(String url, String body, String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Output must be enabled before getOutputStream is called, or the body cannot be
            // written.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType + ";charset=UTF-8");
            // The request body is fully written and its stream closed before the response is
            // requested.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for error statuses, so a failed call surfaces as
            // an exception rather than a body.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // Reads in 4 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
