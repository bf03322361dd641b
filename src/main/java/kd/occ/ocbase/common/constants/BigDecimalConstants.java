/*
 * Holds shared BigDecimal constants. ONEHUNDRED is the divisor that turns percentage rates into
 * amounts in the price-fetch and money-rule calculations.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 数值常量
 */
public class BigDecimalConstants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONEHUNDRED = new BigDecimal("100");
    /**
     * 系统预制金额最大值
     */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999");

    private BigDecimalConstants() {
    }
}
