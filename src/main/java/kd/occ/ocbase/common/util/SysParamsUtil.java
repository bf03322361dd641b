/*
 * Reads single switches and values from the ocdbd_sysparam entity. Each method runs its own
 * one-field query with no filter and falls back to false, an empty string or 0 when no row comes
 * back. Nothing is cached here, so every call queries again.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数工具类：读取系统参数（ocdbd_sysparam）
 */
public class SysParamsUtil {

    private SysParamsUtil() {
    }

    /**
     * 是否使用返利金额
     */
    public static boolean isUseRebateAmount() {
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_sysparam", "isuserebateamount", null);
        return param != null && param.getBoolean("isuserebateamount");
    }

    /**
     * 是否启用余额模式
     */
    public static boolean isEnableBalModel() {
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_sysparam", "isenablebalmodel", null);
        return param != null && param.getBoolean("isenablebalmodel");
    }

    /**
     * 启用商品上下架控制的订货平台编码，未设置时为空串
     */
    public static String getItemStatusControl() {
        // The text is returned as stored, for example "1,2", without being split into separate
        // codes.
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_sysparam", "itemstatuscontrol", null);
        return param == null ? "" : param.getString("itemstatuscontrol");
    }

    /**
     * 标识销售区域的组织形态，未设置时为0
     */
    public static long getOrgPatternId() {
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_sysparam", "orgpattern", null);
        return param == null ? 0L : param.getLong("orgpattern");
    }

    /**
     * 是否按订单合并取价
     */
    public static boolean isMerGetPrice() {
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_sysparam", "ismergetprice", null);
        return param != null && param.getBoolean("ismergetprice");
    }
}
