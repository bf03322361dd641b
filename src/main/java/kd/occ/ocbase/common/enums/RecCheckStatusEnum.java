/*
 * Plain enum without codes, so its name and ordinal are the only values it carries.
 */
package kd.occ.ocbase.common.enums;

/**
 * 返利账户校验状态：可用余额足够、不足、不校验
 */
public enum RecCheckStatusEnum {
    PAYMENT, UNPAYMENT, NOPROCESS
}
