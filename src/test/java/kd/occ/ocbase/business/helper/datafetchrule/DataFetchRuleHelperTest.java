/*
 * Checks DataFetchRuleHelper's batch jobs against the test store. Each test saves fetch rules and
 * sale orders through the shared builders, runs one helper entry point, and compares the target
 * bills as text rows. Every batch save or delete call asserted here answers an empty string.
 * Rules, orders, bills and marks are shared store state within a test, so the steps run in a fixed
 * order: rules first, then orders, then the batch call, then edits and a second call.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.ORDER;
import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.TAB;
import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.TAB_MAPS;
import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.mark;
import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.order;
import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.rows;
import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.rule;
import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;

public class DataFetchRuleHelperTest extends StoreTestBase {
    /**
     * Target entity of the budget-pool rule; rows(POOL, ...) reads its bills back as one text line
     * per entry row.
     */
    static final String POOL = "ocmem_budgetdatapool";

    /** A pool rule: one pool bill per order, an entry row per line (keyed by the line id), header amount = sum of the entry amounts. */
    static DynamicObject poolRule() {
        return rule("A", ORDER, POOL, "", "0|id|entryentity.srcbillid", "0|itementry.id|entryentity.srcbillentryid", "0|itementry.id|entryentity.id",
                "3||entryentity.srcbillentity|" + ORDER, "1||entryentity.amount|itementry.qty * itementry.price|amount");
    }

    @Test
    void df1_budgetPoolGetsEntryRowsAndTheirSum() {
        // The pool bill's creator is taken from the current user, so the expected rows carry
        // creator=7.
        RequestContext.get().setCurrUserId(7L);
        poolRule();
        // A second rule, to the rebate table, lets the test show that the pool job leaves that
        // table untouched.
        rule("B", ORDER, TAB, "", TAB_MAPS);
        // Order SO10 in status C whose two lines price out at 20 and 3 under the pool formula.
        DynamicObject order = order("C", 10, 2, 10, 1, 3);
        long id = order.getLong("id");

        // One pool bill for the order with one entry row per line, and each row repeats the header
        // total 20 + 3 = 23.
        assertEquals("", DataFetchRuleHelper.batchSaveBudgetDataPoolBill());
        assertEquals(Arrays.asList("amount=23 creator=7 entryentity.srcbillid=" + id + " entryentity.amount=20",
                "amount=23 creator=7 entryentity.srcbillid=" + id + " entryentity.amount=3"),
                rows(POOL, "amount,creator,entryentity.srcbillid,entryentity.amount"));
        // The pool job made no rebate-table rows; only batchSaveRebateBaseTabBill creates the two.
        assertEquals(0, QueryServiceHelper.query(TAB, "id", null).size());
        assertEquals("", DataFetchRuleHelper.batchSaveRebateBaseTabBill());
        assertEquals(2, QueryServiceHelper.query(TAB, "id", null).size());
        // Raising the second line to qty 2 and moving the modify time forward marks the order as
        // changed. The rerun still yields two rows, so the existing pool bill is rewritten rather
        // than a second one added: 20 + 2 × 3 = 26.
        order.getDynamicObjectCollection("itementry").get(1).set("qty", 2);
        save(fill(order, "modifytime", new Date(1800000)));
        assertEquals("", DataFetchRuleHelper.batchSaveBudgetDataPoolBill());
        assertEquals(Arrays.asList("amount=26 entryentity.amount=20", "amount=26 entryentity.amount=6"), rows(POOL, "amount,entryentity.amount"));
    }

    @Test
    void df2_exceptionOrdersForTheGivenOrdersOnly() {
        // The mappings copy the order id and bill number onto each exception order.
        rule("D", ORDER, "ocbsoc_exceptionorder", "", "0|id|srcbillid", "0|billno|srcbillno");
        long id = order("C", 10, 2, 10, 1, 1).getLong("id");
        // A second order that the call is not given, so no exception order may appear for it.
        order("C", 20, 1, 1);

        assertEquals("", DataFetchRuleHelper.batchSaveExceptionOrder(Arrays.asList(id)));
        assertEquals(Arrays.asList("srcbillid=" + id + " srcbillno=SO10"), rows("ocbsoc_exceptionorder", "srcbillid,srcbillno"));
    }

    @Test
    void df3_poolBillsInEffectAreKept() {
        poolRule();
        // Two orders, each turned into its own pool bill by the first batch call.
        List<Long> ids = Arrays.asList(order("C", 10, 2, 10).getLong("id"), order("C", 20, 1, 5).getLong("id"));
        DataFetchRuleHelper.batchSaveBudgetDataPoolBill();
        DynamicObject inEffect = BusinessDataServiceHelper.loadSingle(POOL, new QFilter("entryentity.srcbillid", "=", ids.get(1)).toArray());
        // Moving the second order's pool bill to status B puts it in effect, which must keep it
        // from being deleted.
        save(fill(inEffect, "billstatus", "B"));
        // Delete marks for both orders drive batchDeleteBudgetDataPoolBill. Each id gets one mark
        // ending in _A and one ending in _B.
        BillOperateLogHelper.batchSaveBillOperateLog(ids.toArray(new Long[0]), ORDER, "delete");

        // Only the status-B bill survives. The first order's _A mark is consumed along with its
        // deleted bill. The second order keeps its _A mark because its bill was kept, and both _B
        // marks are left as they are.
        assertEquals("", DataFetchRuleHelper.batchDeleteBudgetDataPoolBill());
        assertEquals(Arrays.asList("billstatus=B"), rows(POOL, "billstatus"));
        assertEquals(Arrays.asList(ids.get(0) + "_delete_B", ids.get(1) + "_delete_A", ids.get(1) + "_delete_B"), BillOperateLogHelperTest.marks());
    }

    @Test
    void df4_rewindsTheMarkBeforeTheEarliestChangedOrder() {
        DynamicObject rule = rule("B", ORDER, TAB, "", TAB_MAPS);
        DynamicObject pool = poolRule();
        order("C", 10, 2, 10);
        order("C", 30, 1, 5);
        // Fetching the rebate rule first produces real target rows to hand over; each row is then
        // reloaded in full by its id.
        DataFetchRuleHandleTest.fetch(rule);
        List<DynamicObject> targets = QueryServiceHelper.query(TAB, "id", null).stream()
                .map(r -> BusinessDataServiceHelper.loadSingle(r.get("id"), TAB)).collect(Collectors.toList());

        // The rebate call sets the rule's mark to the asserted instant and writes exactly one
        // execute-fetch-rule record for the whole batch of targets.
        DataFetchRuleHelper.saveExcuteFetchRuleBillByRebate(targets);
        assertEquals(new Date(300000), mark(rule));
        assertEquals(1, QueryServiceHelper.query("ocdbd_excutefetchrule", "id", null).size());
        DataFetchRuleHelper.batchSaveBudgetDataPoolBill();
        // Arrays.asList over the loaded array gives a list of the pool bills themselves; the pool
        // call then moves the pool rule's mark to the same instant.
        DataFetchRuleHelper.saveExcuteFetchRuleBillByBgPool(Arrays.asList(BusinessDataServiceHelper.load(POOL, "id", null)));
        assertEquals(new Date(300000), mark(pool));
    }

    @Test
    void df5_sourceFilterOfTheRuleScheme() {
        // The scheme keeps only source orders whose billstatus equals C.
        long rule = rule("B", ORDER, TAB, scheme("billstatus", CompareTypeEnum.EQUAL, "C")).getLong("id");
        long audited = order("C", 10).getLong("id");
        // An order in status A that the filter must exclude.
        order("A", 20);

        // Applying the rule's filter to the order entity returns just the audited order's id.
        assertEquals(Arrays.asList(audited), QueryServiceHelper.queryPrimaryKeys(ORDER, DataFetchRuleHelper.getSrcBillFilter(rule).toArray(), null, -1));
        // A rule id with no rule behind it answers null rather than an empty filter.
        assertNull(DataFetchRuleHelper.getSrcBillFilter(1L));
    }

    @Test
    void df6_previewsTheLinesNotConvertedYet() {
        // A conversion rule record with a fixed id, which the fetch rule then points at through
        // convertruleid.
        save("botp_crlist", "id", "1572357912845662208", "name", "销售订单生成渠道对账单");
        DynamicObject rule = rule("C", ORDER, "occba_chlreconciliation", scheme("billstatus", CompareTypeEnum.EQUAL, "C"));
        save(fill(rule, "convertruleid", "1572357912845662208"));
        DynamicObject order = order("C", 10, 2, 10, 5, 1);
        order("A", 20, 1, 1);
        // A reconciliation already made from the order's first line, so only the second line is
        // left to convert.
        DynamicObject converted = create("occba_chlreconciliation", "srcbillid", order.getLong("id"), "srcbillentity", ORDER);
        converted.getDynamicObjectCollection("entryentity").addNew().set("srcbillentryid", order.getDynamicObjectCollection("itementry").get(0).getLong("id"));
        save(converted);

        // The preview answers one target bill whose only entry carries the second line's qty of 5.
        List<DynamicObject> targets = DataFetchRuleHelper.getTargetBillDynObjColl(rule.getLong("id"));
        assertEquals(1, targets.size());
        assertEquals("5", targets.get(0).getDynamicObjectCollection("entryentity").stream().map(r -> r.getBigDecimal("qty").toPlainString())
                .collect(Collectors.joining(",")));
        // There is still only one reconciliation in the store, because the preview builds the
        // targets without saving them.
        assertEquals(1, QueryServiceHelper.query("occba_chlreconciliation", "id", null).size());
        // An id with no rule gives an empty list, not null.
        assertEquals(0, DataFetchRuleHelper.getTargetBillDynObjColl(0L).size());
    }
}
