/*
 * Parses JSON text into a given type with fastjson, returning null for empty text.
 */
package kd.occ.ocbase.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON工具类
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * 将JSON文本读为指定类型，空文本返回null
     */
    public static <T> T readValue(String json, Class<T> type) {
        return StringUtils.isEmpty(json) ? null : JSON.parseObject(json, type);
    }
}
