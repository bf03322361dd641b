/*
 * Holds one query path, to the source bill entry id on the reconciliation entry.
 */
package kd.occ.ocbase.common.pagemodel.occba;

/**
 * 渠道对账单（occba_chlreconciliation）字段标识
 */
public class OccbaChlreconciliation {

    private OccbaChlreconciliation() {
    }

    public static final String EF_srcbillentryid_query = "entryentity.srcbillentryid";
}
