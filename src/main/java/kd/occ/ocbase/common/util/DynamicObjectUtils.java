/*
 * Null-tolerant accessors for data packages: they read primary keys, base data references and
 * typed field values with defaults of zero, empty or null, and they write base data references by
 * id. Reference reads first use a loaded base data object and otherwise fall back to the companion
 * key_id property. The setter writes that same key_id property, so an id set through
 * setDynamicObjectLPkValue can be read back before the reference is loaded.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 数据包主键，为空时返回0
     */
    public static long getPkValue(DynamicObject obj) {
        // The key is parsed from its text form, so a non-numeric key throws NumberFormatException.
        return obj == null || obj.getPkValue() == null ? 0L : Long.parseLong(obj.getPkValue().toString());
    }

    /**
     * 基础资料字段的主键：取已加载的基础资料，未加载时取其id（查询结果行中字段值即为id），为空时返回0
     */
    public static long getPkValue(DynamicObject obj, String f7Key) {
        if (obj == null) {
            return 0L;
        }
        Object value = obj.get(f7Key);
        // A loaded reference yields its own primary key.
        if (value instanceof DynamicObject) {
            return getPkValue((DynamicObject) value);
        }
        // With no loaded object, the companion key_id property is read when it exists; otherwise
        // the field itself is read as a long, as in query result rows where it already holds the
        // id.
        return value == null && obj.containsProperty(f7Key + "_id") ? obj.getLong(f7Key + "_id") : obj.getLong(f7Key);
    }

    /**
     * 基础资料字段的主键，按其id读取（只设置了id时也可取到）
     */
    public static long getDynamicObjectLPkValue(DynamicObject obj, String f7Key) {
        // Prefers key_id when it exists, so an id written without loading the reference is still
        // seen.
        return obj != null && obj.containsProperty(f7Key + "_id") ? obj.getLong(f7Key + "_id") : getPkValue(obj, f7Key);
    }

    public static String getString(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }

    public static long getLong(DynamicObject obj, String key) {
        return obj == null ? 0L : obj.getLong(key);
    }

    public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
        return obj == null ? BigDecimal.ZERO : obj.getBigDecimal(key);
    }

    /**
     * 按主键设置基础资料字段（只设置id，不加载基础资料）
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String f7Key, long pk) {
        // Writes only the key_id property; obj must not be null.
        obj.set(f7Key + "_id", pk);
    }

    /**
     * 把源数据包基础资料字段的主键设置到目标数据包的基础资料字段
     */
    public static void copyDynamicObjectLPkValue(DynamicObject src, String srcKey, DynamicObject dest, String destKey) {
        // The source side tolerates a null package, but the destination must exist.
        setDynamicObjectLPkValue(dest, destKey, getDynamicObjectLPkValue(src, srcKey));
    }

    /**
     * 数据包主键的字符串（如业务对象的实体编码），为空时返回空串
     */
    public static String getStrPkValue(DynamicObject obj) {
        return obj == null || obj.getPkValue() == null ? "" : obj.getPkValue().toString();
    }

    /**
     * 基础资料字段主键的字符串：取已加载的基础资料，未加载时取其id，为空时返回空串
     */
    public static String getStrPkValue(DynamicObject obj, String f7Key) {
        if (obj == null) {
            return "";
        }
        Object value = obj.get(f7Key);
        if (value instanceof DynamicObject) {
            return getStrPkValue((DynamicObject) value);
        }
        value = value == null && obj.containsProperty(f7Key + "_id") ? obj.get(f7Key + "_id") : value;
        // A zero id counts as no reference, so 0 gives an empty string, just like a missing value.
        return value == null || "0".equals(value.toString()) ? "" : value.toString();
    }

    public static boolean getBoolean(DynamicObject obj, String key) {
        return obj != null && obj.getBoolean(key);
    }

    /**
     * 基础资料的主键值（原值），数据包为空时返回null
     */
    public static Object getPkId(DynamicObject obj, String idKey) {
        // Unlike getPkValue, the value is returned unconverted.
        return obj == null ? null : obj.get(idKey);
    }

    public static Date getDate(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDate(key);
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String entryKey) {
        // obj must not be null here, unlike the other getters.
        return obj.getDynamicObjectCollection(entryKey);
    }
}
