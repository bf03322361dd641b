package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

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
        return obj == null || obj.getPkValue() == null ? 0L : Long.parseLong(obj.getPkValue().toString());
    }

    /**
     * 按主键设置基础资料字段（只设置id，不加载基础资料）
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String f7Key, long pk) {
        obj.set(f7Key + "_id", pk);
    }
}
