/*
 * Trade type codes, distribution "A" and consignment "B"; parse and toString convert between code
 * and constant in both directions.
 */
package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * 交易类型（退货单单据类型参数，对应销售订单的购销模式）
 */
public enum TradeType {
    /**
     * 经销
     */
    DISTRIBUTION("A"),
    /**
     * 代销
     */
    CONSIGNMENT("B");

    private final String value;

    TradeType(String value) {
        this.value = value;
    }

    /**
     * Gives null when no constant has the code, including for null input.
     */
    public static TradeType parse(String value) {
        for (TradeType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
