/*
 * Adds a transaction type string to the base request for a trade query.
 */
package kd.occ.ocbase.common.pay.finpay;

/**
 * 交易查询业务请求内容
 */
public class TradeQueryBizReq extends BizReq {
    private String transType;

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }
}
