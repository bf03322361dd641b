/*
 * Tests the static ReturnOrderHelper methods that default a return order from its return channel,
 * sale org and bill type, and that price, discount and stock its lines. Before each test world()
 * saves one fixed data set: a sale org linked to a settle org and a stock org, two currencies at
 * rate 6.5, and a return channel with authorizations, warehouses, addresses and a vehicle. It also
 * saves receipt offsets and an item whose material converts 1 box to 12 pcs. Most lookups are
 * called with and without a cache map. Many tests pair a hit in that data with a miss that yields
 * 0, null or ONE.
 */
package kd.occ.ocbase.business.helper;

import static kd.occ.ocbase.business.helper.ReturnOrderHelper.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.enums.ocbsoc.TradeType;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

class ReturnOrderHelperTest extends StoreTestBase {

    private static final long BILL_TYPE = 5L;
    /**
     * Ids of the records world() saves; they are replaced before every test.
     */
    private long saleOrg, settleOrg, stockOrg, cur, baseCur, customer, parent, user, dept, channel, authorize, warehouse, address,
            vehicle, account, offset, material, box, pcs, item;

    private static long id(DynamicObject obj) {
        return (long) obj.getPkValue();
    }

    /** A sale org with its settle and stock org; a return channel with its authorization, warehouses, addresses, vehicle; an item sold by box of 12 pcs. */
    @BeforeEach
    void world() {
        saleOrg = id(save("bos_org"));
        settleOrg = id(save("bos_org"));
        stockOrg = id(save("bos_org"));
        // View 03 to 10 links the sale org to settleOrg, view 03 to 05 to stockOrg, which ro15 and
        // ro16 read back.
        save("bos_org_orgrelation", "fromview", "03", "toview", "10", "fromorg", saleOrg, "toorg", settleOrg);
        save("bos_org_orgrelation", "fromview", "03", "toview", "05", "fromorg", saleOrg, "toorg", stockOrg);
        cur = id(save("bd_currency", "amtprecision", 2, "priceprecision", 4));
        baseCur = id(save("bd_currency", "amtprecision", 2));
        save("bd_accountingsys_base", "baseacctorg", settleOrg, "exratetable", 7L, "basecurrrency", baseCur);
        // Rate 6.5 from cur to baseCur in table 7, effective from the epoch so any present date
        // falls after it.
        save("bd_exrate", "exratetable", 7L, "orgcur", cur, "cur", baseCur, "excval", 6.5, "effectdate", new Date(0));
        customer = id(save("bd_customer"));
        parent = id(save("ocdbd_channel"));
        user = id(save("bos_user"));
        dept = id(save("bos_org"));
        // The channel's own pay type is "3", and parent serves as both its balance and its price
        // channel.
        DynamicObject returnChannel = create("ocdbd_channel", "customer", customer, "currency", cur, "paytype", "3",
                "balancechannel", parent, "pricechannel", parent);
        fill(returnChannel.getDynamicObjectCollection("slaeorginfo").addNew(), "saleorginfonum", saleOrg, "saler", user, "department", dept);
        channel = id(save(returnChannel));
        // Two authorizations of relation A; the one to stockOrg must not be returned when the sale
        // org is asked for.
        save("ocdbd_channel_authorize", "supplyrelation", "A", "orderchannel", channel, "saleorg", stockOrg);
        authorize = id(save("ocdbd_channel_authorize", "supplyrelation", "A", "orderchannel", channel, "saleorg", saleOrg));
        // Trade type "B" and owner "A" come back in ro3 as CONSIGNMENT and ENTERPRISE.
        DynamicObject param = create("ocbsoc_returnorde_btparam", "billtypeid", BILL_TYPE, "tradetype", "B", "customerowner", "A");
        // Two default business types, only the second enabled; 102 is the one expected.
        fill(param.getDynamicObjectCollection("entryentity").addNew(), "biztypenumber", 101L, "isdefault", true);
        fill(param.getDynamicObjectCollection("entryentity").addNew(), "biztypenumber", 102L, "isdefault", true, "isenable", true);
        save(param);
        // Of the two warehouses only the second is a return warehouse, the one ro5 expects.
        save("ococic_warehouse", "ownerchannelid", channel, "status", "C", "enable", "1");
        warehouse = id(save("ococic_warehouse", "ownerchannelid", channel, "status", "C", "enable", "1", "isreturn", true));
        // Of the two addresses only the second is default, the one ro9 and ro17 expect.
        save("ocdbd_channel_address", "orderchannel", channel, "enable", "1");
        address = id(save("ocdbd_channel_address", "orderchannel", channel, "enable", "1", "isdefault", true, "contactname", "Li",
                "telephone", "139", "address", 88L, "address2", "Road 1"));
        DynamicObject car = create("ocdbd_vehicle", "status", "C", "enable", "1");
        fill(car.getDynamicObjectCollection("channelentryentity").addNew(), "channelid", channel);
        vehicle = id(save(car));
        account = id(save("ocdbd_accounttype"));
        // Three offsets: type 3, type 2 on an account supporting items, and shared type 1 on the
        // plain account; ro8 expects only the last.
        save("ocdbd_receiptoffset", "type", "3", "status", "C", "enable", "1", "moneyaccountid", account);
        save("ocdbd_receiptoffset", "type", "2", "status", "C", "enable", "1", "moneyaccountid", save("ocdbd_accounttype", "issupportitem", true));
        offset = id(save("ocdbd_receiptoffset", "type", "1", "status", "C", "enable", "1", "moneyaccountid", account, "isshareoffset", true));
        // Tax rate 13 on the material becomes the line tax rate.
        material = id(save("bd_material", "taxrate", save("bd_taxrate", "taxrate", 13)));
        // Box keeps 2 decimals, pcs none; the conversion row makes 1 box 12 pcs.
        box = id(save("bd_measureunits", "precision", 2));
        pcs = id(save("bd_measureunits", "precision", 0));
        save("bd_measureunitconv", "material", material, "srcunit", box, "destunit", pcs, "rate", 12);
        item = id(save("ocdbd_iteminfo", "material", material, "baseunit", pcs, "orderunit", pcs));
    }

    /** A price list of the sale org for the parent channel's prices: the item at the price in the unit. */
    private void priceList(long unit, Object... entryValues) {
        // Prices are listed for parent, the return channel's price channel, not for the channel
        // itself.
        DynamicObject list = create("ocdbd_pricelist", "saleorg", saleOrg, "customer", parent, "currency", cur);
        // Entry values are filled after item and unit, so they may add fields or override those
        // two.
        fill(fill(list.getDynamicObjectCollection("entryentity").addNew(), "item", item, "unit", unit), entryValues);
        save(list);
    }

    private static List<Object> values(DynamicObject obj, String... keys) {
        // Normalizes values for list comparison: decimals become plain strings without trailing
        // zeros, references with an _id property become their primary key, other values stay as
        // they are.
        return Arrays.stream(keys).map(k -> obj.get(k) instanceof BigDecimal ? obj.getBigDecimal(k).stripTrailingZeros().toPlainString()
                : obj.containsProperty(k + "_id") ? DynamicObjectUtils.getDynamicObjectLPkValue(obj, k) : obj.get(k))
                .collect(Collectors.toList());
    }

    @Test
    void ro1_channelAuthorizeOfSupplyRelationChannelsAndOrg() {
        // Relation A with the sale org finds the sale-org authorization; relation B finds none and
        // gives 0.
        assertEquals(authorize, getChannelAuthorize("A", channel, 0L, saleOrg));
        assertEquals(0L, getChannelAuthorize("B", channel, 0L, saleOrg, new HashMap<>()));
    }

    @Test
    void ro2_payTypeFromAuthorizeThenChannel() {
        DynamicObject onlyCash = create("ocdbd_channel_authorize", "onlycash", true);
        DynamicObject returnChannel = create("ocdbd_channel", "paytype", "3");
        // No authorization gives "1", an only-cash one "2", otherwise the channel's own "3".
        assertEquals("1", getPayType(null, returnChannel));
        assertEquals("2", getPayType(onlyCash, returnChannel));
        assertEquals("3", getPayType(fill(onlyCash, "onlycash", false), returnChannel));
    }

    @Test
    void ro3_billTypeParameters() {
        HashMap<Long, DynamicObject> cache = new HashMap<>();
        assertEquals(TradeType.CONSIGNMENT, getTradeType(BILL_TYPE));
        assertEquals(CustomerOwner.ENTERPRISE, getCustomerOwner(BILL_TYPE, cache));
        assertEquals(102L, getDefaultBizTypeId(BILL_TYPE));
        assertEquals(102L, getDefaultBizTypeId(BILL_TYPE, cache));
        // Bill type 6 has no parameter row: owner null and business type 0.
        assertNull(getCustomerOwner(6L));
        assertEquals(0L, getDefaultBizTypeId(6L, cache));
    }

    @Test
    void ro4_firstWarehouseOfStockOrg() {
        save("bd_warehouse", "id", 100002L, "org", stockOrg);
        save("bd_warehouse", "id", 100003L, "org", stockOrg);
        // With two warehouses in the stock org the first saved, 100002, is expected; an org
        // without warehouses gives 0.
        assertEquals(100002L, getStockByStockOrg(stockOrg, new HashMap<>()));
        assertEquals(0L, getStockByStockOrg(saleOrg));
    }

    @Test
    void ro5_returnWarehouseOfChannel() {
        assertEquals(warehouse, getOutWarehouseByOutChannel(channel, new HashMap<>()));
        assertEquals(0L, getOutWarehouseByOutChannel(parent));
    }

    @Test
    void ro6_distributionRuleGivesStockOrgAndWarehouse() {
        save("ococic_distributionrule", "saleorg", saleOrg, "admindivision", 88L, "item", item, "stockorg", stockOrg, "warehouse", 9L);
        // The rule matches on sale org, division and item: division 88 gives {stockOrg, 9},
        // division 89 gives null.
        assertArrayEquals(new long[]{stockOrg, 9L}, getStockOrgAndStockByMatchDistributionRule(channel, saleOrg, 88L, item, new HashMap<>()));
        assertNull(getStockOrgAndStockByMatchDistributionRule(channel, saleOrg, 89L, item));
    }

    @Test
    void ro7_inventoryMatchOfSaleOrg() {
        save("ocdbd_custparam", "saleorg", saleOrg, "isinventorymatch", true);
        // True only for the sale org whose customer parameter sets inventory match.
        assertTrue(getIsInventoryMatchBySaleOrg(saleOrg, new HashMap<>()));
        assertFalse(getIsInventoryMatchBySaleOrg(stockOrg));
    }

    @Test
    void ro8_usableReceiptOffsetsOfType1Or2WithoutItems() {
        DynamicObject[] offsets = queryReceiptOffSetForReuturnOrder();
        assertEquals(1, offsets.length);
        assertEquals(offset, id(offsets[0]));
    }

    @Test
    void ro9_defaultAddressOfChannel() {
        // Both overloads give the default address; parent has no address and gives null.
        assertEquals("Li", getAddressByReturnChannel(channel, new HashMap<>()).getString("contactname"));
        assertEquals(address, id(getAddressByReturnChannel(channel)));
        assertNull(getAddressByReturnChannel(parent));
    }

    @Test
    void ro10_vehicleOfChannel() {
        // The vehicle is found through its channel entry row; parent has none and gives 0.
        assertEquals(vehicle, getVehicleIdByReturnChannel(channel, new HashMap<>()));
        assertEquals(0L, getVehicleIdByReturnChannel(parent));
    }

    @Test
    void ro11_salerAndDepartmentOfSaleOrg() {
        DynamicObject returnChannel = BusinessDataServiceHelper.loadSingle(channel, "ocdbd_channel");
        // The channel's row for the sale org gives {saler, department}; there is no row for the
        // stock org, hence null.
        assertArrayEquals(new long[]{user, dept}, getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnChannel, saleOrg, new HashMap<>()));
        assertNull(getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnChannel, stockOrg));
    }

    @Test
    void ro12_accountingSystemOfSettleOrg() {
        HashMap<Long, DynamicObject> cache = new HashMap<>();
        // Table 7 and the base currency come from the settle org's accounting system; the sale org
        // has none and gives 0.
        assertEquals(7L, getExchangeRateTableIdBySettleOrg(settleOrg, cache));
        assertEquals(baseCur, getBaseCurrencyIdBySettleOrg(settleOrg, cache));
        assertEquals(baseCur, getBaseCurrencyIdBySettleOrg(settleOrg));
        assertEquals(0L, getExchangeRateTableIdBySettleOrg(saleOrg));
    }

    @Test
    void ro13_taxRateOfMaterial() {
        assertEquals(13, getTaxRateByMaterial(material, new HashMap<>()).getInt("taxrate"));
        // A material without a tax rate gives null.
        assertNull(getTaxRateByMaterial(id(save("bd_material"))));
    }

    @Test
    void ro14_exchangeRateOfTableOnDate() {
        Date now = new Date();
        // cur to baseCur finds 6.5 in table 7; the reverse pair and equal currencies give ONE, a
        // null date gives ZERO.
        assertEquals("6.5", calcExChangeRate(cur, baseCur, 7L, now, new HashMap<>()).toPlainString());
        assertEquals(BigDecimal.ONE, calcExChangeRate(baseCur, cur, 7L, now));
        assertEquals(BigDecimal.ONE, calcExChangeRate(cur, cur, 7L, now));
        assertEquals(BigDecimal.ZERO, calcExChangeRate(cur, baseCur, 7L, null));
    }

    @Test
    void ro15_settleOrgOfSaleOrg() {
        assertEquals(settleOrg, getSettleOrgIdBySaleOrg(saleOrg, new HashMap<>()));
        assertEquals(0L, getSettleOrgIdBySaleOrg(stockOrg));
    }

    @Test
    void ro16_stockOrgOfSaleOrg() {
        assertEquals(stockOrg, getStockOrgIdBySaleOrg(saleOrg, new HashMap<>()));
        assertEquals(0L, getStockOrgIdBySaleOrg(settleOrg));
    }

    private DynamicObject returnOrder(Object... lineValues) {
        // A tax-included return order of BILL_TYPE with one line of 2 boxes; lineValues add to or
        // override that line.
        DynamicObject order = create("ocbsoc_returnorder", "billtype", BILL_TYPE, "saleorg", saleOrg, "returnchannel", channel, "istax", true);
        fill(fill(order.getDynamicObjectCollection("itementry").addNew(), "itemid", item, "unit", box, "qty", 2), lineValues);
        return order;
    }

    @Test
    void ro17_fillsReturnOrderFromChannelAndSaleOrg() {
        RequestContext.get().setCurrUserId(0L);
        save("bos_billtype", "id", BILL_TYPE);
        DynamicObject order = autoLoadReturnOrderData(returnOrder("taxprice", 113));

        // Header values trace to world(): pay type "3" from the channel, consignee data from the
        // default address, 102 as business type, the authorization as supplier, parent as balance
        // and price channel, user and dept from the sale-org row, settleOrg with table 7, baseCur
        // and rate 6.5.
        assertEquals(Arrays.asList(BILL_TYPE, "A", "A", "B", "3", "Li", "139", "88", "Road 1", "A", "A", 102L, authorize, customer, channel, parent, parent,
                cur, vehicle, address, user, dept, settleOrg, 7L, baseCur, "6.5", 1L),
                values(order, "billtype1", "supplyrelation", "rebateaccounttype", "tradetype", "paytype", "consigneename", "consigneephone", "area",
                        "detailaddress", "purreturnstatus", "salereturnstatus", "biztype", "supplierid", "customerid", "outchannel",
                        "balancechannelid", "pricechannelid", "settlecurrencyid", "vehicleid", "consigneeaddress", "saler", "department",
                        "settleorgid", "exchangeratetable", "basecurrencyid", "exchangerate", "creator"));
        DynamicObject line = order.getDynamicObjectCollection("itementry").get(0);
        // 2 boxes give base qty 2 × 12 = 24; stock org via 03 to 05, no stock warehouse (0), the
        // return warehouse as out warehouse; tax amount 2 × 113 = 226, amount 226 / 1.13 = 200,
        // local tax amount 226 × 6.5 = 1469.
        assertEquals(Arrays.asList(material, pcs, "13", "24", stockOrg, 0L, warehouse, "113", "200", "226", "1469"), values(line, "materialid",
                "baseunit", "taxrate", "baseqty", "stockorgid", "stockid", "outwarehouse", "taxprice", "amount", "taxamount", "localtaxamount"));
        DynamicObjectCollection recEntries = order.getDynamicObjectCollection("recentryentity");
        assertEquals(1, recEntries.size());
        // Only the shared type 1 offset becomes a receipt row, carrying its account type.
        assertEquals(Arrays.asList(offset, account, true), values(recEntries.get(0), "receiptoffsetid", "accounttypeid", "isshareoffset"));
    }

    @Test
    void ro17_fetchesPricesAndMatchesStockByDistributionRule() {
        // Inventory match on and a rule for division 88, the area of the channel's default
        // address.
        save("ocdbd_custparam", "saleorg", saleOrg, "isinventorymatch", true);
        save("ococic_distributionrule", "saleorg", saleOrg, "admindivision", 88L, "item", item, "stockorg", stockOrg, "warehouse", 9L);
        priceList(box, "price", 113, "operationmode", 31L);

        // The line has no tax price of its own; with the flag true it ends with the list price.
        DynamicObject line = autoLoadReturnOrderData(new DynamicObject[]{returnOrder()}, true)[0].getDynamicObjectCollection("itementry").get(0);

        // 113 per box and operation mode 31 from the list, stockOrg and warehouse 9 from the rule,
        // tax amount 2 × 113 = 226.
        assertEquals(Arrays.asList("113", 31L, stockOrg, 9L, "226"), values(line, "taxprice", "operationmodeid", "stockorgid", "stockid", "taxamount"));
    }

    private static DynamicObject recOrder(Object[]... discountRows) {
        // Amounts round to one decimal; two lines of 2 and 3 units at 10, known to discount rows
        // by their ids 11 and 12.
        DynamicObject order = create("ocbsoc_returnorder", "settlecurrencyid", save("bd_currency", "amtprecision", 1), "istax", true);
        fill(order.getDynamicObjectCollection("itementry").addNew(), "baseqty", 2, "qty", 2, "taxprice", 10, "srcitementryid", 11L);
        fill(order.getDynamicObjectCollection("itementry").addNew(), "baseqty", 3, "qty", 3, "taxprice", 10, "srcitementryid", 12L);
        for (Object[] row : discountRows) {
            fill(order.getDynamicObjectCollection("recdiscountentry").addNew(), row);
        }
        return order;
    }

    @Test
    void ro18_usedAmountOfWriteOffRowsFromDiscountSplit() {
        DynamicObject order = recOrder(new Object[]{"itementryid", 11L, "recentryid", 21L, "unitrecdiscount", 1.5},
                new Object[]{"itementryid", 12L, "recentryid", 21L, "unitrecdiscount", 1},
                new Object[]{"itementryid", 12L, "recentryid", 22L, "unitrecdiscount", 2});
        for (long src : new long[]{21L, 22L, 23L}) {
            fill(order.getDynamicObjectCollection("recentryentity").addNew(), "srcrecentryid", src);
        }

        calRecEntryUsedAmountByRecDiscountEntry(order);

        // Each receipt row sums unit discount times the referenced line's base qty: row 21 gets
        // 1.5 × 2 + 1 × 3 = 6, row 22 gets 2 × 3 = 6, row 23 has no discount rows and gets 0.
        assertEquals(Arrays.asList("6", "6", "0"), order.getDynamicObjectCollection("recentryentity").stream()
                .map(r -> r.getBigDecimal("usedamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void ro19_sharedReceiptDiscountPerLineRecomputesAmounts() {
        DynamicObject order = recOrder(new Object[]{"itementryid", 11L, "unitrecdiscount", 1.2345, "isshareoffset1", true},
                new Object[]{"itementryid", 11L, "unitrecdiscount", 5, "isshareoffset1", false},
                new Object[]{"itementryid", 12L, "unitrecdiscount", 2, "isshareoffset1", true});

        calRecDiscountByRecDiscountEntry(order);

        DynamicObjectCollection lines = order.getDynamicObjectCollection("itementry");
        assertEquals(Arrays.asList("2.5", "17.5"), values(lines.get(0), "recdiscount", "taxamount"));
        assertEquals(Arrays.asList("6", "24"), values(lines.get(1), "recdiscount", "taxamount"));
    }

    @Test
    void ro20_fetchesPricesInUnitElseInOrderUnit() {
        // The list has a pcs price of 10 with discount type B and discount 0.5, and no box price.
        priceList(pcs, "price", 10, "discounttype", "B", "discount", 0.5);
        DynamicObject order = create("ocbsoc_returnorder", "saleorg", saleOrg, "pricechannelid", parent, "supplyrelation", "A",
                "settlecurrencyid", BusinessDataServiceHelper.loadSingle(cur, "bd_currency"));
        DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(item, "ocdbd_iteminfo");
        DynamicObjectCollection lines = order.getDynamicObjectCollection("itementry");
        // A line priced in box, a gift line keeping its own price, and a line of an item with no
        // list price.
        DynamicObject line = fill(lines.addNew(), "itemid", itemInfo, "materialid", material, "unit", box, "qty", 1);
        fill(lines.addNew(), "itemid", itemInfo, "unit", box, "ispresent", true, "taxprice", 7);
        fill(lines.addNew(), "itemid", save("ocdbd_iteminfo"), "unit", box, "taxprice", 9, "discounttype", "A");

        fetchTaxPrice(order, new HashMap<>());

        // With no box price the pcs price is scaled by 12: 10 × 12 = 120, discount 0.5 × 12 = 6.
        assertEquals(Arrays.asList("120", "B", "6"), values(line, "taxprice", "discounttype", "discount"));
        // The gift keeps 7; the unpriced item gets 0 and its discount type becomes the string
        // NULL.
        assertEquals(Arrays.asList("7", "0", "NULL"), Arrays.asList(values(lines.get(1), "taxprice").get(0), values(lines.get(2), "taxprice").get(0),
                lines.get(2).get("discounttype")));
        // The single-line form returns {conversion rate, fetch result}: rate 12 and the unscaled
        // pcs price 10.
        Object[] rateAndResult = fetchTaxPrice(order, line);
        assertEquals("12", ((BigDecimal) rateAndResult[0]).stripTrailingZeros().toPlainString());
        assertEquals("10", getPriceOfPriceFetchResult((PriceFetchResult) rateAndResult[1]).stripTrailingZeros().toPlainString());
        Object[] deprecated = getItemPrice(builderPriceFetchParam(order, line), box, pcs, material);
        assertEquals(rateAndResult[0], deprecated[0]);
        // A line sourced from a sale order needs no price fetch.
        assertFalse(isNeedFetchPrice(fill(line, "srcbillentity", "ocbsoc_saleorder")));
    }

    @Test
    void ro21_unitRateOfMaterial() {
        // Box to pcs is 12, pcs to box is 1/12 at 10 decimals, and a unit pair without a
        // conversion row gives ONE.
        assertEquals("12", getUnitRateConversion(material, box, pcs).stripTrailingZeros().toPlainString());
        assertEquals("0.0833333333", getUnitRateConversion(material, pcs, box).toPlainString());
        assertEquals(BigDecimal.ONE, getUnitRateConversion(material, box, id(save("bd_measureunits"))));
    }

    @Test
    void ro22_lineInventoryDefaultsFromScheme() {
        DynamicObject st1 = save("im_invstatus"), st2 = save("im_invstatus"), type1 = save("im_invtype"), type2 = save("im_invtype");
        DynamicObject scheme = create("im_invscheme", "isinupdate", true, "isoutupdate", true, "ownertype", "bos_org", "keepertype", "bos_org",
                "outownertype", "bd_customer");
        fill(scheme.getDynamicObjectCollection("invstatusentry").addNew(), "invstatus", st1);
        fill(scheme.getDynamicObjectCollection("invstatusentry").addNew(), "invstatus", st2, "invstatusisdefault", true);
        fill(scheme.getDynamicObjectCollection("invtypeentry").addNew(), "invtype", type1);
        fill(scheme.getDynamicObjectCollection("outinvtypeentry").addNew(), "outinvtype", type1);
        fill(scheme.getDynamicObjectCollection("outinvtypeentry").addNew(), "outinvtype", type2, "outinvtypeisdefault", true);
        // The entry already has keeper type X before the scheme is applied.
        DynamicObject entry = fill(create("ococic_channelinbill").getDynamicObjectCollection("billentry").addNew(), "keepertype", "X");

        initEntryByScheme(entry, scheme);

        // Owner and out-owner types come from the scheme while the preset X stays; default st2 and
        // default type2 win over the first rows, the single type1 becomes the in type, and no
        // out-status rows gives 0.
        assertEquals(Arrays.asList("bos_org", "X", "bd_customer", id(st2), id(type1), 0L, id(type2)),
                values(entry, "ownertype", "keepertype", "outownertype", "invstatus", "invtype", "outinvstatus", "outinvtype"));
    }
}
