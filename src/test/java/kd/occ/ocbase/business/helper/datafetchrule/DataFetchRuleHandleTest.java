/*
 * Checks the fetch-rule runner, which copies source bills, mostly sale orders, into target
 * entities. Each rule names a source and a destination, a filter scheme, a compare field and a
 * list of column maps. batchSaveDestBillData returns an empty string or an error message. After a
 * run the rule's last modify date is stored, so a later run picks up only sources changed since
 * then, plus bills whose earlier save left exception marks. batchDeleteDestBillData removes the
 * targets of bills that carry a delete mark.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;

public class DataFetchRuleHandleTest extends StoreTestBase {
    static final String ORDER = "ocbsoc_saleorder";
    static final String TAB = "occpibc_rebatebasetab";
    /** Rebate-table maps: one row per order line, the line's quantity, amount = qty * price. */
    static final String[] TAB_MAPS = {"0|id|srcbillid", "0|itementry.id|srcbillentryid", "3||srcbillentity|" + ORDER, "0|itementry.qty|qty",
        "1||amount|itementry.qty * itementry.price"};

    /** A loaded fetch rule on the source's modifytime; each map is "converttype|source column|dest column|formula, condition or constant|sumcol". */
    static DynamicObject rule(String datatype, String source, String dest, String scheme, String... maps) {
        // Each entity the rule names is saved as an entity object whose id and number are its key.
        for (String entity : new String[]{source, dest}) {
            save("bos_entityobject", "id", entity, "number", entity);
        }
        // Orders are tracked by modifytime, and any other source by startdate.
        DynamicObject rule = create("ocdbd_datafetchrule", "datatype", datatype, "enable", "1", "createtype", "1", "billentity", source,
                "destbillentity", dest, "filterscheme", scheme, "comparefield", source.equals(ORDER) ? "modifytime" : "startdate");
        for (String map : maps) {
            // Padding with four bars and splitting with limit -1 keeps empty fields, so p[3] and
            // p[4] always exist: 0|id|srcbillid gives 0, id, srcbillid, then empty strings.
            String[] p = (map + "||||").split("\\|", -1);
            // Type 1 stores its formula as a JSON object under expression; other types keep the
            // text as given.
            String formula = "1".equals(p[0]) ? new JSONObject().fluentPut("expression", p[3]).toJSONString() : p[3];
            // Type 2 maps put their text into the condition formula column, and all other types
            // into the field formula column.
            fill(rule.getDynamicObjectCollection("mapentry").addNew(), "converttype", p[0], "fullsrccol", p[1], "fulldestcol", p[2],
                    "2".equals(p[0]) ? "conditionformula" : "fieldformula", formula, "sumcol", p[4]);
        }
        // The rule is returned as reloaded from the store, not as built.
        return BusinessDataServiceHelper.loadSingle(save(rule).getPkValue(), "ocdbd_datafetchrule");
    }

    /** One condition of a condition column: the filter on the property, its expression, and a constant or a formula. */
    public static JSONObject when(String property, String cp, Object value, String filterstr, int ifconstant, String formula) {
        // The filter is serialized to JSON alongside its readable expression and the constant or
        // formula used when it holds.
        return new JSONObject().fluentPut("qfilter", SerializationUtils.toJsonString(new QFilter(property, cp, value)))
                .fluentPut("filterstr", filterstr).fluentPut("ifconstant", ifconstant).fluentPut("formula", formula);
    }

    /**
     * Builds a one-row filter scheme that compares a field to a value, and returns it as JSON.
     */
    static String scheme(String field, CompareTypeEnum type, Object value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(type.getId());
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        row.getValue().add(filterValue);
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(row);
        return SerializationUtils.toJsonString(condition);
    }

    /** A sale order modified at that minute, with lines of (qty, price). */
    static DynamicObject order(String status, int minute, Object... qtyPrice) {
        // Minutes become epoch milliseconds, so minute 10 is 600000 and minute 30 is 1800000.
        DynamicObject order = create(ORDER, "billno", "SO" + minute, "billstatus", status, "modifytime", new Date(minute * 60000L));
        // Arguments are read in pairs, one item row per pair, so the count must be even.
        for (int i = 0; i < qtyPrice.length; i += 2) {
            fill(order.getDynamicObjectCollection("itementry").addNew(), "qty", qtyPrice[i], "price", qtyPrice[i + 1]);
        }
        return save(order);
    }

    /** The stored rows as "field=value ..." lines, in id order. */
    static List<String> rows(String entity, String fields) {
        // Ordered by id so that expected lists stay stable; each field prints as field=value.
        return QueryServiceHelper.query(entity, fields, null, "id").stream()
                .map(r -> Arrays.stream(fields.split(",")).map(f -> f + "=" + r.get(f)).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    static Date mark(DynamicObject rule) {
        return QueryServiceHelper.queryOne("ocdbd_excutefetchrule", "lastmodifydate", new QFilter("fetchruleid", "=", rule.getLong("id")).toArray())
                .getDate("lastmodifydate");
    }

    static String fetch(DynamicObject... rules) {
        return DataFetchRuleHandle.batchSaveDestBillData(Arrays.asList(rules));
    }

    @Test
    void df1_fillsRebateTableFromAuditedOrders() {
        // The current user becomes the operator on each target row.
        RequestContext.get().setCurrUserId(7L);
        long org = save("bos_org", "name", "华南").getLong("id");
        long signer = save("ocdbd_contparties", "org", org, "frepresentativeorg", org, "enable", "1").getLong("id");
        long customer = save("bd_customer", "name", "甲").getLong("id");
        long channel = save("ocdbd_channel", "customer", customer).getLong("id");
        // A qty above 5 gives the constant A; otherwise a price of at least 10 gives price * 2.
        JSONArray grade = new JSONArray().fluentAdd(when("itementry.qty", ">", 5, "itementry.qty > 5", 1, "A"))
                .fluentAdd(when("itementry.price", ">=", 10, "itementry.qty <= 5 AND itementry.price >= 10", 0, "itementry.price * 2"));
        // Only orders whose status equals C are fetched.
        DynamicObject rule = rule("B", ORDER, TAB, scheme("billstatus", CompareTypeEnum.EQUAL, "C"), "0|itementry.id|srcbillentryid", "0|id|srcbillid",
                "3||srcbillentity|" + ORDER, "1||amount|itementry.qty * itementry.price", "2||grade|" + grade, "0|saleorgid|saleorgid",
                "0|settleorgid|settleorgid", "0|customer|settlecustomerid");
        // Two lines: qty 2 at price 10, and qty 8 at price 3.
        long id = save(fill(order("C", 10, 2, 10, 8, 3), "saleorgid", org, "settleorgid", org, "customer", customer)).getLong("id");
        order("A", 20, 1, 1);

        assertEquals("", fetch(rule));
        // These columns are not mapped: signentity and channel come from the records tied to the
        // org and customer saved above, and operator comes from the current user.
        String same = " enable=1 signentity=" + signer + " channel=" + channel + " operator=7 bizdatatypeid=1574645471434365952";
        // Line one: 2 * 10 = 20, qty 2 is not above 5 but price 10 >= 10, so grade is 10 * 2 = 20.
        // Line two: 8 * 3 = 24, and qty 8 > 5, so grade is A.
        assertEquals(Arrays.asList("srcbillid=" + id + " amount=20 grade=20" + same, "srcbillid=" + id + " amount=24 grade=A" + same),
                rows(TAB, "srcbillid,amount,grade,enable,signentity,channel,operator,bizdatatypeid"));
        // The mark is the modify time of the only fetched order, minute 10.
        assertEquals(new Date(600000), mark(rule));
    }

    @Test
    void df1_secondRunUpdatesChangedOrderOnly() {
        DynamicObject rule = rule("B", ORDER, TAB, "", TAB_MAPS);
        DynamicObject changed = order("C", 10, 2, 10);
        order("A", 20, 1, 5);
        fetch(rule);
        // A target row edited by hand, whose source order is not touched below.
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(TAB, new QFilter("qty", "=", 1).toArray());
        save(fill(edited, "qty", 9));
        changed.getDynamicObjectCollection("itementry").get(0).set("qty", 3);
        // Moving modifytime past the mark makes this order due again.
        save(fill(changed, "modifytime", new Date(1800000)));

        assertEquals("", fetch(rule));
        // The changed order's row becomes qty 3 and amount 3 * 10 = 30, while the other row keeps
        // its hand edit and its amount of 5.
        assertEquals(Arrays.asList("qty=3 amount=30", "qty=9 amount=5"), rows(TAB, "qty,amount"));
        assertEquals(new Date(1800000), mark(rule));
    }

    @Test
    void df1_failedSaveIsRetriedFromItsExceptionMark() {
        DynamicObject rule = rule("B", ORDER, TAB, "", TAB_MAPS);
        DynamicObject unpriced = order("C", 10, 2, 0);
        order("C", 20, 1, 5);

        assertEquals("", fetch(rule));
        assertEquals(Arrays.asList("amount=5"), rows(TAB, "amount"));
        // The zero-priced order got no target row; instead it holds exception marks A and B.
        assertEquals(Arrays.asList(unpriced.getLong("id") + "_exception_A", unpriced.getLong("id") + "_exception_B"), BillOperateLogHelperTest.marks());
        unpriced.getDynamicObjectCollection("itementry").get(0).set("price", 4);
        save(unpriced);

        // After repricing to 4, the retry saves 2 * 4 = 8 and clears its marks.
        assertEquals("", fetch(rule));
        assertEquals(Arrays.asList("amount=5", "amount=8"), rows(TAB, "amount"));
        assertEquals(Arrays.asList(), BillOperateLogHelperTest.marks());
    }

    @Test
    void df1_otherTargetsAreBuiltOnePerOrderButNotMixed() {
        DynamicObject other = rule("C", ORDER, "occba_chlreconciliation", "", "0|id|srcbillid");
        long id = order("C", 10, 2, 10, 1, 1).getLong("id");

        // Rules with different destinations in one call are refused with this message.
        assertEquals("不支持多个目标数据配置同时生成目标单。", fetch(other, rule("B", ORDER, TAB, "", TAB_MAPS)));
        assertEquals("", fetch(other));
        // The order's two lines give a single reconciliation row.
        assertEquals(Arrays.asList("srcbillid=" + id), rows("occba_chlreconciliation", "srcbillid"));
    }

    @Test
    void df1_multiSelectFieldTakesTheSourceValues() {
        DynamicObject rule = rule("B", "occpic_rebatetarget", TAB, "", "0|id|srcbillid", "0|id|srcbillentryid", "3||srcbillentity|occpic_rebatetarget",
                "3||amount|1", "0|customers|customers");
        long a = save("bd_customer", "name", "甲").getLong("id");
        long b = save("bd_customer", "name", "乙").getLong("id");
        DynamicObject target = create("occpic_rebatetarget", "startdate", new Date(60000));
        target.getDynamicObjectCollection("customers").addNew().set("fbasedataid_id", a);
        target.getDynamicObjectCollection("customers").addNew().set("fbasedataid_id", b);
        save(target);
        fetch(rule);
        target.getDynamicObjectCollection("customers").remove(0);
        // Startdate is this source's compare field, so raising it from 60000 to 120000 makes the
        // target due again.
        save(fill(target, "startdate", new Date(120000)));

        fetch(rule);
        // The multi-select now holds only the source's current value, not the old ones as well.
        assertEquals(Arrays.asList("customers=[" + b + "]"), rows(TAB, "customers"));
    }

    @Test
    void df1_anExceptionOrderFailingToSaveLeavesTheOthersSaved() {
        // The metadata is shared, so the must-input flag set below is reset in finally.
        DynamicProperty srcBillNo = EntityMetadataCache.getDataEntityType("ocbsoc_exceptionorder").getProperty("srcbillno");
        DynamicObject rule = rule("D", ORDER, "ocbsoc_exceptionorder", "", "0|id|srcbillid", "0|billno|srcbillno");
        // An order with an empty bill number, which cannot be saved as a target once srcbillno is
        // required.
        save(fill(order("C", 10, 2, 10), "billno", ""));
        order("C", 20, 1, 1);
        srcBillNo.setMustInput(true);
        try {
            assertEquals("", fetch(rule));
        } finally {
            srcBillNo.setMustInput(false);
        }
        // Only the second order's row is saved, and the run still reports no error.
        assertEquals(Arrays.asList("srcbillno=SO20"), rows("ocbsoc_exceptionorder", "srcbillno"));
    }

    @Test
    void df1_aBatchEndingInsideAnOrderKeepsItsLaterLines() {
        DynamicObject pool = DataFetchRuleHelperTest.poolRule();
        order("C", 10, 2, 10, 1, 3);
        // A count of 1 makes this two-line order span batches; the property is cleared in finally.
        System.setProperty("datafetchrulebillcount", "1");
        try {
            assertEquals("", fetch(pool));
        } finally {
            System.clearProperty("datafetchrulebillcount");
        }
        // Both lines remain, 2 * 10 = 20 and 1 * 3 = 3, and the head amount is their sum, 23.
        assertEquals(Arrays.asList("amount=23 entryentity.amount=20", "amount=23 entryentity.amount=3"),
                rows(DataFetchRuleHelperTest.POOL, "amount,entryentity.amount"));
    }

    @Test
    void df3_deletesTargetsOfDeletedOrders() {
        DynamicObject rule = rule("B", ORDER, TAB, "", TAB_MAPS);
        long deleted = order("C", 10, 2, 10, 1, 1).getLong("id");
        long kept = order("C", 20, 1, 5).getLong("id");
        fetch(rule);
        // The delete run reads this delete mark.
        BillOperateLogHelper.batchSaveBillOperateLog(new Long[]{deleted}, ORDER, "delete");

        assertEquals("", DataFetchRuleHandle.batchDeleteDestBillData(Arrays.asList(rule)));
        assertEquals(Arrays.asList("srcbillid=" + kept), rows(TAB, "srcbillid"));
        // The delete mark's B row is consumed, while its A row remains.
        assertEquals(Arrays.asList(deleted + "_delete_A"), BillOperateLogHelperTest.marks());
    }
}
