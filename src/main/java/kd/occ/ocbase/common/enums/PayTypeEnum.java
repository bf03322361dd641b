/*
 * Payment collection codes: getFlagStr returns "1" for credit sales and "2" for cash on delivery.
 */
package kd.occ.ocbase.common.enums;

/**
 * 回款方式（字段 paytype）
 */
public enum PayTypeEnum {
    /**
     * 赊销
     */
    CHARGE_SALES("1"),
    /**
     * 现款现货
     */
    ONLY_CASH("2");

    private final String value;

    PayTypeEnum(String value) {
        this.value = value;
    }

    public String getFlagStr() {
        return value;
    }
}
