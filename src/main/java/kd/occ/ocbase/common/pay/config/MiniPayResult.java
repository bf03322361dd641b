/*
 * Extends PayResult with the signed parameters a mini program needs to start payment, so it also
 * carries the trade status, error text and raw response.
 */
package kd.occ.ocbase.common.pay.config;

/**
 * 小程序支付结果：统一下单结果及小程序调起支付所需参数
 */
public class MiniPayResult extends PayResult {
    private String nonceStr;
    private String packages;
    /**
     * Signature over the call parameters, stored as given; nothing here creates or checks it.
     */
    private String paySign;
    private String timeStamp;
    private String signType;

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getPackages() {
        return packages;
    }

    public void setPackages(String packages) {
        this.packages = packages;
    }

    public String getPaySign() {
        return paySign;
    }

    public void setPaySign(String paySign) {
        this.paySign = paySign;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }
}
