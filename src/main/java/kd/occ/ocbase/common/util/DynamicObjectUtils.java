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
}
