/*
 * Extends the base payment request with the code read from the payer and a typed list of goods
 * lines.
 */
package kd.occ.ocbase.common.pay.finpay;

import java.util.List;

/**
 * 条码支付业务请求内容
 */
public class BarCodePayBizReq extends BizReq {
    private String authorizeCode;
    private List<BarCodePayGoodsDetail> goodsDetails;

    public String getAuthorizeCode() {
        return authorizeCode;
    }

    public void setAuthorizeCode(String authorizeCode) {
        this.authorizeCode = authorizeCode;
    }

    public List<BarCodePayGoodsDetail> getGoodsDetails() {
        return goodsDetails;
    }

    public void setGoodsDetails(List<BarCodePayGoodsDetail> goodsDetails) {
        // The caller's list is stored by reference, not copied, so later changes to it show up
        // here.
        this.goodsDetails = goodsDetails;
    }
}
