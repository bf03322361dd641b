/*
 * Shared helpers for emptiness checks and property checks on data packages, and for running
 * platform operations. They build operate options carrying the strict validation switch and
 * flatten an OperationResult into one error string. Another helper builds SQL IN placeholder
 * lists.
 */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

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
        // Whitespace-only strings count as empty, unlike a plain isEmpty check.
        if (obj instanceof String) {
            return ((String) obj).trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Arrays of any component type are measured reflectively; any other non-null object, such
        // as a number, is not empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * 判断数据包是否存在该属性
     */
    public static boolean checkPropertyIsExist(DynamicObject obj, String propertyName) {
        // Checks the entity type's declared properties, so a defined field counts even when its
        // value is null.
        return obj != null && obj.getDataEntityType().getProperties().containsKey(propertyName);
    }

    /**
     * 默认操作参数：严格校验
     */
    public static OperateOption getOperateOption() {
        return getOperateOption(true);
    }

    /**
     * 操作参数
     *
     * @param strictValidation 是否严格校验（整批成功或失败）；false时允许部分成功
     */
    public static OperateOption getOperateOption(boolean strictValidation) {
        OperateOption option = OperateOption.create();
        // The flag is stored as the text "true" or "false" under the strictvalidation variable.
        option.setVariableValue("strictvalidation", String.valueOf(strictValidation));
        return option;
    }

    /**
     * 操作结果的错误明细
     */
    public static String getErrDetail(OperationResult result) {
        // A non-blank overall message comes first, then each error message followed by a
        // semicolon, e.g. message "Failed" with errors e1 and e2 gives "Failede1;e2;".
        StringBuilder sb = new StringBuilder(isNull(result.getMessage()) ? "" : result.getMessage());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            sb.append(error.getMessage()).append(';');
        }
        return sb.toString();
    }

    /**
     * SQL的IN参数占位：(?,?,...)，共n个
     */
    public static String getSqlInStr(int n) {
        // n = 3 gives "(?,?,?)" and n = 0 gives "()"; a negative n makes nCopies throw
        // IllegalArgumentException.
        return "(" + String.join(",", Collections.nCopies(n, "?")) + ")";
    }
}
