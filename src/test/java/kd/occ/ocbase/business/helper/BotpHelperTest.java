/*
 * Tests BotpHelper's push, save, submit and audit helpers on return orders and channel in-bills
 * and out-bills. It also tests the helper's lookups of stored push links and its find-or-create of
 * customer addresses and contacts. returnOrder builds saved sources, rows selects every entry row
 * of given bills for a push, and status reads a stored status back. The push tests rely on
 * conversion rules of the given ids being present in the store. The link tests find a push once
 * its target bill has been audited.
 */
package kd.occ.ocbase.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;

public class BotpHelperTest extends StoreTestBase {
    static final String RETURN = "ocbsoc_returnorder";
    static final String IN_BILL = "ococic_channelinbill";

    /** Saves a return order of that status with a row per material (null: a row without material), qty 2, 3, ... */
    public static DynamicObject returnOrder(String billNo, String status, DynamicObject... materials) {
        DynamicObject bill = create(RETURN, "billno", billNo, "billstatus", status);
        for (DynamicObject material : materials) {
            // addNew runs before size() is read, so the first row gets qty 2 and the second qty 3;
            // a null material leaves that row without one.
            fill(bill.getDynamicObjectCollection("itementry").addNew(), "materialid", material, "qty", bill.getDynamicObjectCollection("itementry").size() + 1);
        }
        return save(bill);
    }

    private static List<ListSelectedRow> rows(DynamicObject... bills) {
        // Produces one selected row per itementry row of each bill.
        return BotpHelper.getPushSelectRowList(bills, "itementry");
    }

    private static DynamicObject inBill(DynamicObject material) {
        DynamicObject bill = create(IN_BILL);
        bill.getDynamicObjectCollection("billentry").addNew().set("material", material);
        // Returned unsaved, with a single entry row.
        return bill;
    }

    private static String status(String entity, Object id) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        // null means no bill of that id is stored.
        return bill == null ? null : bill.getString("billstatus");
    }

    @Test
    void bp7_oneSelectedRowPerEntryRow() {
        DynamicObject bill = returnOrder("R1", "C", save("bd_material", "number", "M1"), null);
        List<ListSelectedRow> rows = rows(bill);
        // The row without material still yields a selected row.
        assertEquals(2, rows.size());
        assertEquals(bill.getPkValue(), rows.get(1).getPrimaryKeyValue());
        assertEquals("itementry", rows.get(1).getEntryEntityKey());
        // Each selected row carries the bill id, the entry key and that entry row's own id.
        assertEquals(bill.getDynamicObjectCollection("itementry").get(1).getPkValue(), rows.get(1).getEntryPrimaryKeyValue());
    }

    @Test
    void bp5_pushesByRuleOrTheOnlyRuleAndReportsRowsOutOfRange() {
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject audited = returnOrder("R1", "C", material, material);

        // Both rows of R1 are pushed by the given rule into a single in-bill, whose second row
        // carries R1's id, number, material and qty 3.
        List<DynamicObject> inBills = BotpHelper.getConvertResultBill(rows(audited), RETURN, IN_BILL, "1439239821355930624");
        DynamicObject row = inBills.get(0).getDynamicObjectCollection("billentry").get(1);
        assertEquals(Arrays.asList(1, audited.getPkValue(), "R1", "M1", 3L), Arrays.asList(inBills.size(), row.get("sourceid"),
                row.get("sourcecode"), row.getString("material.number"), row.getLong("qty")));
        // With no rule id the push to out-bills still succeeds, and its rows keep the source bill
        // id in srcbillid.
        List<DynamicObject> outBills = BotpHelper.getConvertResultBill(rows(audited), RETURN, "ococic_channeloutbill", null);
        assertEquals(audited.getPkValue(), outBills.get(0).getDynamicObjectCollection("billentry").get(0).get("srcbillid"));

        DynamicObject draft = returnOrder("R2", "A", material);
        OperationResult result = new OperationResult();
        // Draft status A fails the rule's condition. When a result is passed in, the push returns
        // an empty list and records the error under the source bill id, naming bill R2, row 1 and
        // the rule.
        assertTrue(BotpHelper.getConvertResultBill(rows(draft), RETURN, IN_BILL, "1439239821355930624", result).isEmpty());
        OperateErrorInfo error = result.getAllErrorInfo().get(0);
        assertEquals(draft.getPkValue(), error.getPkValue());
        assertTrue(error.getMessage().startsWith("单据R2第1行：不满足转换规则“退货订单生成渠道入仓单”的条件"), error.getMessage());
        // Without a result object the same failure throws, and the message starts with the
        // push-failure prefix.
        KDBizException e = assertThrows(KDBizException.class,
                () -> BotpHelper.getConvertResultBill(rows(draft), RETURN, IN_BILL, "1439239821355930624"));
        assertTrue(e.getMessage().startsWith("下推出现异常:单据R2第1行"), e.getMessage());
        // An empty selection gives an empty list.
        assertTrue(BotpHelper.getConvertResultBill(Collections.emptyList(), RETURN, IN_BILL, null).isEmpty());
    }

    @Test
    void bp6_strictSaveSubmitAuditOrThrow() {
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject first = inBill(material);
        // The whole list goes through save, submit and audit; the first bill is then stored with
        // status C.
        BotpHelper.autoAuditBill(Arrays.asList(first, inBill(material)), IN_BILL, "失败：{0}");
        assertEquals("C", status(IN_BILL, first.getPkValue()));

        DynamicObject valid = inBill(material);
        // One bill without material makes submitBill throw with the required-field message.
        KDBizException e = assertThrows(KDBizException.class, () -> BotpHelper.submitBill(Arrays.asList(valid, inBill(null)), IN_BILL, "失败：{0}"));
        assertTrue(e.getMessage().endsWith("请填写“物料”。;"), e.getMessage());
        // The valid bill in the same call is not stored either.
        assertNull(status(IN_BILL, valid.getPkValue()));
    }

    @Test
    void bp8_tolerantSaveSubmitAuditMapsFailuresToSourceBills() {
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject good = returnOrder("R1", "C", material);
        DynamicObject bad = returnOrder("R2", "C", (DynamicObject) null);
        List<DynamicObject> outBills = BotpHelper.getConvertResultBill(rows(good, bad), RETURN, "ococic_channeloutbill", null);

        // The tolerant variant audits what it can and maps each failure to its source bill through
        // srcbillid.
        OperationResult result = BotpHelper.autoAditConvertDestBill("ococic_channeloutbill", outBills, "billentry", "srcbillid", "srcbillnumber");

        // The out-bill from R1 is audited, and the one from R2's material-less row is never
        // stored.
        assertEquals("C", status("ococic_channeloutbill", outBills.get(0).getPkValue()));
        assertNull(status("ococic_channeloutbill", outBills.get(1).getPkValue()));
        OperateErrorInfo error = result.getAllErrorInfo().get(0);
        assertEquals(Arrays.asList(1, bad.getPkValue()), Arrays.asList(result.getAllErrorInfo().size(), error.getPkValue()));
        // The message is prefixed with the srcbillnumber value, here R2.
        assertTrue(error.getMessage().startsWith("R2： "), error.getMessage());
        // With nothing to submit it returns null rather than an empty result.
        assertNull(BotpHelper.autoSubmitConvertDestBill(IN_BILL, Collections.emptyList(), "billentry", "sourceid", "sourcecode"));
    }

    @Test
    void bp1_bp2_followSavedPushesForwardAndBack() {
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject source = returnOrder("R1", "C", material);
        Long sourceRow = (Long) source.getDynamicObjectCollection("itementry").get(0).getPkValue();
        List<DynamicObject> returns = BotpHelper.getConvertResultBill(rows(source), RETURN, RETURN, "1439726115378974720");
        Long[] sourceRows = {sourceRow};
        // The return pushed from R1 has not been audited yet, and no push link from R1's row is
        // found.
        assertFalse(BotpHelper.isSourcePushTarget(RETURN, "itementry", RETURN, "itementry", sourceRows));
        BotpHelper.autoAuditBill(returns, RETURN, "{0}");
        // The audited middle return is pushed on to a sale order, which is audited too, giving the
        // chain R1, then the return, then the order.
        List<DynamicObject> orders = BotpHelper.getConvertResultBill(rows(returns.get(0)), RETURN, "ocbsoc_saleorder", "1439736802482354176");
        BotpHelper.autoAuditBill(orders, "ocbsoc_saleorder", "{0}");
        Object middleRow = returns.get(0).getDynamicObjectCollection("itementry").get(0).getPkValue();
        Long orderRow = (Long) orders.get(0).getDynamicObjectCollection("itementry").get(0).getPkValue();

        assertTrue(BotpHelper.isSourcePushTarget(RETURN, "itementry", "ocbsoc_saleorder", "itementry", sourceRows));
        // The forward lookups follow both hops, and R1's row maps to the order's row.
        assertEquals(orderRow, BotpHelper.getSourceEntryPushTargetEntryMap(RETURN, "itementry", "ocbsoc_saleorder", "itementry", sourceRows).get(sourceRow));
        assertTrue(BotpHelper.isSourceFromTarget("ocbsoc_saleorder", "itementry", RETURN, "itementry", new Long[]{orderRow}));
        // The backward lookup maps the order row to the middle return's row, not to R1's.
        assertEquals(middleRow, BotpHelper.getSourceEntryFromTargetEntryMap("ocbsoc_saleorder", "itementry", RETURN, "itementry", new Long[]{orderRow}).get(orderRow));
        // No in-bill lies among the order's sources.
        assertFalse(BotpHelper.isSourceFromTarget("ocbsoc_saleorder", "itementry", IN_BILL, "billentry", new Long[]{orderRow}));
    }

    @Test
    void bp3_findsOrCreatesCustomerAddress() {
        long customer = (long) save("bd_customer", "number", "C1").getPkValue();
        // Index 3 becomes the address name and index 2 its admin division id; index 0 is left
        // empty.
        String[] address = {"", "13800000000", "5", "科技路1号"};

        DynamicObject created = BotpHelper.createCustomerAddress(address, customer);

        assertEquals(Arrays.asList("科技路1号", 5L, "C", customer), Arrays.asList(created.get("name"), created.get("admindivision"),
                created.get("status"), created.get("customerid_id")));
        // Calling again with the same data returns the existing address instead of adding one, so
        // only one bd_address is stored.
        assertEquals(created.getPkValue(), BotpHelper.createCustomerAddress(address, customer).getPkValue());
        assertEquals(1, QueryServiceHelper.query("bd_address", "id", null).size());
        // An array of two elements gives null.
        assertNull(BotpHelper.createCustomerAddress(new String[]{"", "1"}, customer));
    }

    @Test
    void bp4_findsOrCreatesCustomerLinkman() {
        long customer = (long) save("bd_customer", "number", "C1").getPkValue();
        long address = (long) save("bd_address", "name", "A1").getPkValue();

        // Adds a row to the customer's entry_linkman, tied to the address and named by index 0,
        // and returns that row's id.
        long linkman = BotpHelper.createCustomerLinkman(new String[]{"张三", "138"}, customer, address);

        DynamicObject row = BusinessDataServiceHelper.loadSingle(customer, "bd_customer").getDynamicObjectCollection("entry_linkman").get(0);
        assertEquals(Arrays.asList(linkman, "张三", "A1"), Arrays.asList(row.getPkValue(), row.get("contactperson"), row.get("associatedaddress.name")));
        // The same contact asked for again returns the same id.
        assertEquals(linkman, BotpHelper.createCustomerLinkman(new String[]{"张三", "138"}, customer, address));
        // Customer id 0 gives 0.
        assertEquals(0L, BotpHelper.createCustomerLinkman(new String[]{"张三", "138"}, 0L, address));
    }
}
