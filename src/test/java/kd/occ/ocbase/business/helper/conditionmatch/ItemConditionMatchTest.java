/*
 * Checks the plug-in that maps an item id to its material, giving an in filter on the rule entry's
 * match column.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import static kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelperTest.id;
import static kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelperTest.matchEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.StoreTestBase;

class ItemConditionMatchTest extends StoreTestBase {

    @Test
    void cm4_itemGivesItsMaterial() {
        long material = id("bd_material", "number", "M1");
        long item = id("ocdbd_iteminfo", "material", material);
        // Another item and material that the filter must leave out.
        id("ocdbd_iteminfo", "material", id("bd_material", "number", "M2"));

        // matchEntry supplies a rule row whose match column is material, which becomes the filter
        // property.
        QFilter filter = new ItemConditionMatch().buildEntryFilter(matchEntry("material"), item);

        assertEquals("material in (" + material + ")", filter.toString());
        assertEquals(Collections.singleton(material), filter.getValue());
    }
}
