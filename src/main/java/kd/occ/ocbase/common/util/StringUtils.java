/*
 * Null and blank checks for text and objects, plus a separator join; isEmpty(Object), isNull and
 * isNotNull all reduce to the trimmed-text test.
 */
package kd.occ.ocbase.common.util;

/**
 * 字符串工具类
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        // Whitespace-only text such as "  " counts as empty.
        return s == null || s.trim().isEmpty();
    }

    /**
     * 对象为null或其字符串为空
     */
    public static boolean isEmpty(Object s) {
        return isNull(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 对象为null或其字符串为空
     */
    public static boolean isNull(Object s) {
        return s == null || isEmpty(s.toString());
    }

    public static boolean isNotNull(String s) {
        return !isNull(s);
    }

    /**
     * 以分隔符连接各值
     */
    public static String join(String separator, Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // The separator goes before every value but the first, and a null value is appended as
            // "null".
            sb.append(i == 0 ? "" : separator).append(values[i]);
        }
        return sb.toString();
    }
}
