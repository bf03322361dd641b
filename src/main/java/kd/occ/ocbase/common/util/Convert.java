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
}
