/*
 * Holds the inputs for one price fetch: organisation, pricing channel, currency, date, quantity,
 * item, unit and assist attribute. It also carries optional supply-relation, grouping and price
 * attributes. Callers fill it through setters. getParamUniKey joins every field into one string,
 * so identical requests share a key. Fields that have only a setter are read solely through that
 * key.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.Date;

import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 取价参数
 */
public class PriceFetchParam {

    private long saleorgId;
    /** 客户（定价渠道） */
    private long customerId;
    private long currencyId;
    private Date orderDate;
    private BigDecimal qty;
    private long itemId;
    private long unitId;
    /** 物料辅助属性 */
    private long materialAssistattrId;
    /**
     * Left null unless set; SaleOrderFetchTaxPriceBotp sets it, together with ownerId, only for
     * supply relation "B".
     */
    private ChannelSupplyRelation channelSupplyRelation;
    /** 所有者（供货的销售渠道） */
    private long ownerId;
    /** 分组号：合并取价时每张订单一组 */
    private int groupNo;
    /** 价格政策 */
    private long policyPriceId;
    /** 商品销售属性 */
    private long itemSaleAttr;
    /** 商品辅助属性 */
    private long itemAssistattrId;
    /** 库存属性 */
    private long storeTypeId;
    /** 经营方式 */
    private long businessType;
    /** 价格类型 */
    private long priceTypeId;

    public long getSaleorgId() {
        return saleorgId;
    }

    public void setSaleorgId(long saleorgId) {
        this.saleorgId = saleorgId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getMaterialAssistattrId() {
        return materialAssistattrId;
    }

    public void setMaterialAssistattrId(long materialAssistattrId) {
        this.materialAssistattrId = materialAssistattrId;
    }

    public ChannelSupplyRelation getChannelSupplyRelation() {
        return channelSupplyRelation;
    }

    public void setChannelSupplyRelation(ChannelSupplyRelation channelSupplyRelation) {
        this.channelSupplyRelation = channelSupplyRelation;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setGroupNo(int groupNo) {
        this.groupNo = groupNo;
    }

    public void setPolicyPriceId(long policyPriceId) {
        this.policyPriceId = policyPriceId;
    }

    public void setItemSaleAttr(long itemSaleAttr) {
        this.itemSaleAttr = itemSaleAttr;
    }

    public void setItemAssistattrId(long itemAssistattrId) {
        this.itemAssistattrId = itemAssistattrId;
    }

    public void setStoreTypeId(long storeTypeId) {
        this.storeTypeId = storeTypeId;
    }

    public void setBusinessType(long businessType) {
        this.businessType = businessType;
    }

    public void setPriceTypeId(long priceTypeId) {
        this.priceTypeId = priceTypeId;
    }

    /**
     * 取价参数的唯一标识：参数相同则标识相同
     */
    public String getParamUniKey() {
        // Fields are joined with "_" in a fixed order, groupNo first. A null orderDate contributes
        // an empty part instead of failing on getTime. Otherwise the date adds its epoch
        // milliseconds, so two times on the same day give different keys.
        return StringUtils.join("_", groupNo, saleorgId, customerId, currencyId, orderDate == null ? "" : orderDate.getTime(), qty,
                itemId, unitId, materialAssistattrId, channelSupplyRelation, ownerId, policyPriceId, itemSaleAttr, itemAssistattrId,
                storeTypeId, businessType, priceTypeId);
    }
}
