/*
 * Describes one sale order as input to a rebate account check. It holds the settlement dimensions
 * (settlement org, customer, balance channel, currency) and the sale side (org, channel, sale
 * channel). It also holds pay type, bill type and number, and the amount not yet received. It is a
 * plain mutable bean with no logic: ids are primitive longs, so an unset id reads as 0 rather than
 * null, while payType, orderBillNo and unRecAmount start null.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * 订单返利账户校验数据：一张订单的结算维度与未收金额
 */
public class SaleOrderRebateAccount {

    /**
     * Change bill flag; it defaults to false when never set.
     */
    private boolean changeBill;
    private long settleOrgId;
    private long customerId;
    private long balanceChannelId;
    private long settCurrencyId;
    private long saleChannelId;
    /**
     * Holds a pay type code string; PayTypeEnum.getFlagStr() gives "1" for credit sales and "2"
     * for cash on delivery.
     */
    private String payType;
    /**
     * Amount not yet received for this order; it is null until set, so callers should not assume
     * zero.
     */
    private BigDecimal unRecAmount;
    private long billTypeId;
    private String orderBillNo;
    private long orderId;
    private long saleOrgId;
    private long channelId;

    public boolean isChangeBill() {
        return changeBill;
    }

    public void setChangeBill(boolean changeBill) {
        this.changeBill = changeBill;
    }

    public long getSettleOrgId() {
        return settleOrgId;
    }

    public void setSettleOrgId(long settleOrgId) {
        this.settleOrgId = settleOrgId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getBalanceChannelId() {
        return balanceChannelId;
    }

    public void setBalanceChannelId(long balanceChannelId) {
        this.balanceChannelId = balanceChannelId;
    }

    public long getSettCurrencyId() {
        return settCurrencyId;
    }

    public void setSettCurrencyId(long settCurrencyId) {
        this.settCurrencyId = settCurrencyId;
    }

    public long getSaleChannelId() {
        return saleChannelId;
    }

    public void setSaleChannelId(long saleChannelId) {
        this.saleChannelId = saleChannelId;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public BigDecimal getUnRecAmount() {
        return unRecAmount;
    }

    public void setUnRecAmount(BigDecimal unRecAmount) {
        this.unRecAmount = unRecAmount;
    }

    public long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public String getOrderBillNo() {
        return orderBillNo;
    }

    public void setOrderBillNo(String orderBillNo) {
        this.orderBillNo = orderBillNo;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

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
}
