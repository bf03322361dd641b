/*
 * Converts loosely typed values to strings, longs and ints, reading null as an empty string or
 * zero.
 */
package kd.occ.ocbase.common.util;

/**
 * 类型转换工具类
 */
public class Convert {

    private Convert() {
    }

    /**
     * 字符串数组转Long数组
     */
    public static Long[] toLongArray(String[] values) {
        Long[] result = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each element is trimmed first, so " 12" parses, while a blank or non-numeric element
            // throws NumberFormatException.
            result[i] = Long.valueOf(values[i].trim());
        }
        return result;
    }

    /**
     * 转为字符串，null为空串
     */
    public static String toString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 转为int，null或空为0
     */
    public static int toInt(Object value) {
        // The narrowing cast keeps only the low 32 bits of the long.
        return (int) toLong(value);
    }

    /**
     * 转为long，null或空为0
     */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            // Numbers are truncated, e.g. 3.9 becomes 3; other values are parsed from their
            // trimmed text.
            return ((Number) value).longValue();
        }
        return StringUtils.isNull(value) ? 0L : Long.parseLong(value.toString().trim());
    }
}
