/*
 * Checks the helper that turns a condition-match rule into query filters. A rule is stored per
 * source entity, with one entry per column. Header filters come from the global columns.
 * Item-range filters come from item-class entry rows, optionally through a match plug-in named in
 * the rule entry. Condition-group filters come from group rows, whose logic relation chooses a
 * plain or a negated comparison. The static helpers here save rules and ids, and the plug-in tests
 * in this package reuse them.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;

class ConditionMatchHelperTest extends StoreTestBase {

    /** Saves an enabled match rule; each entry is sourcecol, isglobalcol, matchcol, matchmode, matchplugin. */
    static void rule(String sourceObject, String enable, String[]... entries) {
        DynamicObject rule = create("ocdbd_conditionmatch", "sourceobject", sourceObject, "enable", enable);
        for (String[] e : entries) {
            // An entry with only four elements leaves the plug-in column empty.
            fill(rule.getDynamicObjectCollection("entryentity").addNew(), "sourcecol", e[0], "isglobalcol", e[1],
                    "matchcol", e[2], "matchmode", e[3], "matchplugin", e.length > 4 ? e[4] : "");
        }
        save(rule);
    }

    /** A rule entry as the helper hands it to a plug-in: a query row of the rule. */
    static DynamicObject matchEntry(String matchCol) {
        // The rule is saved only so that the query below returns a row carrying the given match
        // column.
        rule("ocdbd_conditongroup", "1", new String[]{"customer", "false", matchCol, "4"});
        // Plug-ins receive a query row like this one, not a loaded object.
        return QueryServiceHelper.queryOne("ocdbd_conditionmatch", "entryentity.matchcol", null);
    }

    static long id(String entity, Object... nameValues) {
        // The cast assumes the saved entity's primary key is a Long.
        return (long) save(entity, nameValues).getPkValue();
    }

    @Test
    void cm1_headerFilterFromGlobalColumns() {
        DynamicObject c1 = save("bd_customer", "number", "C1");
        long c2 = id("bd_customer", "number", "C2");
        // The four global columns become header conditions; remark is not global and must stay out
        // of the filter.
        rule("occpic_rebatetarget", "1", new String[]{"customer", "true", "customer", "1"},
                new String[]{"customers", "true", "customer", "1"}, new String[]{"startdate", "true", "bizdate", "2"},
                new String[]{"enddate", "true", "bizdate", "2"}, new String[]{"remark", "false", "remark", "1"});
        Date start = new Date(1000L);
        Date end = new Date(2000L);
        DynamicObject target = create("occpic_rebatetarget", "customer", c1, "startdate", start, "enddate", end, "remark", "x");
        // Multi-select values are set through their fbasedataid_id column.
        target.getDynamicObjectCollection("customers").addNew().set("fbasedataid_id", c2);

        QFilter filter = ConditionMatchHelper.buildConditionMatchHeaderFilter(target);

        // The single customer gives =, and the multi-select customers give in. The start and end
        // dates become >= and <= bounds on one bizdate column.
        assertEquals("customer = " + c1.getPkValue() + " AND (customer in (" + c2 + ")) AND (bizdate >= " + start
                + " AND (bizdate <= " + end + "))", filter.toString());
        // A null target gives no filter.
        assertNull(ConditionMatchHelper.buildConditionMatchHeaderFilter(null));
    }

    @Test
    void cm1_errorsWithoutEnabledRuleOrWithUnknownColumn() {
        DynamicObject target = create("occpic_rebatetarget");
        // With only a disabled rule for the entity, building the filter throws.
        rule("occpic_rebatetarget", "0", new String[]{"customer", "true", "customer", "1"});
        assertThrows(KDBizException.class, () -> ConditionMatchHelper.buildConditionMatchHeaderFilter(target));

        // An enabled rule whose source column is absent from the target entity fails, and the
        // message names that column.
        rule("occpic_rebatetarget", "1", new String[]{"nosuchcol", "true", "customer", "1"});
        KDBizException e = assertThrows(KDBizException.class, () -> ConditionMatchHelper.buildConditionMatchHeaderFilter(target));
        assertEquals("条件字段标识[nosuchcol]在条件来源对象中不存在。", e.getMessage());
    }

    @Test
    void cm2_itemRangeFoldsRepeatedColumnIntoOneIn() {
        long m1 = id("bd_material", "number", "M1");
        long m2 = id("bd_material", "number", "M2");
        long itemClass = id("ocdbd_itemclass", "number", "CLS");
        long item1 = id("ocdbd_iteminfo", "material", m1);
        DynamicObject item2 = create("ocdbd_iteminfo", "material", m2);
        item2.getDynamicObjectCollection("itemclassentity").addNew().set("classid", itemClass);
        save(item2);
        // Both columns map to material, each through a plug-in that turns item or class ids into
        // material ids.
        rule("occpic_rebatetarget", "1", new String[]{"item", "false", "material", "4", ItemConditionMatch.class.getName()},
                new String[]{"itemclass", "false", "material", "4", ItemClassConditionMatch.class.getName()});
        DynamicObject target = create("occpic_rebatetarget");
        // One row gives an item and the other an item class; both resolve to material ids.
        target.getDynamicObjectCollection("itemclassentity").addNew().set("item", BusinessDataServiceHelper.loadSingle(item1, "ocdbd_iteminfo"));
        target.getDynamicObjectCollection("itemclassentity").addNew().set("itemclass", BusinessDataServiceHelper.loadSingle(itemClass, "ocdbd_itemclass"));

        QFilter filter = ConditionMatchHelper.buildConditionMatchItemRangeEntryFilter(target);

        // The two material sets merge into one in filter with no nested parts: item1 gives m1, and
        // the class gives m2 through item2.
        assertEquals("material in", filter.getProperty() + " " + filter.getCP());
        assertEquals(new HashSet<>(Arrays.asList(m1, m2)), filter.getValue());
        assertEquals(0, filter.getNests().size());
    }

    @Test
    void cm2_rowsOfAColumnNotRepeatedAmongRulesMatchAnyOfThem() {
        long item1 = id("ocdbd_iteminfo", "number", "I1");
        long item2 = id("ocdbd_iteminfo", "number", "I2");
        // Without a plug-in the item ids are used as they are.
        rule("occpic_rebatetarget", "1", new String[]{"item", "false", "item", "1"});
        DynamicObject target = create("occpic_rebatetarget");
        target.getDynamicObjectCollection("itemclassentity").addNew().set("item", BusinessDataServiceHelper.loadSingle(item1, "ocdbd_iteminfo"));
        target.getDynamicObjectCollection("itemclassentity").addNew().set("item", BusinessDataServiceHelper.loadSingle(item2, "ocdbd_iteminfo"));

        QFilter filter = ConditionMatchHelper.buildConditionMatchItemRangeEntryFilter(target);

        // Values from both rows are gathered into one in filter instead of two equality filters.
        assertEquals("item in", filter.getProperty() + " " + filter.getCP());
        assertEquals(new HashSet<>(Arrays.asList(item1, item2)), filter.getValue());
        assertEquals(0, filter.getNests().size());
    }

    @Test
    void cm3_conditionGroupLogicRelationZeroNegates() {
        DynamicObject c1 = save("bd_customer", "number", "C1");
        DynamicObject c2 = save("bd_customer", "number", "C2");
        rule("ocdbd_conditongroup", "1", new String[]{"customer", "false", "customer", "1"},
                new String[]{"materials", "false", "material", "1"});
        DynamicObject group = create("ocdbd_conditongroup");
        // Logic relation 1 keeps the plain comparison.
        fill(group.getDynamicObjectCollection("entryentity").addNew(), "logicrelation", "1", "customer", c1);
        // Logic relation 0 negates it, which gives != for a single value.
        fill(group.getDynamicObjectCollection("entryentity").addNew(), "logicrelation", "0", "customer", c2);
        DynamicObject excluded = fill(group.getDynamicObjectCollection("entryentity").addNew(), "logicrelation", "0");
        // A negated multi-select gives not in over its ids.
        excluded.getDynamicObjectCollection("materials").addNew().set("fbasedataid_id", 7L);
        excluded.getDynamicObjectCollection("materials").addNew().set("fbasedataid_id", 8L);

        QFilter filter = ConditionMatchHelper.buildConditionMatchConditionGroupFilter(group);

        // The materials filter is the second nested part, after the negated customer.
        QFilter materials = filter.getNests().get(1).getFilter();
        assertEquals("customer = " + c1.getPkValue() + " AND (customer != " + c2.getPkValue() + ") AND (" + materials + ")", filter.toString());
        assertEquals("material not in", materials.getProperty() + " " + materials.getCP());
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), materials.getValue());
    }
}
