/*
 * Immutable record of one stock org and warehouse with its available base quantity. All three
 * values are set only by the constructor.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;

/**
 * 组织可用库存：一个库存组织仓库的可用基本数量
 */
public class AvailableOrgStockDetailInfoVO {

    private long stockOrgId;
    private long warehouseId;
    private BigDecimal availableBaseQty;

    public AvailableOrgStockDetailInfoVO(long stockOrgId, long warehouseId, BigDecimal availableBaseQty) {
        this.stockOrgId = stockOrgId;
        this.warehouseId = warehouseId;
        // Stored as passed, with no zero default, so it is null if the caller passes null.
        this.availableBaseQty = availableBaseQty;
    }

    public long getStockOrgId() {
        return stockOrgId;
    }

    public long getWarehouseId() {
        return warehouseId;
    }

    public BigDecimal getAvailableBaseQty() {
        return availableBaseQty;
    }
}
