/*
 * Base request body that the barcode, close, refund and query requests extend with their own
 * fields. Every field is set through a plain setter with no checks.
 */
package kd.occ.ocbase.common.pay.finpay;

import java.math.BigDecimal;

/**
 * 金融支付业务请求内容（预支付），各接口的业务请求以此为基础
 */
public class BizReq {
    private String bizNo;
    /**
     * Kept as BigDecimal so a value such as 0.10 stays exact. It starts null and is not rounded or
     * scaled here.
     */
    private BigDecimal amount;
    private String orgCode;
    /**
     * orderSrc, appIdType and expireTimeout are boxed Integers, so an unset one stays null rather
     * than reading as 0.
     */
    private Integer orderSrc;
    private String ip;
    private String notifyUrl;
    private String openid;
    private Integer appIdType;
    private String productDesc;
    /**
     * No time unit is fixed in this class, and the value stays null until a caller sets it.
     */
    private Integer expireTimeout;

    public String getBizNo() {
        return bizNo;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Integer getOrderSrc() {
        return orderSrc;
    }

    public void setOrderSrc(Integer orderSrc) {
        this.orderSrc = orderSrc;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public Integer getAppIdType() {
        return appIdType;
    }

    public void setAppIdType(Integer appIdType) {
        this.appIdType = appIdType;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public Integer getExpireTimeout() {
        return expireTimeout;
    }

    public void setExpireTimeout(Integer expireTimeout) {
        this.expireTimeout = expireTimeout;
    }
}
