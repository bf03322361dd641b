/*
 * Loads the bill-type parameter record for a bill type by filtering a parameter entity on
 * billtypeid. The parameter entity is either looked up from a fixed bill-to-entity map or passed
 * in by the caller, and the field-value lookup builds on the second form. Both loaders return the
 * single matching record or null.
 */
package kd.occ.ocbase.common.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数
 */
public class BillTypeParameterHelper {

    /**
     * 单据 -> 其单据类型参数实体
     */
    private static final Map<String, String> PARAM_ENTITY = Collections.singletonMap("ocbsoc_saleorder", "ocbsoc_saleorder_btparam");

    private BillTypeParameterHelper() {
    }

    /**
     * 单据类型的参数，无时为null
     */
    public static DynamicObject getBillTypeParameterByConstants(String billEntity, long billTypeId) {
        // PARAM_ENTITY has an entry only for ocbsoc_saleorder, so only that bill resolves to a
        // parameter entity here.
        return BusinessDataServiceHelper.loadSingle(PARAM_ENTITY.get(billEntity), new QFilter("billtypeid", "=", billTypeId).toArray());
    }

    /**
     * 单据的单据类型参数（参数实体 paramEntity），无时为null
     */
    public static DynamicObject getBillTypeParameter(String billEntity, String paramEntity, long billTypeId) {
        // The record is selected only by paramEntity and billTypeId.
        return BusinessDataServiceHelper.loadSingle(paramEntity, new QFilter("billtypeid", "=", billTypeId).toArray());
    }

    /**
     * 单据类型参数的字段值，无参数时为null
     */
    public static Object getBillTypeParameterValue(String billEntity, String paramEntity, long billTypeId, String propertyName) {
        DynamicObject parameter = getBillTypeParameter(billEntity, paramEntity, billTypeId);
        // Null comes back both when no parameter record exists and when the field itself holds
        // null, so callers cannot tell the two apart.
        return parameter == null ? null : parameter.get(propertyName);
    }
}
