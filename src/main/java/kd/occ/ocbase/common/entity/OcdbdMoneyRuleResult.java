/*
 * Holds the outcome of a fund-usage rule check as a mutable bean: whether the rule is on, the
 * remaining usable percentage and amount, whether accounts share one percentage, and the account
 * type it applies to.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * 资金使用规则结果：还可用资金比例
 */
public class OcdbdMoneyRuleResult {

    /** 规则是否启用 1/0 */
    private String enable;
    /** 还可用资金比例（百分比） */
    private BigDecimal amountRate;
    /** 还可用资金金额 */
    private BigDecimal amount;
    /** 各账户是否共用比例 */
    private boolean sharePercent;
    /**
     * Account type the result applies to; it reads as 0 until set, since the field is a primitive
     * long.
     */
    private long accountTypeId;

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public BigDecimal getAmountRate() {
        return amountRate;
    }

    public void setAmountRate(BigDecimal amountRate) {
        this.amountRate = amountRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isSharePercent() {
        return sharePercent;
    }

    public void setSharePercent(boolean sharePercent) {
        this.sharePercent = sharePercent;
    }

    public long getAccountTypeId() {
        return accountTypeId;
    }

    public void setAccountTypeId(long accountTypeId) {
        this.accountTypeId = accountTypeId;
    }
}
