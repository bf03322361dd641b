/*
 * Constants for sale order field paths. Each one prefixes the entry name, as in
 * "itementry.itemid", to reach item entry fields: item, auxiliary property, base unit, approved
 * and outstocked quantities, and line close status.
 */
package kd.occ.ocbase.common.pagemodel;

/**
 * 销售订单（ocbsoc_saleorder）的字段标识
 */
public class OcbsocSaleorder {

    public static final String EF_itemid_query = "itementry.itemid";
    public static final String EF_auxptyid_query = "itementry.auxptyid";
    public static final String EF_baseunit_query = "itementry.baseunit";
    public static final String EF_approvebaseqty_query = "itementry.approvebaseqty";
    public static final String EF_totaloutstockbaseqty_query = "itementry.totaloutstockbaseqty";
    public static final String EF_entryclosestatus_query = "itementry.entryclosestatus";

    private OcbsocSaleorder() {
    }
}
