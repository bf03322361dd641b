/*
 * Input for the money-use rule lookup: the org, channel, date and account type to match, and the
 * order amount the rate is applied to. Its unique key, which leaves out the amount, is how
 * MoneyUseRuleHelper files each result.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 资金使用规则（还可用资金比例）查询参数
 */
public class OcdbdMoneyRuleParam {

    /** 结算组织 */
    private long settleOrgId;
    /** 下单渠道 */
    private long orderChannelId;
    private Date orderDate;
    /** 资金账户类型，0为不分账户类型 */
    private long accountTypeId;
    /** 订单应收金额 */
    private BigDecimal amount;

    /**
     * Short form with account type 0 and a zero amount: it matches only rules for all account
     * types and yields a computed amount of 0.00.
     */
    public OcdbdMoneyRuleParam(long settleOrgId, long orderChannelId, Date orderDate) {
        this(settleOrgId, orderChannelId, orderDate, 0L, BigDecimal.ZERO);
    }

    public OcdbdMoneyRuleParam(long settleOrgId, long orderChannelId, Date orderDate, long accountTypeId, BigDecimal amount) {
        this.settleOrgId = settleOrgId;
        this.orderChannelId = orderChannelId;
        this.orderDate = orderDate;
        this.accountTypeId = accountTypeId;
        this.amount = amount;
    }

    public long getSettleOrgId() {
        return settleOrgId;
    }

    public long getOrderChannelId() {
        return orderChannelId;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public long getAccountTypeId() {
        return accountTypeId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * 参数唯一标识：结算组织_下单渠道_订单日期_资金账户类型（不含金额）
     */
    public String getParamUniqueKey() {
        // Because the amount is left out, two parameters that differ only in amount share a key,
        // and the later result replaces the earlier one in the helper's map.
        return StringUtils.join("_", settleOrgId, orderChannelId, DateUtil.getDateFormat(orderDate), accountTypeId);
    }
}
