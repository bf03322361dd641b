/*
 * Checks the plug-in that maps product line ids to the materials that carry them, giving an in
 * filter on the match column.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import static kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelperTest.id;
import static kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelperTest.matchEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.StoreTestBase;

class ProdcutlineConditionMatchTest extends StoreTestBase {

    @Test
    void cm7_productLineGivesItsMaterials() {
        long material = id("bd_material", "number", "M1", "productline", 7L);
        // A material on another product line, which must be excluded.
        id("bd_material", "number", "M2", "productline", 8L);

        // The product line ids are passed as a set.
        QFilter filter = new ProdcutlineConditionMatch().buildEntryFilter(matchEntry("material"), Collections.singleton(7L));

        assertEquals("material in (" + material + ")", filter.toString());
    }
}
