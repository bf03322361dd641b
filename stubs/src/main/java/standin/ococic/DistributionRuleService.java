// Stand-in for the inventory application's distribution-rule engine (occ/ococic DistributionRuleService): the supply points of
// the rules in the store (ococic_distributionrule) for an order line's sales org, channel, division and item (0 in a rule: any), by priority.
package standin.ococic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DistributionRuleService {
    public List<JSONObject> matchDistributionRules(List<JSONObject> params) {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject param : params) {
            QFilter filter = new QFilter("saleorg", "=", param.getLong("saleOrgId"))
                    .and("salechannel", "in", Arrays.asList(param.getLong("saleChannelId"), 0L))
                    .and("admindivision", "in", Arrays.asList(param.getLong("adminDivisionId"), 0L))
                    .and("item", "in", Arrays.asList(param.getLong("itemId"), 0L));
            for (DynamicObject rule : QueryServiceHelper.query("ococic_distributionrule",
                    "salechannel,stockorg,warehouse,distributionmode", filter.toArray(), "priority")) {
                JSONObject result = new JSONObject();
                result.put("saleOrgId", param.getLong("saleOrgId"));
                result.put("saleChannelId", rule.getLong("salechannel"));
                result.put("adminDivisionId", param.getLong("adminDivisionId"));
                result.put("itemId", param.getLong("itemId"));
                result.put("stockOrgId", rule.getLong("stockorg"));
                result.put("warehouseId", rule.getLong("warehouse"));
                result.put("distributionModeId", rule.getLong("distributionmode"));
                if (!results.contains(result)) {
                    results.add(result);
                }
            }
        }
        return results;
    }
}
