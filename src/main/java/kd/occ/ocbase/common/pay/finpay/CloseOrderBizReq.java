/*
 * Adds a free-text remark and an integer close reason to the base request for closing an order.
 */
package kd.occ.ocbase.common.pay.finpay;

/**
 * 关单业务请求内容
 */
public class CloseOrderBizReq extends BizReq {
    private String remark;
    /**
     * Boxed, so it is null until set rather than 0.
     */
    private Integer closeReason;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getCloseReason() {
        return closeReason;
    }

    public void setCloseReason(Integer closeReason) {
        this.closeReason = closeReason;
    }
}
