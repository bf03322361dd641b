// Stand-in for the platform's JSON serialisation (kd.bos.dataentity.serialization.SerializationUtils), with fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** Objects without setters (QFilter) are read into their fields. */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz, Feature.SupportNonPublicField);
    }
}
