// Stand-in for the inventory application's shared-inventory service (occ/ococic SharedInventoryService): stock on hand
// queried per supply point, and reserved or released per order, on the stock ledger (StockLedger, kind "entity").
package standin.ococic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class SharedInventoryService {
    private static final String KIND = "entity";

    /** The quantity on hand left at each supply point asked for (stock org, warehouse, material, aux property, base unit, stock type). */
    public List<JSONObject> queryEntityInventory(List<JSONObject> params) {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject param : params) {
            JSONObject result = new JSONObject();
            for (String key : new String[]{"stockOrgId", "warehouseId", "materialId", "auxptyId", "baseUnitId", "invTypeId"}) {
                result.put(key, param.getLongValue(key));
            }
            result.put("avbbBaseQty", StockLedger.available(KIND, null, param.getLong("stockOrgId"), param.getLong("warehouseId"), null,
                    param.getLong("materialId"), param.getLong("auxptyId"), param.getLong("baseUnitId"), param.getLong("invTypeId")));
            results.add(result);
        }
        return results;
    }

    /** Reserves the order's delivery-plan sub-lines at their supply points, all or none. */
    public List<JSONObject> reserve(DynamicObject bill) {
        List<Long[]> keys = new ArrayList<>();
        List<BigDecimal> qtys = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("itementry")) {
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                keys.add(new Long[]{null, sub.getLong("sub_stockorgid_id"), sub.getLong("sub_warehouseid_id"), null, entry.getLong("materialid_id"),
                    entry.getLong("auxptyid_id"), entry.getLong("baseunit_id"), entry.getLong("stocktype")});
                qtys.add(sub.getBigDecimal("sub_baseqty"));
            }
        }
        String error = StockLedger.reserve(KIND, bill.getPkValue(), keys, qtys);
        JSONObject result = new JSONObject();
        result.put("issuccess", error == null);
        result.put("message", error);
        return Collections.singletonList(result);
    }

    public void reserveRemove(Object billId) {
        StockLedger.release(KIND, billId);
    }
}
