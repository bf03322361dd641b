package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 按主键设置基础资料字段（只设置id，不加载基础资料）
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String f7Key, long pk) {
        obj.set(f7Key + "_id", pk);
    }

    /**
     * 基础资料字段的主键，数据包或字段为空时为0
     */
    public static long getPkValue(DynamicObject obj, String f7Key) {
        return obj == null ? 0L : obj.getLong(f7Key + "_id");
    }

    /**
     * 字段的字符串值，数据包为空时为null
     */
    public static String getString(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }
}
