/*
 * Mutable result of matching an order line, or a group of lines, against stock. It echoes the
 * line's keys and demand, holds the supply points found, and records two match statuses and a
 * total available base quantity. The statuses default to NO_MATCHINV, the total to zero and
 * selectInv to false, so an untouched result reads as unmatched with no stock.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;

/**
 * 订单明细（分组）的库存匹配结果
 */
public class InventoryMatchResultVO {

    private long saleOrgId;
    /**
     * Named channelId here, while the parameter bean has saleChannelId and distributionChannelId.
     * It is set on its own, not derived from either.
     */
    private long channelId;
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
    private Date billDateTime;
    private long distributionModeId;
    /** 供货点，按优先级排序 */
    private List<InventoryDetailInfoVO> invDetailInfoList = new ArrayList<>();
    /** 调拨库存匹配状态，未匹配时为未匹配库存 */
    private InventoryMatchStatusEnum queryAllotStatus = InventoryMatchStatusEnum.NO_MATCHINV;
    /** 实体库存匹配状态，未匹配时为未匹配库存 */
    private InventoryMatchStatusEnum entityInvStatus = InventoryMatchStatusEnum.NO_MATCHINV;
    /** 各供货点可用基本数量合计 */
    private BigDecimal sumAvbBaseQty = BigDecimal.ZERO;
    /** 选品：报告各供货点的全部可用库存 */
    private boolean selectInv;

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public void setSaleOrgId(long saleOrgId) {
        this.saleOrgId = saleOrgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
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
     * Starts at zero like unitQty. Both are set separately, with no conversion in this class.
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

    public void setDistributionModeId(long distributionModeId) {
        this.distributionModeId = distributionModeId;
    }

    /**
     * Returns the live list, which starts empty, so callers can add supply points in place.
     */
    public List<InventoryDetailInfoVO> getInvDetailInfoList() {
        return invDetailInfoList;
    }

    /**
     * Can swap in another list, including null, which the getter then returns as is.
     */
    public void setInvDetailInfoList(List<InventoryDetailInfoVO> invDetailInfoList) {
        this.invDetailInfoList = invDetailInfoList;
    }

    /**
     * queryAllotStatus and entityInvStatus are independent, so one can report a match while the
     * other still holds NO_MATCHINV.
     */
    public InventoryMatchStatusEnum getQueryAllotStatus() {
        return queryAllotStatus;
    }

    public void setQueryAllotStatus(InventoryMatchStatusEnum queryAllotStatus) {
        this.queryAllotStatus = queryAllotStatus;
    }

    public InventoryMatchStatusEnum getEntityInvStatus() {
        return entityInvStatus;
    }

    public void setEntityInvStatus(InventoryMatchStatusEnum entityInvStatus) {
        this.entityInvStatus = entityInvStatus;
    }

    /**
     * The total is not recomputed from invDetailInfoList. It changes only through its setter, so
     * adding details does not update it.
     */
    public BigDecimal getSumAvbBaseQty() {
        return sumAvbBaseQty;
    }

    public void setSumAvbBaseQty(BigDecimal sumAvbBaseQty) {
        this.sumAvbBaseQty = sumAvbBaseQty;
    }

    /**
     * Reads false until setSelectInv is called.
     */
    public boolean isSelectInv() {
        return selectInv;
    }

    public void setSelectInv(boolean selectInv) {
        this.selectInv = selectInv;
    }
}
