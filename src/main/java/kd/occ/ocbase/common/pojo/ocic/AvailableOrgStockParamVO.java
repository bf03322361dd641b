/*
 * Mutable parameter bean for an org-level stock query. It is keyed by saleOrgId, adminDivisionId,
 * itemId, materialId, auxPtyId and invtypeId, and also carries two unit ids and a caller key.
 */
package kd.occ.ocbase.common.pojo.ocic;

/**
 * 组织可用库存查询参数
 */
public class AvailableOrgStockParamVO {

    /**
     * These six ids, in this order, are the six values that the constructor of
     * AvailableOrgStockResultVO takes. Each reads 0 if unset.
     */
    private long saleOrgId;
    /** 行政区划 */
    private long adminDivisionId;
    private long itemId;
    private long materialId;
    private long auxPtyId;
    /** 库存类型 */
    private long invtypeId;
    /**
     * The unit ids are not part of that constructor, so the result receives them later through its
     * own setters.
     */
    private long baseUnitId;
    private long unitId;
    /** 调用方唯一标识 */
    private String customerKey;

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public void setSaleOrgId(long saleOrgId) {
        this.saleOrgId = saleOrgId;
    }

    public long getAdminDivisionId() {
        return adminDivisionId;
    }

    public void setAdminDivisionId(long adminDivisionId) {
        this.adminDivisionId = adminDivisionId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getAuxPtyId() {
        return auxPtyId;
    }

    public void setAuxPtyId(long auxPtyId) {
        this.auxPtyId = auxPtyId;
    }

    public long getInvtypeId() {
        return invtypeId;
    }

    public void setInvtypeId(long invtypeId) {
        this.invtypeId = invtypeId;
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

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }
}
