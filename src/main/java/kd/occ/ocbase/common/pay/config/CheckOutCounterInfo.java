/*
 * Input for a checkout: the store, the order subject and body text, the payer's open id and the
 * callback address for payment notices.
 */
package kd.occ.ocbase.common.pay.config;

/**
 * 收款界面数据
 */
public class CheckOutCounterInfo {
    /**
     * Store id as a primitive long, so it is 0 when never set.
     */
    private long storeId;
    private String subject;
    private String body;
    private String openId;
    /**
     * Callback address for payment notices; null until set.
     */
    private String notifyUrl;

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }
}
