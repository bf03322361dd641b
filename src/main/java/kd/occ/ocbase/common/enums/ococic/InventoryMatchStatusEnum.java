/*
 * Stock match outcome codes "1" to "4": enough stock, short stock, no matching distribution rule,
 * or no stock matched with the default org warehouse used instead.
 */
package kd.occ.ocbase.common.enums.ococic;

/**
 * 库存匹配状态
 */
public enum InventoryMatchStatusEnum {
    /**
     * 库存充足
     */
    ENOUGH("1"),
    /**
     * 库存不足
     */
    NO_ENOUGH("2"),
    /**
     * 未匹配到分仓规则
     */
    NO_DISTRIBUTIONRULE("3"),
    /**
     * 未匹配库存（使用默认组织仓库）
     */
    NO_MATCHINV("4");

    private final String value;

    InventoryMatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Decodes a stored status, e.g. "3" to NO_DISTRIBUTIONRULE; null or unknown codes give null.
     */
    public static InventoryMatchStatusEnum getInventoryMatchStatusEnum(String value) {
        for (InventoryMatchStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
