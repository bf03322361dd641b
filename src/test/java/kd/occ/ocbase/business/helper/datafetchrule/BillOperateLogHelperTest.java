/*
 * Checks the helper that writes and deletes operation marks per source bill. Each mark is stored
 * as two rows, of data type A and B. The marks method here is reused by the fetch-rule tests.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;

public class BillOperateLogHelperTest extends StoreTestBase {

    /** The stored marks as srcbillid_operation_datatype, in id order. */
    public static List<String> marks() {
        // Sorting by bill, operation and type makes the list order fixed, so it can be compared as
        // a string.
        return QueryServiceHelper.query("ocdbd_billoperatelog", "srcbillid,operation,datatype", null, "srcbillid,operation,datatype")
                .stream().map(r -> r.getLong("srcbillid") + "_" + r.getString("operation") + "_" + r.getString("datatype"))
                .collect(Collectors.toList());
    }

    @Test
    void bl1_writesBothMarksOncePerBill() {
        assertEquals("", BillOperateLogHelper.batchSaveBillOperateLog(new Long[]{1L, 2L}, "ocbsoc_saleorder", "delete"));
        // Bill 2 is marked a second time, yet the list below still holds it only once.
        assertEquals("", BillOperateLogHelper.batchSaveBillOperateLog(new Long[]{2L}, "ocbsoc_saleorder", "delete"));
        // Empty and null id arrays write nothing and still return an empty string.
        assertEquals("", BillOperateLogHelper.batchSaveBillOperateLog(new Long[0], "ocbsoc_saleorder", "delete"));
        assertEquals("", BillOperateLogHelper.batchSaveBillOperateLog(null, "ocbsoc_saleorder", "delete"));

        assertEquals("[1_delete_A, 1_delete_B, 2_delete_A, 2_delete_B]", marks().toString());
        // Bill 1's B row carries an operate date and the source entity.
        assertEquals(1, QueryServiceHelper.query("ocdbd_billoperatelog", "id",
                new QFilter("operatedate", "is not null", null).and("srcbillentity", "=", "ocbsoc_saleorder")
                        .and("srcbillid", "=", 1L).and("datatype", "=", "B").toArray()).size());
    }

    @Test
    void bl2_deletesMarksOfTheOperationOnly() {
        BillOperateLogHelper.batchSaveBillOperateLog(new Long[]{1L, 2L}, "ocbsoc_saleorder", "delete");
        BillOperateLogHelper.batchSaveBillOperateLog(new Long[]{1L}, "ocbsoc_saleorder", "exception");

        // Only bill 1's delete marks go; its exception marks and bill 2's marks stay.
        BillOperateLogHelper.batchDeleteBillOperateLog(new Long[]{1L}, "ocbsoc_saleorder", "delete");

        assertEquals("[1_exception_A, 1_exception_B, 2_delete_A, 2_delete_B]", marks().toString());
    }
}
