/*
 * Builds the sorted key=value string that signing code passes to a hash or signature.
 */
package kd.occ.ocbase.common.pay.finpay.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名字符串工具
 */
public class StrUtils {

    private StrUtils() {
    }

    /**
     * 待签名字符串：对象的非空属性按名称排序（TreeMap），除去排除的属性，拼成 k1=v1&k2=v2
     */
    public static String genKVStr(Object bean, String[] excludeKeys) {
        // The bean is first converted by fastjson and must come out as a JSONObject, so it must be
        // a map or a plain object. excludeKeys must not be null. TreeMap then orders the keys by
        // String order, with uppercase before lowercase.
        Map<String, Object> sorted = new TreeMap<>((JSONObject) JSON.toJSON(bean));
        sorted.keySet().removeAll(Arrays.asList(excludeKeys));
        StringBuilder kv = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            // For {b=2, a=1, c="", sign=x} with sign excluded, the result is a=1&b=2, because null
            // and empty values are dropped.
            if (entry.getValue() != null && !"".equals(entry.getValue().toString())) {
                kv.append(kv.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return kv.toString();
    }
}
