/*
 * Ties each preset payment mode name to its primary key, which getKey looks up by name.
 */
package kd.occ.ocbase.common.enums;

/**
 * 支付方式：预置支付方式（ocdbd_paymode）的主键与名称
 */
public enum PaymentModeEnum {
    WECHATPAYMENT(28L, "wechatpayment"),
    KINGDEEFINANCEPAY(29L, "kingdeefinancepay"),
    UMSSCAN(30L, "umsscan");

    private final long key;
    private final String name;

    PaymentModeEnum(long key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * 按名称取支付方式主键，未知名称为0
     */
    public static long getKey(String name) {
        // Linear scan by exact, case-sensitive name: "umsscan" gives 30, while a null or unknown
        // name falls through to 0.
        for (PaymentModeEnum mode : values()) {
            if (mode.name.equals(name)) {
                return mode.key;
            }
        }
        return 0L;
    }
}
