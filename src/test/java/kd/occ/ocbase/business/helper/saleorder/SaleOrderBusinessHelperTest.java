/*
 * Exercises SaleOrderBusinessHelper against the test store, one behaviour per test. The areas
 * covered are combination lines, money rules, warehouse defaults and inventory matching, reserve
 * rows, delivery status, discounts, saleable-item checks, pushes, exchange rates, org lookups,
 * channel defaults, balances, receipt offsets, price fetching and the filling of a new order.
 * Shared fixtures come from SaleOrderMatchInventoryHelperTest, while orgs() and newOrder() build
 * an org tree and a complete order. The private helpers values(), subs() and number() turn results
 * into space-separated text, so each assertion compares a single string.
 */
package kd.occ.ocbase.business.helper.saleorder;

import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.CHANNEL;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.ORG;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.STOCKORG;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.order;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.plan;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.qty;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.stock;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceBotp;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;

class SaleOrderBusinessHelperTest extends StoreTestBase {

    /** The values of the fields, base data as its id, amounts as plain text: "a b c". */
    private static String values(DynamicObject obj, String... names) {
        return Arrays.stream(names).map(name -> {
            // A field stored as base data is read through its _id property when the object has
            // one, so references print as ids.
            Object value = obj.containsProperty(name + "_id") ? obj.get(name + "_id") : obj.get(name);
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            // BigDecimals are formatted by qty(), which the expected strings show as plain numbers
            // such as 43.2; anything else, null included, goes through String.valueOf.
            return value instanceof BigDecimal ? qty((BigDecimal) value) : String.valueOf(value);
        }).collect(Collectors.joining(" "));
    }

    private static DynamicObject line(DynamicObject order, int i) {
        return order.getDynamicObjectCollection("itementry").get(i);
    }

    private static Object id(DynamicObject obj) {
        return obj.getPkValue();
    }

    @Test
    void so1_childLinesOfSelectedComboLines() {
        // The combo item carries item type 1; the second item has no type.
        DynamicObject combo = save("ocdbd_iteminfo", "itemtypeid", save("ocdbd_itemtype", "id", 1L));
        DynamicObject order = create("ocbsoc_saleorder");
        DynamicObjectCollection lines = order.getDynamicObjectCollection("itementry");
        fill(lines.addNew(), "itemid", combo);
        fill(lines.addNew(), "itemid", save("ocdbd_iteminfo", "number", "plain"));
        save(order);
        fill(lines.addNew(), "id", 90L, "combineparentid", line(order, 0).getPkValue());
        fill(lines.addNew(), "id", 91L, "combineparentid", line(order, 1).getPkValue());

        // Both parents are selected, yet only 90 comes back: a selected parent whose item lacks
        // that type contributes no children.
        assertEquals(Collections.singletonList(90L), SaleOrderBusinessHelper.getCombineSubEntryIdList(order,
                Arrays.asList((Long) line(order, 0).getPkValue(), (Long) line(order, 1).getPkValue())));
    }

    @Test
    void so2_moneyRuleRatesPerOrderAndAccountType() {
        Date day = new Date();
        // Rule for settle org 5, valid from a day before now to a day after, at 40 percent with
        // the share flag on and enabled.
        save("ocdbd_moneyrule", "settleorg", 5L, "accounttype", 0L, "startdate", new Date(day.getTime() - 86400000L),
                "enddate", new Date(day.getTime() + 86400000L), "amountrate", 40, "sharepercent", true, "enable", "1");
        // The receivable total of 1000 is what the 40 percent applies to.
        DynamicObject order = create("ocbsoc_saleorder", "settleorgid", 5L, "orderchannelid", CHANNEL, "orderdate", day, "sumreceivableamount", 1000);
        DynamicObject cash = save("ocdbd_accounttype", "accounttype", "A");
        // Two receipt rows, one per account type, yet the resulting map holds a single entry.
        fill(order.getDynamicObjectCollection("recentryentity").addNew(), "accounttypeid", cash);
        fill(order.getDynamicObjectCollection("recentryentity").addNew(), "accounttypeid", save("ocdbd_accounttype", "accounttype", "C"));
        DynamicObject[] orders = {order};

        Map<String, OcdbdMoneyRuleResult> byAccount = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(orders);
        assertEquals(1, byAccount.size());
        // For the cash account the result is enabled, with rate 40 and amount 1000 × 40 / 100 =
        // 400, and the share flag is kept.
        OcdbdMoneyRuleResult result = SaleOrderBusinessHelper.getMoneyRuleResultByParam(byAccount,
                new OcdbdMoneyRuleParam(5L, CHANNEL, day, (Long) cash.getPkValue(), BigDecimal.ZERO));
        assertEquals("1 40 400 true", result.getEnable() + " " + qty(result.getAmountRate()) + " " + qty(result.getAmount()) + " " + result.isSharePercent());
        // An account type with no rule gives a disabled result with zero rate and no share flag,
        // which still carries the requested account type id 7.
        result = SaleOrderBusinessHelper.getMoneyRuleResultByParam(byAccount, new OcdbdMoneyRuleParam(5L, CHANNEL, day, 7L, BigDecimal.ZERO));
        assertEquals("0 0 false 7", result.getEnable() + " " + qty(result.getAmountRate()) + " " + result.isSharePercent() + " " + result.getAccountTypeId());
        // Looked up by the order itself against the account-keyed map, the result is enabled at
        // rate 30.
        assertEquals("1 30", SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(byAccount, order).getEnable() + " "
                + qty(SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(byAccount, order).getAmountRate()));
        // The map built with null and false answers the rule's own 40 for the same order.
        Map<String, OcdbdMoneyRuleResult> perOrder = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(orders, null, false);
        assertEquals("40", qty(SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(perOrder, order).getAmountRate()));
    }

    @Test
    void so3_defaultChannelWarehouseFillsUnplannedSubLines() {
        world();
        // Three warehouses of channel 30: an audited plain one over w1, the audited default over
        // w2, and an unaudited default over ERP warehouse 9.
        save("ococic_warehouse", "ownerchannelid", 30L, "status", "C", "enable", "1", "erpstockorgid", STOCKORG, "erpwarehouseid", SaleOrderMatchInventoryHelperTest.w1);
        DynamicObject byDefault = save("ococic_warehouse", "ownerchannelid", 30L, "status", "C", "enable", "1", "isdefault", true,
                "erpstockorgid", STOCKORG, "erpwarehouseid", SaleOrderMatchInventoryHelperTest.w2);
        save("ococic_warehouse", "ownerchannelid", 30L, "status", "A", "isdefault", true, "erpstockorgid", STOCKORG, "erpwarehouseid", 9L);
        DynamicObject order = plan(order("SO1", 1, 1), 0, SaleOrderMatchInventoryHelperTest.w1, 2);
        fill(line(order, 1).getDynamicObjectCollection("subentryentity").addNew(), "sub_baseqty", 2);

        // The unaudited default is passed over, so the audited default is the answer; channel 31
        // has no warehouse and gets null.
        assertEquals(id(byDefault), SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(30L));
        assertNull(SaleOrderBusinessHelper.getDefaultChannelWarehouse(31L));
        // Only the sub-line without a warehouse is filled, with the channel default's ERP
        // warehouse W2; W1 stays as planned.
        SaleOrderBusinessHelper.setWarhouseByDistributionChalId(order.getDynamicObjectCollection("itementry"), 30L);
        assertEquals("W1 W2", line(order, 0).getDynamicObjectCollection("subentryentity").get(0).getDynamicObject("sub_warehouseid").getString("number")
                + " " + line(order, 1).getDynamicObjectCollection("subentryentity").get(0).getDynamicObject("sub_warehouseid").getString("number"));
    }

    @Test
    void so4_reserveRowPerDeliveryPlanSubLine() {
        world();
        DynamicObject order = plan(plan(order("SO1", 3), 0, SaleOrderMatchInventoryHelperTest.w1, 4), 0, SaleOrderMatchInventoryHelperTest.w2, 2);
        // The second sub-line's id is fixed at 77 so its reserve row can be recognised.
        line(order, 0).getDynamicObjectCollection("subentryentity").get(1).set("id", 77L);
        // A leftover reserve row. After the call there are 2 rows, not 3, so existing reserve rows
        // are replaced rather than kept.
        order.getDynamicObjectCollection("reserveitementry").addNew();

        SaleOrderBusinessHelper.createReserveEntryColl(new DynamicObject[]{order});
        DynamicObjectCollection reserves = order.getDynamicObjectCollection("reserveitementry");
        assertEquals(2, reserves.size());
        assertEquals("2 77 77 2 " + id(SaleOrderMatchInventoryHelperTest.w2) + " " + id(SaleOrderMatchInventoryHelperTest.material) + " "
                + id(SaleOrderMatchInventoryHelperTest.box), values(reserves.get(1), "seq", "id", "reservedetailid", "reservebaseqty",
                "reservewarehouseid", "reservematerialid", "reserveunitid"));
    }

    @Test
    void so5_deliveryStatusFromOutStockQuantities() {
        // An audited order with a plain line of base qty 4 and a combination line of base qty 2.
        DynamicObject order = create("ocbsoc_saleorder", "billstatus", "C");
        fill(order.getDynamicObjectCollection("itementry").addNew(), "approvebaseqty", 4);
        fill(order.getDynamicObjectCollection("itementry").addNew(), "combinationid", 5L, "approvebaseqty", 2);
        assertEquals("C", SaleOrderBusinessHelper.getOrderBillStatus(order));
        line(order, 1).set("totaloutstockbaseqty", 1);
        assertEquals("D", SaleOrderBusinessHelper.getOrderBillStatus(order));
        line(order, 0).set("totaloutstockbaseqty", 4);
        assertEquals("E", SaleOrderBusinessHelper.getOrderBillStatus(order));
    }

    @Test
    void so6_discountChoiceByPromotionType() {
        StringBuilder choices = new StringBuilder();
        // Each promotion type is tried with amounts 10 and 1. Flag 0 prints as P and flag 1 as D,
        // so every type adds three characters to the string.
        for (PromotionDiscounTypeEnum type : PromotionDiscounTypeEnum.values()) {
            boolean[] choice = SaleOrderBusinessHelper.getDiscountType(type.getValue(), BigDecimal.TEN, BigDecimal.ONE);
            choices.append(choice[0] ? "P" : "-").append(choice[1] ? "D " : "- ");
        }
        // An empty type with the amounts swapped gets neither flag.
        boolean[] none = SaleOrderBusinessHelper.getDiscountType("", BigDecimal.ONE, BigDecimal.TEN);
        assertEquals("P- PD -D P- --", choices.toString() + (none[0] ? "P" : "-") + (none[1] ? "D" : "-"));
    }

    @Test
    void so7_plannedDeductionSummedPerLine() {
        DynamicObjectCollection promotions = create("ocbsoc_saleorder").getDynamicObjectCollection("promotion_entry");
        fill(promotions.addNew(), "orderentryid", 1L, "planedeductamount", 3);
        fill(promotions.addNew(), "orderentryid", 1L, "planedeductamount", "2.5");
        fill(promotions.addNew(), "orderentryid", 2L, "planedeductamount", 0);
        Map<Long, BigDecimal> amounts = SaleOrderBusinessHelper.getPlaneDeductAmountMap(promotions);
        assertEquals(Collections.singletonMap(1L, "5.5"), amounts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> qty(e.getValue()))));
    }

    @Test
    void so8_componentsOfCombosOnSale() {
        // Combo 8 is audited and on sale, with components 81 × 2 and 82 × 1; combo 9 is not on
        // sale and contributes no rows.
        DynamicObject combo = create("ocdbd_itemcombination", "combitemid", 8L, "status", "C", "isonsell", true);
        fill(combo.getDynamicObjectCollection("entryentity").addNew(), "item", 81L, "qty", 2);
        fill(combo.getDynamicObjectCollection("entryentity").addNew(), "item", 82L, "qty", 1);
        save(combo);
        save("ocdbd_itemcombination", "combitemid", 9L, "status", "C", "isonsell", false);
        DynamicObjectCollection rows = SaleOrderBusinessHelper.queryCombineItemDynColl(new Object[]{8L, 9L});
        assertEquals("81:2 82:1", rows.stream().map(r -> r.getLong("entryentity.item") + ":" + qty(r.getBigDecimal("entryentity.qty")))
                .collect(Collectors.joining(" ")));
    }

    @Test
    void so9_itemsOutOfTheSaleableRange() {
        save("ocdbd_sysparam", "itemstatuscontrol", "1,2");
        DynamicObject channel = save("ocdbd_channel", "number", "CH");
        save("ocdbd_channel_authorize", "saleorg", ORG, "orderchannel", id(channel));
        DynamicObject listed = save("ocdbd_iteminfo", "number", "A");
        DynamicObject unlisted = save("ocdbd_iteminfo", "number", "B");
        // Both items are first set with flag 0 for ORG, then only the listed item with flag 1,
        // which leaves the unlisted item outside ORG's saleable range.
        ItemBusinessHelper.updateItemUpManage(ORG, new ArrayList<>(Arrays.asList((Long) id(listed), (Long) id(unlisted))), "0");
        ItemBusinessHelper.updateItemUpManage(ORG, new ArrayList<>(Collections.singletonList((Long) id(listed))), "1");
        // The unlisted item is listed only for another sale org, 602, which does not count for an
        // order of ORG.
        save("ocdbd_channel_authorize", "saleorg", 602L, "orderchannel", id(channel));
        ItemBusinessHelper.updateItemUpManage(602L, new ArrayList<>(Collections.singletonList((Long) id(unlisted))), "1");
        DynamicObject order = create("ocbsoc_saleorder", "saleorgid", save("bos_org", "id", ORG), "orderchannelid", channel);
        fill(order.getDynamicObjectCollection("itementry").addNew(), "itemid", listed);
        fill(order.getDynamicObjectCollection("itementry").addNew(), "itemid", unlisted);
        // The third line repeats the unlisted item as a gift (ispresent) and is not reported.
        fill(order.getDynamicObjectCollection("itementry").addNew(), "itemid", unlisted, "ispresent", true);

        // The result maps the item id to a message naming row 2 and item B.
        assertEquals(Collections.singletonMap(id(unlisted), "第2行商品明细中的商品“B”不在可销商品范围内。"),
                SaleOrderBusinessHelper.verifySaleControlItemIdBySaleOrder(order));
        line(order, 0).set("srcbillentity", create("bos_entityobject", "id", "ocbsoc_saleorder"));
        assertTrue(SaleOrderBusinessHelper.verifySaleControlItemIdBySaleOrder(order).isEmpty());
    }

    @Test
    void so10_pushesAuditedOrdersIntoSubmittedOrders() {
        // Audited order SO1 with one line of 2 units of material M.
        DynamicObject source = create("ocbsoc_saleorder", "billno", "SO1", "billstatus", "C");
        fill(source.getDynamicObjectCollection("itementry").addNew(), "materialid", save("bd_material", "number", "M"), "qty", 2);
        save(source);

        OperationResult result = SaleOrderBusinessHelper.autoPushSaleOrderBill(new DynamicObject[]{source});
        assertTrue(result.isSuccess());
        // The pushed order is found through its lines' srcbillid; it comes out in status B with
        // qty 2.
        assertEquals("B 2", values(QueryServiceHelper.queryOne("ocbsoc_saleorder", "billstatus,itementry.qty qty",
                new QFilter("itementry.srcbillid", "=", id(source)).toArray()), "billstatus", "qty"));
        // A null array answers null.
        assertNull(SaleOrderBusinessHelper.autoPushSaleOrderBill(null));
    }

    @Test
    void so11_rateFromTheSettleOrgsAccountingSystem() {
        // Org 5's accounting system uses rate table 6 with base currency 7.
        save("bd_accountingsys_base", "baseacctorg", 5L, "exratetable", 6L, "basecurrrency", 7L);
        save("bd_exrate", "exratetable", 6L, "orgcur", 8L, "cur", 7L, "excval", 6, "effectdate", new Date(0));
        // Two rates from currency 8 to 7 in table 6: 6 effective from the epoch and 7.1 from one
        // day later.
        save("bd_exrate", "exratetable", 6L, "orgcur", 8L, "cur", 7L, "excval", "7.1", "effectdate", new Date(86400000L));
        DynamicObject system = SaleOrderBusinessHelper.getAccountingSysbase(5L);
        assertEquals("6 7", values(system, "exratetable", "basecurrrency"));
        assertNull(SaleOrderBusinessHelper.getAccountingSysbase(0L));
        // Now picks the latest rate in effect, 7.1. One hour after the epoch only the first rate
        // is in effect, giving 6. The reverse pair 7 to 8 has no row and gives 1, as does a
        // currency against itself.
        assertEquals("7.1 6 1 1", qty(SaleOrderBusinessHelper.getExchangeRate(8L, 7L, 6L, new Date()))
                + " " + qty(SaleOrderBusinessHelper.getExchangeRate(8L, 7L, 6L, new Date(3600000L)))
                + " " + qty(SaleOrderBusinessHelper.getExchangeRate(7L, 8L, 6L, new Date()))
                + " " + qty(SaleOrderBusinessHelper.getExchangeRate(8L, 8L, 6L, new Date())));
    }

    @Test
    void so12_defaultOrderLineType() {
        // With no line types stored, the fixed default id is answered.
        assertEquals(1275450144497713152L, SaleOrderBusinessHelper.getDefaultOrderlinetypeId());
        // A disabled default, which must be skipped.
        save("ocdbd_orderlinetype", "isdefault", true, "enable", "0");
        DynamicObject lineType = save("ocdbd_orderlinetype", "isdefault", true, "enable", "1", "issale", true);
        // Account use model A takes the enabled stored default; model B still gets the fixed id.
        assertEquals(id(lineType), SaleOrderBusinessHelper.getDefaultOrderlinetypeId(create("ocbsoc_saleorder", "accountusemodel", "A")));
        assertEquals(1275450144497713152L, SaleOrderBusinessHelper.getDefaultOrderlinetypeId(create("ocbsoc_saleorder", "accountusemodel", "B")));
        assertTrue(SaleOrderBusinessHelper.getDefaultOrderlinetype().getBoolean("issale"));
    }

    /** Company 11 over region 12 (pattern 9) over department 13, in view 01; returns the department. */
    private static long orgs() {
        // 11 is the company; 12 shares its pattern 9, while 13 has pattern 3.
        save("bos_org", "id", 11L, "iscompany", true, "orgpattern", 9L);
        save("bos_org", "id", 12L, "orgpattern", 9L);
        save("bos_org", "id", 13L, "orgpattern", 3L);
        // Structure rows of view 01 place 12 under 11, 13 under 12, and ORG directly under 11,
        // with levels from 1 to 3.
        save("bos_org_structure", "view", "01", "org", 12L, "parent", 11L, "level", 2);
        save("bos_org_structure", "view", "01", "org", 13L, "parent", 12L, "level", 3);
        save("bos_org_structure", "view", "01", "org", 11L, "level", 1);
        save("bos_org_structure", "view", "01", "org", ORG, "parent", 11L, "level", 2);
        return 13L;
    }

    @Test
    void so13_regionIsTheDeepestOrgOfTheRegionPattern() {
        long department = orgs();
        // Without an org pattern in the system parameters, no region is found and 0 is answered.
        assertEquals(0L, SaleOrderBusinessHelper.getRegionidByDepartment(department));
        save("ocdbd_sysparam", "orgpattern", 9L);
        // With pattern 9, climbing from 13 stops at 12, the deepest pattern-9 org above it, even
        // though company 11 higher up has the same pattern.
        assertEquals(12L, SaleOrderBusinessHelper.getRegionidByDepartment(department));
        // A department that is itself of the pattern answers itself.
        assertEquals(12L, SaleOrderBusinessHelper.getRegionidByDepartment(12L));
    }

    @Test
    void so14_channelSaleOrgRows() {
        DynamicObject channel = create("ocdbd_channel");
        // Org 5 appears on two rows (salers 51 and 52), and org 6 on one.
        fill(channel.getDynamicObjectCollection("slaeorginfo").addNew(), "saleorginfonum", 5L, "saler", 51L);
        fill(channel.getDynamicObjectCollection("slaeorginfo").addNew(), "saleorginfonum", 6L, "saler", 61L);
        fill(channel.getDynamicObjectCollection("slaeorginfo").addNew(), "saleorginfonum", 5L, "saler", 52L);
        assertEquals(2, SaleOrderBusinessHelper.getChannelSaleOrgInfoList(channel, 5L).size());
        // The default row for org 6 is its only row, saler 61; a null channel answers null.
        assertEquals(61L, SaleOrderBusinessHelper.getDefaultChannelSaleOrgInfoList(channel, 6L).getLong("saler_id"));
        assertNull(SaleOrderBusinessHelper.getDefaultChannelSaleOrgInfoList(null, 5L));
    }

    @Test
    void so15_defaultAddressOfTheChannelCachedOnThePage() {
        // Three addresses: an audited one that is not the default, the audited default, and an
        // unaudited default that must be ignored.
        save("ocdbd_channel_address", "orderchannel", CHANNEL, "status", "C", "contactname", "李四");
        DynamicObject address = save("ocdbd_channel_address", "orderchannel", CHANNEL, "status", "C", "isdefault", true, "contactname", "张三", "address", 9L);
        save("ocdbd_channel_address", "orderchannel", CHANNEL, "status", "A", "isdefault", true, "contactname", "王五");
        Map<String, String> cache = new HashMap<>();
        // A map-backed page cache, so the test can show that a later lookup is answered from it.
        IPageCache pageCache = new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }
        };

        // The default address's id, contact and address id come back, and are put in the cache.
        Map<Object, Object> map = SaleOrderBusinessHelper.getDefaultChannelAddress(CHANNEL, pageCache);
        assertEquals(id(address) + " 张三 9", map.get("id") + " " + map.get("contactname") + " " + map.get("address"));
        // After the default is deleted from the store, the same cache still answers its contact.
        // Without a cache, the lookup falls back to the remaining audited address. Channel 0
        // answers null.
        DeleteServiceHelper.delete("ocdbd_channel_address", new QFilter("id", "=", id(address)).toArray());
        assertEquals("张三", SaleOrderBusinessHelper.getDefaultChannelAddress(CHANNEL, pageCache).get("contactname"));
        assertEquals("李四", SaleOrderBusinessHelper.getDefaultChannelAddress(CHANNEL, null).get("contactname"));
        assertNull(SaleOrderBusinessHelper.getDefaultChannelAddress(0L, null));
    }

    @Test
    void so16_vehiclesOfAChannel() {
        // An audited, enabled vehicle serving CHANNEL and channel 4; the disabled vehicle for
        // CHANNEL must be left out.
        DynamicObject vehicle = create("ocdbd_vehicle", "status", "C", "enable", "1");
        fill(vehicle.getDynamicObjectCollection("channelentryentity").addNew(), "channelid", CHANNEL);
        fill(vehicle.getDynamicObjectCollection("channelentryentity").addNew(), "channelid", 4L);
        save(vehicle);
        DynamicObject disabled = create("ocdbd_vehicle", "status", "C", "enable", "0");
        fill(disabled.getDynamicObjectCollection("channelentryentity").addNew(), "channelid", CHANNEL);
        save(disabled);
        // queryVehicle maps the channel to the list of its vehicle ids. Channel 4 gets that same
        // vehicle as its default, and channel 5, which has none, gets 0.
        assertEquals(Collections.singletonMap(CHANNEL, Collections.singletonList(id(vehicle))), SaleOrderBusinessHelper.queryVehicle(CHANNEL));
        assertEquals(id(vehicle), SaleOrderBusinessHelper.getDefaultVehicleId(4L));
        assertEquals(0L, SaleOrderBusinessHelper.getDefaultVehicleId(5L));
    }

    @Test
    void so17_settleOrgIsTheCompanyAboveTheSalesOrg() {
        orgs();
        // ORG sits directly under company 11, which becomes its settle org; for 11 itself, 0 is
        // answered.
        assertEquals(11L, SaleOrderBusinessHelper.getDefaultSettleOrgId(ORG));
        assertEquals(0L, SaleOrderBusinessHelper.getDefaultSettleOrgId(11L));
    }

    @Test
    void so19_rebateAccountBalance() {
        // A balance of 150, with 50 of it occupied.
        save("occba_rebateaccount", "settleorg", 1L, "customer", 7L, "channel", CHANNEL, "salechannel", 3L,
                "accounttype", 9L, "currency", 5L, "balance", 150, "occupiedamount", 50);
        // Available is 150 − 50 = 100; currency 0 matches no account and gives 0.
        assertEquals("100", qty(SaleOrderBusinessHelper.getAvailableBalanceAmount(1L, 7L, CHANNEL, 3L, 5L, 9L)));
        assertEquals("0", qty(SaleOrderBusinessHelper.getAvailableBalanceAmount(1L, 7L, CHANNEL, 3L, 0L, 9L)));
    }

    @Test
    void so20_auditedEnabledReceiptOffsetsInUseOrder() {
        DynamicObject account = save("ocdbd_accounttype", "issupportitem", true);
        // R1 and R2 are auto-used with sequences 2 and 1. R3 is type 2 without auto use, R4 is
        // type 3, and R5 is not audited.
        save("ocdbd_receiptoffset", "number", "R1", "type", "1", "status", "C", "enable", "1", "autouseseq", 2, "isautouse", true);
        save("ocdbd_receiptoffset", "number", "R2", "type", "2", "status", "C", "enable", "1", "autouseseq", 1, "isautouse", true, "moneyaccountid", account);
        save("ocdbd_receiptoffset", "number", "R3", "type", "2", "status", "C", "enable", "1");
        save("ocdbd_receiptoffset", "number", "R4", "type", "3", "status", "C", "enable", "1");
        save("ocdbd_receiptoffset", "number", "R5", "type", "2", "status", "A", "enable", "1");
        // The general list keeps the audited, enabled offsets of types 1 and 2. Auto-used ones
        // come first by their sequence (R2 before R1), then R3; R4 and R5 are left out.
        assertEquals("R2 R1 R3", SaleOrderBusinessHelper.getReceiptOffsetDynObjColl().stream()
                .map(r -> number("ocdbd_receiptoffset", r.get("id"))).collect(Collectors.joining(" ")));
        // Payment offsets are the type 2 ones only, and the first row carries the money account's
        // issupportitem flag.
        DynamicObjectCollection payments = SaleOrderBusinessHelper.getPaymentReceiptOffsetDynObjColl();
        assertEquals("R2 R3", payments.stream().map(r -> number("ocdbd_receiptoffset", r.get("id"))).collect(Collectors.joining(" ")));
        assertTrue(payments.get(0).getBoolean("moneyaccountid.issupportitem"));
    }

    /**
     * Reads a record's number by id, so query results can be printed by number.
     */
    private static String number(String entity, Object id) {
        return QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", id).toArray()).getString("number");
    }

    /** Each sub-line of the order's line as "W1 6 3": its warehouse's number (- for none), base qty and qty. */
    private static String subs(DynamicObject order, int i) {
        return line(order, i).getDynamicObjectCollection("subentryentity").stream().map(sub -> (sub.getDynamicObject("sub_warehouseid") == null ? "-"
                : sub.getDynamicObject("sub_warehouseid").getString("number")) + " " + values(sub, "sub_baseqty", "sub_qty")).collect(Collectors.joining(", "));
    }

    @Test
    void so18_deliveryPlanSplitAcrossWarehousesByStock() {
        // Inventory matching and reservation are switched on, with stock of 6 at w1 and 10 at w2.
        world("isinventorymatch", true, "isinvreserve", true);
        SaleOrderMatchInventoryHelperTest.rules();
        stock("entity", SaleOrderMatchInventoryHelperTest.w1, 6);
        stock("entity", SaleOrderMatchInventoryHelperTest.w2, 10);
        // Order SO1 with lines of qty 4 and 20, saved before matching.
        DynamicObject order = save(order("SO1", 4, 20));

        SaleOrderBusinessHelper.matchInventoryByBill(new DynamicObject[]{order});
        assertEquals("W1 6 3, W2 2 1", subs(order, 0));
        assertEquals("W1 40 20", subs(order, 1));
        line(order, 1).set("approveqty", 3);
        line(order, 1).set("approvebaseqty", 6);
        assertNull(SaleOrderBusinessHelper.inventoryMatchByEntry(order, line(order, 1), true));
        assertEquals("W1 6 3 926596971228197888", subs(order, 1) + " " + values(line(order, 1).getDynamicObjectCollection("subentryentity").get(0),
                "distributionmodeid"));
    }

    /** A sale price list of ORG for the customer in the currency: the item at 12 a BOX, less 10%. */
    private static void priceList(Object customer, DynamicObject currency) {
        DynamicObject list = create("ocdbd_pricelist", "saleorg", ORG, "customer", customer, "currency", currency.getPkValue());
        fill(list.getDynamicObjectCollection("entryentity").addNew(), "item", SaleOrderMatchInventoryHelperTest.item.getPkValue(),
                "unit", SaleOrderMatchInventoryHelperTest.box.getPkValue(), "price", 12, "discounttype", "A", "discount", 10);
        save(list);
    }

    @Test
    void so21_pricesFetchedInBatchPerLine() {
        world();
        // A currency with 2 amount decimals, in which the price list and both orders are settled.
        DynamicObject usd = save("bd_currency", "amtprecision", 2);
        priceList(CHANNEL, usd);
        DynamicObject[] orders = {order("SO1", 4, 1), order("SO2", 2)};
        for (DynamicObject order : orders) {
            fill(order, "settlecurrencyid", usd, "istax", true);
        }
        line(orders[0], 1).set("combineparentid", 5L);
        List<PriceFetchParam> params = new ArrayList<>(Collections.singletonList(new SaleOrderFetchTaxPriceBotp(orders[0]).builderPriceFetchParam(0)));

        SaleOrderBusinessHelper.setTaxPriceByPriceFetchResult(orders, params);
        assertEquals("12 1.2 43.2, 0, 0", values(line(orders[0], 0), "taxprice", "pricediscount", "taxamount") + ", "
                + values(line(orders[0], 1), "taxprice") + ", " + values(line(orders[1], 0), "taxprice"));
        // With price merging switched on, the fetched price also reaches SO2's line: 2 × 10.8 =
        // 21.6.
        save("ocdbd_sysparam", "ismergetprice", true);
        SaleOrderBusinessHelper.setTaxPriceByPriceFetchResult(orders, params);
        assertEquals("12 21.6", values(line(orders[1], 0), "taxprice", "taxamount"));
    }

    /**
     * A new order of ORG (under company 11) for channel CH (its customer, currency USD, authorization with 3 days' lead time,
     * saler in department 13, default address, vehicle), bill type 7 (trade type 1, business type 8), settled in USD by company 11
     * (base currency CNY, 1 USD = 7 CNY); a line of 4 BOX at 10, tax 13%. Answers the order; the channel's id is its "remark".
     */
    private static DynamicObject newOrder() {
        // Price kneading and reservation are switched on, with 10 in stock at w1.
        world("iskneadprice", true, "isinvreserve", true);
        stock("entity", SaleOrderMatchInventoryHelperTest.w1, 10);
        orgs();
        // Pattern 9 lets the region resolve to 12 from department 13.
        save("ocdbd_sysparam", "orgpattern", 9L);
        DynamicObject usd = save("bd_currency", "amtprecision", 2);
        DynamicObject cny = save("bd_currency", "amtprecision", 2);
        save("bd_accountingsys_base", "baseacctorg", 11L, "exratetable", 6L, "basecurrrency", cny);
        // One USD is 7 CNY in table 6, from the epoch on.
        save("bd_exrate", "exratetable", 6L, "orgcur", usd, "cur", cny, "excval", 7, "effectdate", new Date(0));
        DynamicObject channel = create("ocdbd_channel", "number", "CH", "customer", save("bd_customer", "number", "C1"), "currency", usd,
                "iscontrolorderqty", true);
        // The channel's sale-org row for ORG names department 12.
        fill(channel.getDynamicObjectCollection("slaeorginfo").addNew(), "saleorginfonum", ORG, "department", 12L);
        Object channelId = id(save(channel));
        save("ocdbd_channel_authorize", "saleorg", ORG, "orderchannel", channelId, "leadtime", 3);
        DynamicObject saler = create("bos_user", "number", "U1");
        fill(saler.getDynamicObjectCollection("entryentity").addNew(), "dpt", 13L);
        // The saler's department, 13, is what fills the order's department.
        save("ocdbd_customersaler", "channel", channelId, "saler", save(saler));
        save("ocdbd_channel_address", "orderchannel", channelId, "status", "C", "isdefault", true, "contactname", "张三", "address", 9L, "address2", "路1号");
        DynamicObject vehicle = create("ocdbd_vehicle", "number", "V1", "status", "C", "enable", "1");
        fill(vehicle.getDynamicObjectCollection("channelentryentity").addNew(), "channelid", channelId);
        save(vehicle);
        save("ocbsoc_saleorder_btparam", "billtypeid", 7L, "customerowner", "A", "businesstype", 8L, "tradetype", "1");
        // The fixed default line type is stored with issale, so the filled line shows that flag.
        save("ocdbd_orderlinetype", "id", 1275450144497713152L, "issale", true);
        save(fill(SaleOrderMatchInventoryHelperTest.material, "taxrate", save("bd_taxrate", "taxrate", 13)));
        save(fill(SaleOrderMatchInventoryHelperTest.item, "iskneadprice", true));
        DynamicObject order = fill(order("SO1", 4), "orderchannelid", BusinessDataServiceHelper.loadSingle(channelId, "ocdbd_channel"),
                "settleorgid", BusinessDataServiceHelper.loadSingle(11L, "bos_org"), "settlecurrencyid", usd, "billtypeid", 7L, "istax", true,
                "remark", channelId.toString());
        fill(line(order, 0), "materialid", SaleOrderMatchInventoryHelperTest.material, "itemid", SaleOrderMatchInventoryHelperTest.item, "taxprice", 10);
        return order;
    }

    @Test
    void so22_fillsANewOrderFromChannelOrgAndItemData() {
        // Settle org and currency are cleared so autoLoadSaleOrderData has to fill them. The
        // exchange rate 7 and table 6 in the result match company 11's accounting system.
        DynamicObject order = fill(newOrder(), "settleorgid", null, "settlecurrencyid", null);
        String channel = order.getString("remark");
        SaleOrderBusinessHelper.autoLoadSaleOrderData(order);

        // Department 13 comes from the saler, region 12 from the pattern-9 climb, and business
        // type 8 from the bill-type parameters. Both the rebate channel and the price channel are
        // the order's channel.
        assertEquals("A A 1 13 12 7 6 8 1 1 A " + channel + " " + channel + " true 0 B", values(order, "billstatus", "supplyrelation", "paytype",
                "departmentid", "regionid", "exchangerate", "exchangeratetable", "businesstypeid", "pursalemodel", "version", "closestatus",
                "rebatechannelid", "pricechannelid", "iscontrolorderqty", "distributionstatus", "deliveryway"));
        // Customer, saler and vehicle come from the channel's records, and the request date is the
        // order date plus the 3-day lead time.
        assertEquals("C1 U1 V1 3", number("bd_customer", order.get("customerid_id")) + " " + number("bos_user", order.get("salerid_id")) + " "
                + number("ocdbd_vehicle", order.get("vehicleid_id")) + " " + (order.getDate("requestdate").getTime() - order.getDate("orderdate").getTime()) / 86400000L);
        // The line gets base qty 8 for qty 4 and its receiving data from the default address. Its
        // tax rate is 13 and its tax amount 4 × 10 = 40, with standard price 10 and standard
        // amount 40.
        assertEquals("8 4 " + channel + " 张三 9 路1号 1275450144497713152 true A 13 40 10 40 true", values(line(order, 0), "approvebaseqty", "reqqty",
                "entryreceivechannelid", "entrycontactname", "entryaddressid", "entrydetailaddress", "orderlinetypeid", "iskneadprice",
                "entrypickingstatus", "taxrate", "taxamount", "standardprice", "standardamount", "issale"));
        // One sub-line without a warehouse, base 8 and qty 4, in the shared stock org.
        assertEquals("- 8 4", subs(order, 0));
        assertEquals(STOCKORG, line(order, 0).getDynamicObjectCollection("subentryentity").get(0).getLong("sub_stockorgid_id"));
    }

    @Test
    void so22_fetchesPricesWhenAsked() {
        DynamicObject order = newOrder();
        // A price list for the order's channel (its id is held in remark), in the order's settle
        // currency.
        priceList(Long.valueOf(order.getString("remark")), order.getDynamicObject("settlecurrencyid"));
        // With these flags, the price of 12 less 10% is fetched, giving 4 × 10.8 = 43.2. No
        // sub-line is created, hence the empty tail of the expected string.
        SaleOrderBusinessHelper.autoLoadSaleOrderData(new DynamicObject[]{order}, true, false);
        assertEquals("12 43.2 ", values(line(order, 0), "taxprice", "taxamount") + " " + subs(order, 0));
        // The single-order overload with true returns the order, whose total of 43.2 equals its
        // one line's amount.
        assertEquals("43.2 43.2", values(SaleOrderBusinessHelper.autoLoadSaleOrderData(order, true), "sumtaxamount") + " "
                + values(line(order, 0), "taxamount"));
    }
}
