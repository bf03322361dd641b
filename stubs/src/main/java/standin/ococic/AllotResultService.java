// Stand-in for the inventory application's allot service (occ/ococic AllotResultService): stock allotted to channels, queried
// per supply point and reserved or released per order, on the stock ledger (StockLedger, kind "allot").
package standin.ococic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class AllotResultService {
    private static final String KIND = "allot";

    /** The allotted quantity left at each supply point asked for (channel, stock org, warehouse, item, aux property, base unit). */
    public List<JSONObject> queryAllotResult(List<JSONObject> params) {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject param : params) {
            JSONObject result = new JSONObject();
            for (String key : new String[]{"stockOrgId", "warehouseId", "itemId", "auxptyId", "baseUnitId"}) {
                result.put(key, param.getLongValue(key));
            }
            result.put("avbbBaseQty", StockLedger.available(KIND, key(param, param)));
            results.add(result);
        }
        return results;
    }

    /** Reserves each order's sub-lines (all or none of an order); answers per order whether it succeeded. */
    public List<JSONObject> reserveAllotResult(List<JSONObject> params) {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject param : params) {
            List<Long[]> keys = new ArrayList<>();
            List<BigDecimal> qtys = new ArrayList<>();
            for (Object sub : param.getJSONArray("subParamList") == null ? new ArrayList<>() : param.getJSONArray("subParamList")) {
                keys.add(key(param, (JSONObject) sub));
                qtys.add(((JSONObject) sub).getBigDecimal("baseQty"));
            }
            results.add(result(param, StockLedger.reserve(KIND, param.get("billId"), keys, qtys)));
        }
        return results;
    }

    public List<JSONObject> releaseAllotResult(List<JSONObject> params) {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject param : params) {
            StockLedger.release(KIND, param.get("billId"));
            results.add(result(param, null));
        }
        return results;
    }

    private static Long[] key(JSONObject order, JSONObject point) {
        return new Long[]{order.getLong("channelId"), point.getLong("stockOrgId"), point.getLong("warehouseId"), point.getLong("itemId"),
            null, point.getLong("auxptyId"), point.getLong("baseUnitId"), null};
    }

    private static JSONObject result(JSONObject param, String error) {
        JSONObject result = new JSONObject();
        result.put("billId", param.get("billId"));
        result.put("billNo", param.get("billNo"));
        result.put("issuccess", error == null);
        result.put("message", error);
        return result;
    }
}
