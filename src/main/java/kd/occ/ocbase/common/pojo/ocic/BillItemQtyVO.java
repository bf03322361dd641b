/*
 * Immutable record of the base quantity that other lines of the same bill need from one stock org
 * and warehouse. It is set only by the constructor.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;

/**
 * 单据上同一商品其他明细在某库存组织仓库的需求基本数量
 */
public class BillItemQtyVO {

    private long stockOrgId;
    private long warehouseId;
    private BigDecimal itemBaseQty;

    public BillItemQtyVO(long stockOrgId, long warehouseId, BigDecimal itemBaseQty) {
        this.stockOrgId = stockOrgId;
        this.warehouseId = warehouseId;
        // Stored as passed, so a null stays null.
        this.itemBaseQty = itemBaseQty;
    }

    public long getStockOrgId() {
        return stockOrgId;
    }

    public long getWarehouseId() {
        return warehouseId;
    }

    public BigDecimal getItemBaseQty() {
        return itemBaseQty;
    }
}
