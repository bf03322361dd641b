/*
 * Reads channel deployment switches. The two promotion flags come from the customer parameter row
 * of a given sales organization, while the promotion discount type comes from the system parameter
 * entity. A missing row falls back to false or an empty string.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道部署参数：促销开关按销售组织（ocdbd_custparam），促销优惠类型为系统参数（ocdbd_sysparam）
 */
public class ChannelDeployUtil {

    private ChannelDeployUtil() {
    }

    /**
     * 是否启用促销
     */
    public static boolean getOpenPromotion(long saleOrgId) {
        return getOrgParam(saleOrgId, "isopenpromotion");
    }

    /**
     * 是否自动匹配促销
     */
    public static boolean getOpenAutoPromotion(long saleOrgId) {
        return getOrgParam(saleOrgId, "isopenautopromotion");
    }

    /**
     * 促销优惠类型，见PromotionDiscounTypeEnum
     */
    public static String getPromotionType() {
        // A null filter queries without conditions and takes the single row returned.
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_sysparam", "promotiontype", null);
        return param == null ? "" : param.getString("promotiontype");
    }

    private static boolean getOrgParam(long saleOrgId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_custparam", key, new QFilter("saleorg", "=", saleOrgId).toArray());
        // An organization with no parameter row reads as disabled.
        return param != null && param.getBoolean(key);
    }
}
