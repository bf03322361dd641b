/*
 * Tests ReturnOrderBusinessHelper against the test store. An audited return order is pushed into
 * each downstream bill type through the push() wrapper, and a channel's default return warehouse
 * is chosen among saved warehouses.
 */
package kd.occ.ocbase.business.helper.returnorder;

import static kd.occ.ocbase.business.helper.BotpHelperTest.returnOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;

class ReturnOrderBusinessHelperTest extends StoreTestBase {

    /** Runs a push of the audited return order; answers the status of the one target bill made from it. */
    private static String push(Function<DynamicObject[], OperationResult> push, DynamicObject source, String target, String entry, String srcIdKey) {
        // The push must succeed before the target is queried. The target bill is then found
        // through its entry's source-id field being equal to the return order's id.
        OperationResult result = push.apply(new DynamicObject[]{source});
        assertTrue(result.isSuccess());
        return QueryServiceHelper.queryOne(target, "billstatus", new QFilter(entry + "." + srcIdKey, "=", source.getPkValue()).toArray()).getString("billstatus");
    }

    @Test
    void rb1_pushesReturnOrderToEachDownstreamBill() {
        DynamicObject source = returnOrder("R1", "C", save("bd_material", "number", "M1"));

        // Each push names its target's entry and source-id field. Channel out bills come out in
        // status C; the other targets come out in B.
        assertEquals("B", push(ReturnOrderBusinessHelper::autoPushChannelInBill, source, "ococic_channelinbill", "billentry", "sourceid"));
        assertEquals("C", push(ReturnOrderBusinessHelper::autoPushChannelOutBill, source, "ococic_channeloutbill", "billentry", "srcbillid"));
        assertEquals("B", push(ReturnOrderBusinessHelper::autoPushReturnOrderBill, source, "ocbsoc_returnorder", "itementry", "srcbillid"));
        assertEquals("B", push(ReturnOrderBusinessHelper::autoPushSaleOrderBill, source, "ocbsoc_saleorder", "itementry", "srcbillid"));
        // A null array answers null instead of an operation result.
        assertNull(ReturnOrderBusinessHelper.autoPushSaleOrderBill(null));
    }

    @Test
    void ro5_defaultReturnWarehouseElseFirstAudited() {
        long channel = (long) save("ocdbd_channel").getPkValue();
        // A return warehouse that is not audited (it has no status C), which must be passed over.
        save("ococic_warehouse", "ownerchannelid", channel, "isreturn", true);
        Object first = save("ococic_warehouse", "ownerchannelid", channel, "status", "C").getPkValue();
        // With no audited return warehouse, the first audited warehouse is the default; once an
        // audited return warehouse exists, it wins.
        assertEquals(first, ReturnOrderBusinessHelper.getDefaultReturnWarehouse(channel));
        Object returnWarehouse = save("ococic_warehouse", "ownerchannelid", channel, "status", "C", "isreturn", true).getPkValue();
        assertEquals(returnWarehouse, ReturnOrderBusinessHelper.getDefaultReturnWarehouse(channel));
    }
}
