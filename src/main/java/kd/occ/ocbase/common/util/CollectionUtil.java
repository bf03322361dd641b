/*
 * Small collection helpers: an emptiness test that treats null as empty, and joining strings with
 * semicolons.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.List;

/**
 * 集合工具类
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 将各项连成一个显示文本，以分号分隔
     */
    public static String tranSet2String(List<String> values) {
        // E.g. [a, b] gives "a;b", and an empty list gives an empty string.
        return String.join(";", values);
    }
}
