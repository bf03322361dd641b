/*
 * Holds the two parts of a payment platform reply as plain strings. No parsing, decryption or
 * signature check is done here.
 */
package kd.occ.ocbase.common.pay.finpay;

/**
 * 金融支付接口响应报文：加密的业务内容及平台签名
 */
public class ApiResp {
    private String bizContent;
    private String sign;

    public String getBizContent() {
        return bizContent;
    }

    public void setBizContent(String bizContent) {
        this.bizContent = bizContent;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
