/*
 * Mutable parameter bean for a channel stock query. The channel, item, material and unit ids form
 * the key, and the stock, owner, keeper, date, lot and project fields add stock dimensions. Ids
 * are primitive longs that read 0 when not set, while strings and dates read null.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.util.Date;

/**
 * 渠道可用库存查询参数
 */
public class AvailableChannelStockParamVO {

    /**
     * The six ids from channelId to unitId are, in the same order, the six values taken by the
     * short constructor of AvailableChannelStockResultVO.
     */
    private long channelId;
    private long itemId;
    private long materialId;
    private long auxPtyId;
    private long baseUnitId;
    private long unitId;
    /** 调用方唯一标识 */
    private String customerKey;
    /** 按库存维度查询时的调用方唯一标识 */
    private String customerNewKey;
    /** 渠道仓库 */
    private long stockId;
    /** 仓位 */
    private long stockAddrId;
    private long stockStatusId;
    private long stockTypeId;
    /**
     * ownerType goes with ownerId, as keeperType goes with keeperId. Each type is a free string
     * with no check here.
     */
    private String ownerType;
    private long ownerId;
    private String keeperType;
    private long keeperId;
    /**
     * The Date setters store the caller's object itself, so changing that Date later changes this
     * bean too.
     */
    private Date productDate;
    private Date expireDate;
    /**
     * Null until set, unlike the id fields, which default to 0.
     */
    private String lotNum;
    /**
     * Like every id here, this reads 0 when not set, which cannot be told apart from a real id of
     * 0.
     */
    private long projectId;

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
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

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    /**
     * customerKey and customerNewKey are held side by side, and this class does not choose between
     * them.
     */
    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public String getCustomerNewKey() {
        return customerNewKey;
    }

    public void setCustomerNewKey(String customerNewKey) {
        this.customerNewKey = customerNewKey;
    }

    public long getStockId() {
        return stockId;
    }

    public void setStockId(long stockId) {
        this.stockId = stockId;
    }

    public long getStockAddrId() {
        return stockAddrId;
    }

    public void setStockAddrId(long stockAddrId) {
        this.stockAddrId = stockAddrId;
    }

    public long getStockStatusId() {
        return stockStatusId;
    }

    public void setStockStatusId(long stockStatusId) {
        this.stockStatusId = stockStatusId;
    }

    public long getStockTypeId() {
        return stockTypeId;
    }

    public void setStockTypeId(long stockTypeId) {
        this.stockTypeId = stockTypeId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getKeeperType() {
        return keeperType;
    }

    public void setKeeperType(String keeperType) {
        this.keeperType = keeperType;
    }

    public long getKeeperId() {
        return keeperId;
    }

    public void setKeeperId(long keeperId) {
        this.keeperId = keeperId;
    }

    public Date getProductDate() {
        return productDate;
    }

    public void setProductDate(Date productDate) {
        this.productDate = productDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getLotNum() {
        return lotNum;
    }

    public void setLotNum(String lotNum) {
        this.lotNum = lotNum;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }
}
