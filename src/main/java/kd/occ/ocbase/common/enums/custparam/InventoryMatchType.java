/*
 * Stock control mode parameter: "1" makes a failed reservation an error, and "2" makes it only a
 * warning.
 */
package kd.occ.ocbase.common.enums.custparam;

/**
 * 实体库存管控方式（客户参数）
 */
public enum InventoryMatchType {
    /**
     * 强管控：预留失败时报错
     */
    ERROR("1"),
    /**
     * 弱管控：预留失败时只提示
     */
    WARNING("2");

    private final String value;

    InventoryMatchType(String value) {
        this.value = value;
    }

    /**
     * Returns null for null or unknown codes, so callers must handle that case.
     */
    public static InventoryMatchType parse(String value) {
        for (InventoryMatchType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
