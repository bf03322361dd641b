/*
 * Carries the per-order result of a rebate account check: which order, how the check is controlled
 * and when, the balance and amount figures, and the resulting status. Every field is set and read
 * through plain accessors, and nothing here computes or validates. Object fields start null, so
 * callers must fill each field they later read.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;

/**
 * 订单返利账户校验结果
 */
public class OrderRecCheckResult {

    private long orderId;
    /**
     * Strong block or warning only; this field starts null until set.
     */
    private ControlTypeEnum controlType;
    private ControlTimeEnum controlTime;
    /**
     * Shares the submit/audit type of controlTime but is held separately, so the two timings can
     * differ.
     */
    private ControlTimeEnum updateMoneyTime;
    private BigDecimal availableBalanceAmount;
    /**
     * Amount of the order not yet received; BigDecimal fields here start null, not zero.
     */
    private BigDecimal unRecAmount;
    private BigDecimal usedAmount;
    /**
     * PAYMENT, UNPAYMENT or NOPROCESS; see RecCheckStatusEnum for the meaning of each.
     */
    private RecCheckStatusEnum recCheckStatus;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public ControlTypeEnum getControlType() {
        return controlType;
    }

    public void setControlType(ControlTypeEnum controlType) {
        this.controlType = controlType;
    }

    public ControlTimeEnum getControlTime() {
        return controlTime;
    }

    public void setControlTime(ControlTimeEnum controlTime) {
        this.controlTime = controlTime;
    }

    public ControlTimeEnum getUpdateMoneyTime() {
        return updateMoneyTime;
    }

    public void setUpdateMoneyTime(ControlTimeEnum updateMoneyTime) {
        this.updateMoneyTime = updateMoneyTime;
    }

    public BigDecimal getAvailableBalanceAmount() {
        return availableBalanceAmount;
    }

    public void setAvailableBalanceAmount(BigDecimal availableBalanceAmount) {
        this.availableBalanceAmount = availableBalanceAmount;
    }

    public BigDecimal getUnRecAmount() {
        return unRecAmount;
    }

    public void setUnRecAmount(BigDecimal unRecAmount) {
        this.unRecAmount = unRecAmount;
    }

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }

    public RecCheckStatusEnum getRecCheckStatus() {
        return recCheckStatus;
    }

    public void setRecCheckStatus(RecCheckStatusEnum recCheckStatus) {
        this.recCheckStatus = recCheckStatus;
    }
}
