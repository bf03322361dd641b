/*
 * Converts loosely typed values, including data package fields, to BigDecimal, reading null as
 * zero, and picks the smaller of two amounts.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数值工具类
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * 转为数值，为空时取零
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other types go through toString, so Integer 5 becomes 5, while a non-numeric string
        // throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * 两数中的较小者
     */
    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        // On a tie the first argument is returned.
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * 数据包的数值字段，为空时取零
     */
    public static BigDecimal getNullToZero(DynamicObject obj, String key) {
        return toBigDecimal(obj.get(key));
    }
}
