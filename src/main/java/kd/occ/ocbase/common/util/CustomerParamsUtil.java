/*
 * Reads per-sales-organization business switches and control types from the customer parameter
 * entity. Every public method funnels into getParamValues, which loads the rows of all requested
 * organizations in one query and applies a getter per organization. The single-organization
 * methods wrap their id in a one-element set and pick their entry from the resulting map.
 * Organizations without a row get the getter's result for a null row, which is false for each
 * boolean switch.
 */
package kd.occ.ocbase.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;

/**
 * 客户参数工具类：读取各销售组织的业务参数（ocdbd_custparam），未设置时为不启用
 */
public class CustomerParamsUtil {

    private CustomerParamsUtil() {
    }

    /**
     * 是否启用搓价
     */
    public static boolean isKneadPrice(Object saleOrgId) {
        // The id may arrive as any object whose string form parses as a long, e.g. Long 100 or
        // "100".
        long orgId = Long.parseLong(String.valueOf(saleOrgId));
        return getParamValues(Collections.singleton(orgId), p -> DynamicObjectUtils.getBoolean(p, "iskneadprice")).get(orgId);
    }

    /**
     * 是否启用分仓方案
     */
    public static boolean isInventoryMatch(long saleOrgId) {
        return isInventoryMatch(Collections.singleton(saleOrgId)).get(saleOrgId);
    }

    public static Map<Long, Boolean> isInventoryMatch(Set<Long> saleOrgIds) {
        return getParamValues(saleOrgIds, p -> DynamicObjectUtils.getBoolean(p, "isinventorymatch"));
    }

    /**
     * 是否启用实体库存（预留）
     */
    public static boolean isInvReserve(long saleOrgId) {
        return isInvReserve(Collections.singleton(saleOrgId)).get(saleOrgId);
    }

    public static Map<Long, Boolean> isInvReserve(Set<Long> saleOrgIds) {
        return getParamValues(saleOrgIds, p -> DynamicObjectUtils.getBoolean(p, "isinvreserve"));
    }

    /**
     * 是否启用调拨库存（预分配）
     */
    public static boolean isAllot(long saleOrgId) {
        return isAllot(Collections.singleton(saleOrgId)).get(saleOrgId);
    }

    public static Map<Long, Boolean> isAllot(Set<Long> saleOrgIds) {
        return getParamValues(saleOrgIds, p -> DynamicObjectUtils.getBoolean(p, "isallot"));
    }

    /**
     * 实体库存管控方式
     */
    public static Map<Long, InventoryMatchType> getInventoryMatch(Set<Long> saleOrgIds) {
        // Organizations without a row pass a null code to parse, since getString returns null for
        // a null row.
        return getParamValues(saleOrgIds, p -> InventoryMatchType.parse(DynamicObjectUtils.getString(p, "invcontroltype")));
    }

    /**
     * 调拨库存管控类型
     */
    public static Map<Long, ControlType> getAllotControlType(Set<Long> saleOrgIds) {
        return getParamValues(saleOrgIds, p -> ControlType.parse(DynamicObjectUtils.getString(p, "allotcontroltype")));
    }

    /**
     * 每个销售组织的参数值（组织无参数时按空参数取值）
     */
    private static <T> Map<Long, T> getParamValues(Set<Long> saleOrgIds, Function<DynamicObject, T> getter) {
        // Rows are keyed by their saleorg id; if two rows share an organization, the later one
        // replaces the earlier.
        Map<Long, DynamicObject> paramMap = new HashMap<>(saleOrgIds.size());
        // All switch fields are selected at once, so the same query serves every getter.
        for (DynamicObject param : QueryServiceHelper.query("ocdbd_custparam",
                "saleorg,iskneadprice,isinventorymatch,isinvreserve,isallot,invcontroltype,allotcontroltype",
                new QFilter("saleorg", "in", saleOrgIds).toArray())) {
            paramMap.put(param.getLong("saleorg"), param);
        }
        Map<Long, T> valueMap = new HashMap<>(saleOrgIds.size());
        // Iterating the requested ids rather than the rows gives every requested organization an
        // entry in the result.
        for (Long saleOrgId : saleOrgIds) {
            // paramMap.get returns null for an organization with no row, so each getter must
            // accept a null row.
            valueMap.put(saleOrgId, getter.apply(paramMap.get(saleOrgId)));
        }
        return valueMap;
    }
}
