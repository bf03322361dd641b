/*
 * Checks the plug-in that maps item-class ids to the materials of the items filed under those
 * classes, for a single id or a list of ids.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import static kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelperTest.id;
import static kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelperTest.matchEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.StoreTestBase;

class ItemClassConditionMatchTest extends StoreTestBase {

    @Test
    void cm5_itemClassGivesMaterialsOfItsItems() {
        long itemClass = id("ocdbd_itemclass", "number", "CLS");
        long material = id("bd_material", "number", "M1");
        DynamicObject item = create("ocdbd_iteminfo", "material", material);
        // Files this item's material under the class through the item's class entry.
        item.getDynamicObjectCollection("itemclassentity").addNew().set("classid", itemClass);
        save(item);
        // A second item with no class, whose material must not appear in the filter.
        id("ocdbd_iteminfo", "material", id("bd_material", "number", "M2"));

        // matchEntry supplies a rule row whose match column is material.
        QFilter filter = new ItemClassConditionMatch().buildEntryFilter(matchEntry("material"), itemClass);

        assertEquals(Collections.singleton(material), filter.getValue());
        // the class ids as a list
        assertEquals(Collections.singleton(material), new ItemClassConditionMatch().buildEntryFilter(matchEntry("material"),
                Collections.singletonList(itemClass)).getValue());
    }
}
