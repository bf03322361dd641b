/*
 * For each parameter, finds the money-use rule that applies to its settlement org, order channel,
 * account type and date. The rule's amount rate is then turned into an allowed amount. One query
 * runs per parameter. Results are keyed by the parameter's unique key, so parameters sharing a key
 * keep only the last match.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

/**
 * 资金使用规则（ocdbd_moneyrule）：还可用资金比例
 */
public class MoneyUseRuleHelper {

    private MoneyUseRuleHelper() {
    }

    /**
     * 按结算组织、下单渠道、订单日期、资金账户类型匹配规则（指定渠道、账户类型的规则优先于全部的），结果按参数唯一标识；未匹配到规则的参数无结果
     */
    public static Map<String, OcdbdMoneyRuleResult> queryOrderAmountRate(List<OcdbdMoneyRuleParam> params) {
        Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>(params.size());
        for (OcdbdMoneyRuleParam param : params) {
            // Channel and account type match either exactly or as 0, the rule for all. The order
            // date must lie between startdate and enddate, both inclusive.
            QFilter filter = new QFilter("settleorg", "=", param.getSettleOrgId())
                    .and("channel", "in", Arrays.asList(param.getOrderChannelId(), 0L))
                    .and("accounttype", "in", Arrays.asList(param.getAccountTypeId(), 0L))
                    .and("startdate", "<=", param.getOrderDate()).and("enddate", ">=", param.getOrderDate());
            DynamicObjectCollection rules = QueryServiceHelper.query("ocdbd_moneyrule", "enable,amountrate,sharepercent",
                    filter.toArray(), "channel desc,accounttype desc", 1);
            // No rule in range means no map entry for this parameter, not a zero result.
            if (rules.isEmpty()) {
                continue;
            }
            DynamicObject rule = rules.get(0);
            OcdbdMoneyRuleResult result = new OcdbdMoneyRuleResult();
            // Disabled rules are matched too; enable is only copied into the result for the caller
            // to judge.
            result.setEnable(rule.getString("enable"));
            result.setAmountRate(rule.getBigDecimal("amountrate"));
            // The allowed amount is amount × amountrate / 100, rounded half-up to 2 decimals; 1000
            // at rate 30 gives 300.00. A null parameter amount throws here.
            result.setAmount(param.getAmount().multiply(rule.getBigDecimal("amountrate"))
                    .divide(BigDecimalConstants.ONEHUNDRED, 2, RoundingMode.HALF_UP));
            result.setSharePercent(rule.getBoolean("sharepercent"));
            result.setAccountTypeId(param.getAccountTypeId());
            resultMap.put(param.getParamUniqueKey(), result);
        }
        return resultMap;
    }
}
