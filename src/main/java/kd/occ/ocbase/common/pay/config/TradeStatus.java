/*
 * Used by PayResult and RefundResult to report the outcome of a call.
 */
package kd.occ.ocbase.common.pay.config;

/**
 * 交易状态
 */
public enum TradeStatus {
    SUCCESS, FAILED, UNKNOWN
}
