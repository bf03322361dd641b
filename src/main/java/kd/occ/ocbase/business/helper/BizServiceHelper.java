/*
 * Forwards a JSON parameter list to one named service method of the ococic application in cloud
 * occ, via DispatchServiceHelper.invokeBizService, and returns the reply as a list of JSON
 * objects. The allot-result query, reserve and release methods all go to the same
 * AllotResultService.
 */
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 库存应用（ococic）的服务：查询库存、实体库存、分仓规则、预分配
 */
public class BizServiceHelper {

    private BizServiceHelper() {
    }

    /**
     * 查询调拨（预分配）可用库存
     */
    public static List<JSONObject> queryAllotResult(List<JSONObject> params) {
        return invoke("AllotResultService", "queryAllotResult", params);
    }

    /**
     * 预分配订单的调拨库存
     */
    public static List<JSONObject> reserveAllotResult(List<JSONObject> params) {
        return invoke("AllotResultService", "reserveAllotResult", params);
    }

    /**
     * 释放订单预分配的调拨库存
     */
    public static List<JSONObject> releaseAllotResult(List<JSONObject> params) {
        return invoke("AllotResultService", "releaseAllotResult", params);
    }

    /**
     * 查询实体库存的可用数量
     */
    public static List<JSONObject> queryEntityInventory(List<JSONObject> params) {
        return invoke("SharedInventoryService", "queryEntityInventory", params);
    }

    /**
     * 分仓规则匹配
     */
    public static List<JSONObject> matchDistributionRules(List<JSONObject> params) {
        return invoke("DistributionRuleService", "matchDistributionRules", params);
    }

    /**
     * Only the List type is checked at runtime; element types are not, so an element that is not a
     * JSONObject fails where the caller reads it.
     */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> invoke(String service, String method, List<JSONObject> params) {
        return (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic", service, method, params);
    }
}
