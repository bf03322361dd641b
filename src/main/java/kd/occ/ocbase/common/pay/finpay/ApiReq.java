/*
 * Request envelope for the finance payment API. It holds the public parameters (version, merchant
 * number, timestamp, nonce, service name), the sign and encryption types, the business content and
 * the signature. It only holds strings: nothing here builds, encrypts or signs, so callers must
 * set bizContent and sign to match signType and encType.
 */
package kd.occ.ocbase.common.pay.finpay;

/**
 * 金融支付接口请求报文：公共参数、加密的业务内容及签名
 */
public class ApiReq {
    private String version;
    private String signType;
    private String merchantNo;
    /**
     * Timestamp kept as a string, so its format is left to the caller.
     */
    private String timestamp;
    private String nonceStr;
    private String encType;
    private String service;
    /**
     * Business payload as a string; encType names how it is encoded.
     */
    private String bizContent;
    private String sign;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getEncType() {
        return encType;
    }

    public void setEncType(String encType) {
        this.encType = encType;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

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
