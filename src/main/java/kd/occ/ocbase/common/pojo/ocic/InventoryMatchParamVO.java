/*
 * Mutable parameter bean for matching one order line against stock. It carries the line's keys and
 * demand in both units, the channel and distribution settings, the demand of other lines on the
 * same bill, and any supply points already set. Both lists start empty, so an unfilled parameter
 * has no other demand and no preset supply points.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 订单明细的库存匹配参数
 */
public class InventoryMatchParamVO {

    /**
     * Like every id here, this reads 0 when not set.
     */
    private long saleOrgId;
    /** 下单渠道 */
    private long saleChannelId;
    /** 行政区划 */
    private long adminDivisionId;
    private long itemId;
    private long materialId;
    private long auxPtyId;
    private long baseUnitId;
    /** 需求基本数量 */
    private BigDecimal baseUnitQty = BigDecimal.ZERO;
    private long unitId;
    /** 需求数量（订单单位） */
    private BigDecimal unitQty = BigDecimal.ZERO;
    /** 库存类型 */
    private long invtypeId;
    /** 调用方唯一标识 */
    private String customerKey;
    /**
     * Stored as the caller's Date object, not a copy.
     */
    private Date billDateTime;
    /** 配送渠道 */
    private long distributionChannelId;
    private long distributionModeId;
    /** 单据其他明细同一商品的需求 */
    private List<BillItemQtyVO> billItemBaseQtyList = new ArrayList<>();
    /** 预设的供货点（校验库存时） */
    private List<InventoryDetailInfoVO> invDetailInfoList = new ArrayList<>();

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public void setSaleOrgId(long saleOrgId) {
        this.saleOrgId = saleOrgId;
    }

    public long getSaleChannelId() {
        return saleChannelId;
    }

    public void setSaleChannelId(long saleChannelId) {
        this.saleChannelId = saleChannelId;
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

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    /**
     * baseUnitQty and unitQty both start at zero and are set independently. Nothing here converts
     * one into the other, so a caller sets both.
     */
    public BigDecimal getBaseUnitQty() {
        return baseUnitQty;
    }

    public void setBaseUnitQty(BigDecimal baseUnitQty) {
        this.baseUnitQty = baseUnitQty;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getUnitQty() {
        return unitQty;
    }

    public void setUnitQty(BigDecimal unitQty) {
        this.unitQty = unitQty;
    }

    public long getInvtypeId() {
        return invtypeId;
    }

    public void setInvtypeId(long invtypeId) {
        this.invtypeId = invtypeId;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public Date getBillDateTime() {
        return billDateTime;
    }

    public void setBillDateTime(Date billDateTime) {
        this.billDateTime = billDateTime;
    }

    /**
     * Kept apart from saleChannelId, so the ordering channel and the distribution channel are two
     * separate values.
     */
    public long getDistributionChannelId() {
        return distributionChannelId;
    }

    public void setDistributionChannelId(long distributionChannelId) {
        this.distributionChannelId = distributionChannelId;
    }

    public long getDistributionModeId() {
        return distributionModeId;
    }

    /**
     * Only a getter exists, and it returns the live list, so other lines' demand is added to it in
     * place.
     */
    public List<BillItemQtyVO> getBillItemBaseQtyList() {
        return billItemBaseQtyList;
    }

    public List<InventoryDetailInfoVO> getInvDetailInfoList() {
        return invDetailInfoList;
    }

    /**
     * Unlike billItemBaseQtyList, this list can be swapped. Passing null makes the getter return
     * null instead of an empty list.
     */
    public void setInvDetailInfoList(List<InventoryDetailInfoVO> invDetailInfoList) {
        this.invDetailInfoList = invDetailInfoList;
    }
}
