/*
 * Result of an org-level stock query. It holds six key ids set by the constructor, unit ids set
 * afterwards, total quantities that start at zero, and a list of per-warehouse details.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织可用库存查询结果
 */
public class AvailableOrgStockResultVO {

    private long saleOrgId;
    /** 行政区划 */
    private long adminDivisionId;
    private long itemId;
    private long materialId;
    private long auxPtyId;
    /** 库存类型 */
    private long invtypeId;
    private long baseUnitId;
    private long unitId;
    /**
     * With zero defaults, a result that no one has filled in still reports 0 rather than null.
     */
    private BigDecimal availableBaseQty = BigDecimal.ZERO;
    private BigDecimal availableQty = BigDecimal.ZERO;
    /** 各库存组织仓库的可用库存 */
    private List<AvailableOrgStockDetailInfoVO> invDetailInfoList = new ArrayList<>();

    /**
     * baseUnitId and unitId stay 0 here, so set them with their setters after construction.
     */
    public AvailableOrgStockResultVO(long saleOrgId, long adminDivisionId, long itemId, long materialId, long auxPtyId, long invtypeId) {
        this.saleOrgId = saleOrgId;
        this.adminDivisionId = adminDivisionId;
        this.itemId = itemId;
        this.materialId = materialId;
        this.auxPtyId = auxPtyId;
        this.invtypeId = invtypeId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getAvailableBaseQty() {
        return availableBaseQty;
    }

    public void setAvailableBaseQty(BigDecimal availableBaseQty) {
        this.availableBaseQty = availableBaseQty;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty = availableQty;
    }

    /**
     * Returns the live list, which starts empty, so callers add details to it in place. No setter
     * replaces it.
     */
    public List<AvailableOrgStockDetailInfoVO> getInvDetailInfoList() {
        return invDetailInfoList;
    }
}
