/*
 * Tests rebate-account checks of sale orders, change bills and return orders against money-use
 * settings. Each test saves settings, system parameters, orders and a rebate account into the test
 * store through the StoreTestBase helpers. It then calls a RebateServiceHelper method and compares
 * a compact text of the results. The money account of setting() equals the account type of
 * account(), and order() reuses the channel numbered CH with customer 7. Settings, orders and the
 * account therefore share settle org 1, that customer, sale channel 3 and currency 5.
 */
package kd.occ.ocbase.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;

class RebateServiceHelperTest extends StoreTestBase {
    private static final long T1 = 11L;
    private static final long T2 = 12L;
    private static final long T9 = 19L;
    private static final String ORDER = "ocbsoc_saleorder";

    /** A money-use setting for the bill entity and type: control "1", at "1", update at updateTime, pay types; rows {org, sale channel, order channel, logic}. */
    private static void setting(String entity, long billType, String enable, String updateTime, String payType, Object[]... dims) {
        // The money account id is the same value account() saves as the account type, so setting
        // and account refer to one type. Control type and control time are fixed at "1"; tests
        // vary only enable, update time and pay type.
        DynamicObject setting = create("occba_moneyusesetting", "billentityid", entity, "moneyaccountid", 1176015964144286720L,
                "enable", enable, "controltype", "1", "controltime", "1", "updatemoneytime", updateTime, "paytype", payType);
        // Bill types sit in a multi-value entry; each setting built here carries exactly one.
        setting.getDynamicObjectCollection("billtypeid").addNew().set("fbasedataid_id", billType);
        for (Object[] d : dims) {
            // Each dimension row reads {org, sale channel, order channel, logic}; with no rows the
            // setting has no dimension entries at all.
            fill(setting.getDynamicObjectCollection("entryentity").addNew(), "saleorgid", d[0], "salechannelid", d[1], "orderchannelid", d[2], "logicalrealtion", d[3]);
        }
        save(setting);
    }

    /** An order of org 2, sale channel 3, order channel 4, currency 5, settled by org 1 through a channel of a customer; one receipt row of a type. */
    private static DynamicObject order(String entity, String billNo, long billType, Object receivable, String offsetType, Object used) {
        // Looking the channel up by number first makes every order in a test share one balance
        // channel, the id later handed to account().
        DynamicObject channel = BusinessDataServiceHelper.loadSingle("ocdbd_channel", new QFilter("number", "=", "CH").toArray());
        channel = channel != null ? channel : save("ocdbd_channel", "number", "CH", "customer", 7L);
        DynamicObject order = create(entity, "billno", billNo, "billtypeid", billType, "settleorgid", 1L, "saleorgid", 2L, "salechannelid", 3L,
                "orderchannelid", 4L, "settlecurrencyid", 5L, "balancechannelid", channel, "paytype", "1", "sumreceivableamount", receivable);
        fill(order.getDynamicObjectCollection("recentryentity").addNew(), "receiptoffsetid", save("ocdbd_receiptoffset", "type", offsetType),
                entity.equals(ORDER) ? "usedamount" : "oldusedamount", used);
        return save(order);
    }

    private static void account(long channelId) {
        // Balance 150 with 50 occupied; the figures expected in the first test fit 100 being
        // usable.
        save("occba_rebateaccount", "settleorg", 1L, "customer", 7L, "channel", channelId, "salechannel", 3L,
                "accounttype", 1176015964144286720L, "currency", 5L, "balance", 150, "occupiedamount", 50);
    }

    /** billno:status:used per result, in result order. */
    private static String text(List<OrderRecCheckResult> results, DynamicObject... orders) {
        // Results carry only order ids, so this map turns them back into bill numbers; an order
        // left out of the arguments prints as null.
        Map<Long, String> billNos = Arrays.stream(orders).collect(Collectors.toMap(o -> (Long) o.getPkValue(), o -> o.getString("billno")));
        return results.stream().map(r -> billNos.get(r.getOrderId()) + ":" + r.getRecCheckStatus() + ":" + r.getUsedAmount().stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(", "));
    }

    @Test
    void rs1_ordersTakeTheBalanceInBillNumberOrder() {
        save("ocdbd_sysparam", "isuserebateamount", true);
        setting(ORDER, T1, "1", "2", "");
        DynamicObject so2 = order(ORDER, "SO-2", T1, 70, "1", 10);
        DynamicObject so1 = order(ORDER, "SO-1", T1, 30, "2", 10);
        DynamicObject so3 = order(ORDER, "SO-3", T1, 20, "1", 0);
        DynamicObject so4 = order(ORDER, "SO-4", T2, 20, "1", 0);
        account(so1.getLong("balancechannelid_id"));

        // Orders are passed out of bill-number order, and SO-4 is of type T2, which has no
        // setting.
        List<OrderRecCheckResult> results = RebateServiceHelper.verifyRebateAccountAmountByBizValid(Arrays.asList(so2, so1, so3, so4));

        // Results come back sorted by bill number. SO-1 takes its full 30, leaving 70; SO-2 is
        // credited 60 of its 70, leaving 10, too little for SO-3's 20, so SO-3 is UNPAYMENT; SO-4
        // is not processed.
        assertEquals("SO-1:PAYMENT:30, SO-2:PAYMENT:60, SO-3:UNPAYMENT:0, SO-4:NOPROCESS:0", text(results, so1, so2, so3, so4));
        // The balance SO-2 sees is what SO-1 left: 100 - 30 = 70.
        assertEquals(new BigDecimal(70), results.get(1).getAvailableBalanceAmount());
        // The setting's update time "2" comes back as AUDIT.
        assertEquals(ControlTimeEnum.AUDIT, results.get(1).getUpdateMoneyTime());
    }

    @Test
    void rs1_noSettingOrRebateOffIsNotProcessedAndBalanceModelUsesTheOrder() {
        DynamicObject so1 = order(ORDER, "SO-1", T1, 30, "1", 0);
        DynamicObject param = save("ocdbd_sysparam", "isuserebateamount", true);
        // With rebates switched on but no money-use setting, the order is not processed.
        assertEquals("SO-1:NOPROCESS:0", text(RebateServiceHelper.verifySaleOrderRebateAccountAmount(Arrays.asList(so1)), so1));

        setting(ORDER, T1, "1", "2", "");
        // Setting present but the rebate switch off: still not processed.
        save(fill(param, "isuserebateamount", false));
        assertEquals("SO-1:NOPROCESS:0", text(RebateServiceHelper.verifySaleOrderRebateAccountAmount(Arrays.asList(so1)), so1));

        // Clearing the store drops the setting and parameter saved above, hence the setting is
        // saved again.
        DataStore.clear();
        setting(ORDER, T1, "1", "2", "");
        save("ocdbd_sysparam", "isenablebalmodel", true);
        DynamicObject so2 = order(ORDER, "SO-2", T1, 40, "1", 0);
        // In the balance model no rebate account exists, yet the order is credited its whole
        // receivable of 40.
        assertEquals("SO-2:PAYMENT:40", text(RebateServiceHelper.verifySaleOrderRebateAccountAmount(Arrays.asList(so2)), so2));
    }

    @Test
    void rs1_changeBillIsCheckedAgainstItsSourceBillType() {
        setting(ORDER, T1, "1", "2", "");
        // The change bill's own bill type is 0, so only the source bill type set below can match
        // the T1 setting.
        DynamicObject change = order("ocbsoc_xsaleorder", "X-1", 0, 30, "2", 5);
        change.set("sourcebilltype", T1);
        change.set("changebillno", "X-1");
        account(change.getLong("balancechannelid_id"));
        // No system parameter is saved yet, and the change bill still pays 25 of its receivable 30
        // with 5 recorded as old used amount.
        assertEquals("X-1:PAYMENT:25", text(RebateServiceHelper.verifySaleOrderRebateAccountAmount(Arrays.asList(change)), change));

        save("ocdbd_sysparam", "isuserebateamount", true);
        // A source type without a setting leaves the bill unprocessed even with rebates switched
        // on.
        change.set("sourcebilltype", T9);
        assertEquals("X-1:NOPROCESS:0", text(RebateServiceHelper.verifySaleOrderRebateAccountAmount(Arrays.asList(change)), change));
    }

    @Test
    void rs2_firstEnabledSettingPerBillType() {
        setting(ORDER, T1, "1", "2", "1");
        setting(ORDER, T1, "1", "1", "");
        setting(ORDER, T2, "0", "2", "");
        setting(ORDER, T9, "1", "0", "");
        setting("ocbsoc_returnorder", T2, "1", "2", "");

        Map<Long, String> expected = new HashMap<>();
        expected.put(T1, "1_1_2_1");
        // Only T1 appears, valued by its first setting as control type, control time, update time
        // and pay type joined by underscores. The second T1 setting is passed over, T2's is
        // disabled, T9's with update time "0" is left out, and the return-order setting belongs to
        // another entity.
        assertEquals(expected, RebateServiceHelper.getMoneyUseSettingDataMap(ORDER));
    }

    @Test
    void rs3_billsMatchSettingByTimePayTypeAndDimensions() {
        // T1 needs pay type "1" with logic "0"; T2 has no pay type and logic "1"; both use org 2,
        // sale channel 3 and channel 4.
        setting("ocbsoc_returnorder", T1, "1", "2", "1", new Object[]{2L, 3L, 4L, "0"});
        setting("ocbsoc_returnorder", T2, "1", "2", "", new Object[]{2L, 3L, 4L, "1"});
        DynamicObject[] returns = {
                returnOrder(T1, "1", 4L), returnOrder(T1, "2", 4L), returnOrder(T1, "1", 9L), returnOrder(T2, "1", 4L), returnOrder(T9, "1", 4L)};

        Map<Long, Boolean> matched = RebateServiceHelper.isMatchMoneyUseSetting(returns);

        // Only the first return matches: the second differs in pay type, the third has return
        // channel 9 instead of 4, the fourth is of T2 and the fifth has no setting.
        assertEquals(Arrays.asList(true, false, false, false, false), Arrays.stream(returns).map(r -> matched.get((Long) r.getPkValue())).collect(Collectors.toList()));
        // The bill that matched still reports false when asked for the SUBMIT control time.
        assertEquals(false, RebateServiceHelper.isEnablePaymentRebateAccount(returns, ControlTimeEnum.SUBMIT).get((Long) returns[0].getPkValue()));

        setting(ORDER, T1, "1", "2", "");
        // For sale orders the answer follows the bill type: T1 has an enabled setting, T9 has
        // none.
        assertEquals(true, RebateServiceHelper.isEnablePaymentRebateAccount(order(ORDER, "SO-1", T1, 30, "1", 0)));
        assertEquals(false, RebateServiceHelper.isEnablePaymentRebateAccount(order(ORDER, "SO-2", T9, 30, "1", 0)));
    }

    /**
     * Return orders use their own field names, billtype, saleorg, salechannel and returnchannel,
     * the last being what the third dimension is compared with in the case above.
     */
    private static DynamicObject returnOrder(long billType, String payType, long returnChannel) {
        return save("ocbsoc_returnorder", "billtype", billType, "paytype", payType, "saleorg", 2L, "salechannel", 3L, "returnchannel", returnChannel);
    }
}
