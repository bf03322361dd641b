/*
 * One path constant that reaches through moneyaccountid to its issupportitem flag.
 */
package kd.occ.ocbase.common.pagemodel.other;

/**
 * 收款核销设置（ocdbd_receiptoffset）的字段标识
 */
public class OcdbdReceiptoffset {

    public static final String F_moneyaccountid_issupportitem = "moneyaccountid.issupportitem";

    private OcdbdReceiptoffset() {
    }
}
