package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 常用数值常量
 */
public class BigDecimalConstants {

    /** 100：百分比换算 */
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

    private BigDecimalConstants() {
    }
}
