/*
 * Lists the business result codes. Each constant's code string is the same as its name.
 */
package kd.occ.ocbase.common.pay.finpay.util;

/**
 * 金融支付接口业务返回码（bizCode）
 */
public enum ResponseEnum {
    FAIL("FAIL"),
    TRADE_SUCCESS("TRADE_SUCCESS"),
    TRADE_FAIL("TRADE_FAIL"),
    TRADE_NETWORK_ERROR("TRADE_NETWORK_ERROR"),
    TRADE_EXCEPTIONAL("TRADE_EXCEPTIONAL");

    private final String code;

    ResponseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
