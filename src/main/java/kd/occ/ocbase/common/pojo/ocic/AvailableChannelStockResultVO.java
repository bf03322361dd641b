/*
 * Result of a channel stock query. The key ids and any stock dimensions are fixed at construction,
 * and only the two quantities can change later.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 渠道可用库存查询结果
 */
public class AvailableChannelStockResultVO {

    private long channelId;
    private long itemId;
    private long materialId;
    private long auxPtyId;
    private long baseUnitId;
    private long unitId;
    /** 渠道仓库 */
    private long stockId;
    /** 仓位 */
    private long stockAddrId;
    private long stockStatusId;
    private long stockTypeId;
    private String ownerType;
    private long ownerId;
    private String keeperType;
    private long keeperId;
    private Date productDate;
    private Date expireDate;
    private String lotNum;
    private long projectId;
    /**
     * Both quantities start at zero, so a result that no one has filled in reports 0 rather than
     * null.
     */
    private BigDecimal availableBaseQty = BigDecimal.ZERO;
    private BigDecimal availableQty = BigDecimal.ZERO;

    /**
     * Sets only the six key ids, so the stock dimension fields keep 0 or null.
     */
    public AvailableChannelStockResultVO(long channelId, long itemId, long materialId, long auxPtyId, long baseUnitId, long unitId) {
        this.channelId = channelId;
        this.itemId = itemId;
        this.materialId = materialId;
        this.auxPtyId = auxPtyId;
        this.baseUnitId = baseUnitId;
        this.unitId = unitId;
    }

    public AvailableChannelStockResultVO(long channelId, long itemId, long materialId, long auxPtyId, long baseUnitId, long unitId,
            long stockId, long stockAddrId, long stockStatusId, long stockTypeId, String ownerType, long ownerId,
            String keeperType, long keeperId, Date productDate, Date expireDate, String lotNum, long projectId) {
        // Delegates to the short constructor so the key ids are set in one place, then fills the
        // twelve dimension fields.
        this(channelId, itemId, materialId, auxPtyId, baseUnitId, unitId);
        this.stockId = stockId;
        this.stockAddrId = stockAddrId;
        this.stockStatusId = stockStatusId;
        this.stockTypeId = stockTypeId;
        this.ownerType = ownerType;
        this.ownerId = ownerId;
        this.keeperType = keeperType;
        this.keeperId = keeperId;
        // The Date arguments are stored as given, not copied.
        this.productDate = productDate;
        this.expireDate = expireDate;
        this.lotNum = lotNum;
        this.projectId = projectId;
    }

    public long getChannelId() {
        return channelId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getAuxPtyId() {
        return auxPtyId;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public long getUnitId() {
        return unitId;
    }

    public BigDecimal getAvailableBaseQty() {
        return availableBaseQty;
    }

    /**
     * A null passed here replaces the zero default, and readers then get null.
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
