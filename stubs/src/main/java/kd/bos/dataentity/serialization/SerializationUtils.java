// Stand-in for the platform's JSON serialisation (kd.bos.dataentity.serialization.SerializationUtils), with fastjson.
// A data object is written as its field values by name; integers read back into a map are longs, as the platform's ids are.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj instanceof DynamicObject ? values((DynamicObject) obj) : obj);
    }

    /** Objects without setters (QFilter) are read into their fields. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        T result = JSON.parseObject(json, clazz, Feature.SupportNonPublicField);
        if (result instanceof Map) {
            ((Map<Object, Object>) result).replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return result;
    }

    /** The object's simple field values, a base-data field as its id. */
    private static Map<String, Object> values(DynamicObject obj) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(p.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                values.put(p.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return values;
    }
}
