/*
 * Feeds BillOperateLogPlugin an entity event for two sale orders being deleted. It checks that
 * handleEvent answers null and writes, for each business key in key order, one mark ending in _A
 * and one ending in _B.
 */
package kd.occ.ocbase.business.helper.datafetchrule.eventservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.business.helper.datafetchrule.BillOperateLogHelperTest;

class BillOperateLogPluginTest extends StoreTestBase {

    @Test
    void bl1_eventOfSavedBillsWritesTheirMarks() {
        EntityEvent event = new EntityEvent();
        // Business keys arrive as strings, and the marks carry them unchanged, as in 5_delete_A.
        event.setBusinesskeys(Arrays.asList("5", "6"));
        event.setEntityNumber("ocbsoc_saleorder");
        event.setOperation("delete");

        assertNull(new BillOperateLogPlugin().handleEvent(event));

        assertEquals("[5_delete_A, 5_delete_B, 6_delete_A, 6_delete_B]", BillOperateLogHelperTest.marks().toString());
    }
}
