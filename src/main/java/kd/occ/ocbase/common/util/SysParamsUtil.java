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
     * 启用商品上下架控制的订货平台编码，未设置时为空串
     */
    public static String getItemStatusControl() {
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_sysparam", "itemstatuscontrol", null);
        return param == null ? "" : param.getString("itemstatuscontrol");
    }
}
