package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用工具类
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 判断对象是否为空：null、空白字符串、空数组、空集合或空Map
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * 判断数据包是否存在该属性
     */
    public static boolean checkPropertyIsExist(DynamicObject obj, String propertyName) {
        return obj != null && obj.getDataEntityType().getProperties().containsKey(propertyName);
    }

    /**
     * SQL的IN参数占位：(?,?,...)，共n个
     */
    public static String getSqlInStr(int n) {
        return "(" + String.join(",", Collections.nCopies(n, "?")) + ")";
    }

    /**
     * 执行操作的默认选项
     */
    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }
}
