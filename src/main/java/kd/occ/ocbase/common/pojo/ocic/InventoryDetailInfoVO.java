/*
 * Mutable bean for one supply point in a stock match. The ids and sortSeq default to 0, and the
 * three quantities default to BigDecimal.ZERO, so an unfilled entry reports zero supply.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;

/**
 * 库存匹配的一个供货点（库存组织+仓库）及其可用数量
 */
public class InventoryDetailInfoVO {

    /** 配送方式 */
    private long distributionModeId;
    private long stockOrgId;
    private long warehouseId;
    /** 优先级顺序 */
    private int sortSeq;
    /** 单据其他明细在此供货点的需求基本数量 */
    private BigDecimal itemSumBaseQty = BigDecimal.ZERO;
    /** 此供货点可供的基本数量 */
    private BigDecimal availableBaseQty = BigDecimal.ZERO;
    /** 可供数量（订单单位） */
    private BigDecimal availableQty = BigDecimal.ZERO;

    public long getDistributionModeId() {
        return distributionModeId;
    }

    public void setDistributionModeId(long distributionModeId) {
        this.distributionModeId = distributionModeId;
    }

    public long getStockOrgId() {
        return stockOrgId;
    }

    public void setStockOrgId(long stockOrgId) {
        this.stockOrgId = stockOrgId;
    }

    public long getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(long warehouseId) {
        this.warehouseId = warehouseId;
    }

    public int getSortSeq() {
        return sortSeq;
    }

    /**
     * Defaults to 0 when not set, and this class does not sort by it.
     */
    public void setSortSeq(int sortSeq) {
        this.sortSeq = sortSeq;
    }

    /**
     * itemSumBaseQty and availableBaseQty are both in base units, so they can be compared
     * directly, while availableQty is in the order unit.
     */
    public BigDecimal getItemSumBaseQty() {
        return itemSumBaseQty;
    }

    public void setItemSumBaseQty(BigDecimal itemSumBaseQty) {
        this.itemSumBaseQty = itemSumBaseQty;
    }

    public BigDecimal getAvailableBaseQty() {
        return availableBaseQty;
    }

    /**
     * Passing null replaces the zero default.
     */
    public void setAvailableBaseQty(BigDecimal availableBaseQty) {
        this.availableBaseQty = availableBaseQty;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty = availableQty;
    }
}
