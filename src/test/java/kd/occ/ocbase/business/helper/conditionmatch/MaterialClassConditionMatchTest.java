/*
 * Checks the plug-in that maps a material group to the materials listed in that group and in its
 * direct children, found through group detail records, for one id or a list.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import static kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelperTest.id;
import static kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelperTest.matchEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.StoreTestBase;

class MaterialClassConditionMatchTest extends StoreTestBase {

    @Test
    void cm6_materialClassAndDirectChildrenOnly() {
        long root = id("bd_materialgroup", "number", "G1");
        long child = id("bd_materialgroup", "number", "G2", "parent", root);
        // A third level whose material M3 must stay out of the result.
        long grandchild = id("bd_materialgroup", "number", "G3", "parent", child);
        long m1 = id("bd_material", "number", "M1");
        long m2 = id("bd_material", "number", "M2");
        id("bd_materialgroupdetail", "group", root, "material", m1);
        id("bd_materialgroupdetail", "group", child, "material", m2);
        id("bd_materialgroupdetail", "group", grandchild, "material", id("bd_material", "number", "M3"));

        // Starting from the root, m1 comes from the root and m2 from its child, while the
        // grandchild's M3 is not reached.
        QFilter filter = new MaterialClassConditionMatch().buildEntryFilter(matchEntry("material"), root);

        assertEquals(new HashSet<>(Arrays.asList(m1, m2)), filter.getValue());
        // the class ids as a list
        assertEquals(new HashSet<>(Arrays.asList(m1, m2)), new MaterialClassConditionMatch().buildEntryFilter(matchEntry("material"),
                Arrays.asList(root)).getValue());
    }
}
