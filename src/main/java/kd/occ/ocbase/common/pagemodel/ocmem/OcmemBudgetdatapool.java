/*
 * Query paths into the budget data pool entry: the entry id and the source bill id, entry id and
 * entity name fields.
 */
package kd.occ.ocbase.common.pagemodel.ocmem;

/**
 * 预算数据池（ocmem_budgetdatapool）字段标识
 */
public class OcmemBudgetdatapool {

    private OcmemBudgetdatapool() {
    }

    public static final String E_entryentity_id = "entryentity.id";
    public static final String EF_srcbillid_query = "entryentity.srcbillid";
    public static final String EF_srcbillentryid_query = "entryentity.srcbillentryid";
    public static final String EF_srcbillentity_query = "entryentity.srcbillentity";
}
