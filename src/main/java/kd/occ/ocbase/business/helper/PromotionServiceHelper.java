/*
 * Asks the promotion application ocdpm for the policy rows matched to a sale order and rebuilds
 * each returned map as a DynamicObject of the given entry type.
 */
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 促销服务：调用促销应用匹配销售订单的促销政策
 */
public class PromotionServiceHelper {

    private PromotionServiceHelper() {
    }

    /**
     * 销售订单匹配的促销政策行，按促销分录类型返回
     *
     * @param saleOrderId        销售订单id
     * @param promotionEntryType 促销分录类型
     */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> getSaleOrderPromotionPolicyResult(long saleOrderId, DynamicObjectType promotionEntryType) {
        // The service answers with plain maps; the cast checks only the List type, not the element
        // types.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("occ", "ocdpm",
                "PromotionService", "getSaleOrderPromotionPolicyResult", saleOrderId);
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            DynamicObject entry = new DynamicObject(promotionEntryType);
            // Each map key is used as a property name on the new object and its value is set as it
            // comes, with no type conversion here.
            row.forEach(entry::set);
            result.add(entry);
        }
        return result;
    }
}
