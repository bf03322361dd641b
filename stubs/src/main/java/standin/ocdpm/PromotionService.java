// Stand-in for the promotion application's service (occ/ocdpm PromotionService), reached through DispatchServiceHelper:
// matches the enabled promotion policies in the store (ocdpm_promotionpolicy) against the lines of a saved sale order.
package standin.ocdpm;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;

public class PromotionService {

    /**
     * One promotion row per order line and policy of its item whose minimum quantity and amount the line reaches:
     * the planned deduction (rate of the line's tax amount plus a fixed amount) and the gift, keyed by promotion-entry field.
     */
    public List<Map<String, Object>> getSaleOrderPromotionPolicyResult(Long saleOrderId) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(saleOrderId, "ocbsoc_saleorder");
        if (order == null) {
            throw new KDBizException("销售订单" + saleOrderId + "不存在，无法匹配促销。");
        }
        DynamicObject[] policies = BusinessDataServiceHelper.load("ocdpm_promotionpolicy", "", new QFilter("enable", "=", "1").toArray());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject line : order.getDynamicObjectCollection("itementry")) {
            for (DynamicObject policy : policies) {
                if (line.getBoolean("ispresent") || line.getLong("itemid_id") != policy.getLong("itemid_id")
                        || line.getBigDecimal("approveqty").compareTo(policy.getBigDecimal("minqty")) < 0
                        || line.getBigDecimal("taxamount").compareTo(policy.getBigDecimal("minamount")) < 0) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>();
                row.put("promotionid", policy.getPkValue());
                row.put("orderentryid", line.getPkValue());
                row.put("planedeductamount", line.getBigDecimal("taxamount").multiply(policy.getBigDecimal("discountrate"))
                        .divide(BigDecimalConstants.ONEHUNDRED, 2, RoundingMode.HALF_UP).add(policy.getBigDecimal("deductamount")));
                DynamicObject gift = policy.getDynamicObject("presentitemid");
                row.put("promotionispresent", gift != null);
                if (gift != null) {
                    row.put("selectpresent", policy.getBoolean("selectpresent"));
                    row.put("itemid_p", gift.getPkValue());
                    row.put("materialid_p", gift.getLong("material_id"));
                    row.put("unitid_p", policy.getLong("presentunitid_id"));
                    row.put("presentqty", policy.getBigDecimal("presentqty"));
                    row.put("presentprice", policy.getBigDecimal("presentprice"));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
