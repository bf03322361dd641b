/*
 * Finds the DiscountModeEnum constant whose flag string equals the given flag by checking every
 * constant.
 */
package kd.occ.ocbase.common.status;

import kd.occ.ocbase.common.enums.DiscountModeEnum;

/**
 * 枚举转换
 */
public class EnumUtil {

    private EnumUtil() {
    }

    /**
     * 折扣类型标识转折扣方式，无对应时为null
     */
    public static DiscountModeEnum toDiscountMode(String flag) {
        for (DiscountModeEnum mode : DiscountModeEnum.values()) {
            // The first constant in declaration order whose flag matches wins.
            if (mode.getFlagStr().equals(flag)) {
                return mode;
            }
        }
        return null;
    }
}
