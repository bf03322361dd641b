/*
 * Tests the sale order algorithm B2BOrderAlgorithmForBotp on saved bills. The static helpers,
 * which the return order tests also import, build a bill in a currency of amount precision 2 at
 * rate 7. They add item rows from name/value lists and reload the bill, so the algorithm starts
 * from stored values. Each test calls one recompute entry point and then compares fields as plain
 * strings, which asserts both value and scale. Later steps in a test work on the state left by
 * earlier ones, so their order matters.
 */
package kd.occ.ocbase.business.billalgorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;

class AbstractBillAlgorithmTest extends StoreTestBase {

    /** A saved bill in a currency of amount precision 2 at exchange rate 7, a row per name/value list. */
    static DynamicObject bill(String entity, boolean tax, Object[]... rows) {
        // Settlement and base currency are the same record, yet the exchange rate of 7 still
        // drives the local amounts, for example 328 × 7 = 2296 in the first test.
        DynamicObject currency = save("bd_currency", "amtprecision", 2, "priceprecision", 4);
        DynamicObject bill = create(entity, "settlecurrencyid", currency, "basecurrencyid", currency, "istax", tax, "exchangerate", 7);
        for (Object[] row : rows) {
            // Each row first gets a fresh item and unit, and its own values are filled after them.
            // A row list that names itemid or unit therefore replaces these defaults.
            fill(fill(entry(bill, -1), "itemid", save("ocdbd_iteminfo"), "unit", save("bd_measureunits")), row);
        }
        return reload(bill);
    }

    static DynamicObject reload(DynamicObject bill) {
        // The bill is saved and then returned as a fresh load by its primary key and entity name,
        // so callers work on what the store holds rather than on the built object.
        save(bill);
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /** Row i of the item entry; a new row for -1. */
    static DynamicObject entry(DynamicObject bill, int i) {
        // With -1 the row is appended and returned; any other index must already exist in the
        // collection.
        return i < 0 ? bill.getDynamicObjectCollection("itementry").addNew() : bill.getDynamicObjectCollection("itementry").get(i);
    }

    /** Unit box (precision 2) = 12 pcs (base unit, precision 0); assist unit pack (precision 0) = 6 pcs. */
    static Object[] unitRow(String conversionFor, Object... values) {
        // Every call saves new units and a new material, so rows built by separate calls never
        // share conversions.
        DynamicObject pcs = save("bd_measureunits", "precision", 0);
        DynamicObject box = save("bd_measureunits", "precision", 2);
        DynamicObject pack = save("bd_measureunits", "precision", 0);
        DynamicObject material = save("bd_material");
        // Conversions are kept per material: 1 box = 12 pcs here, and 1 pack = 6 pcs on the next
        // line.
        save("bd_measureunitconv", "material", material, "srcunit", box, "destunit", pcs, "rate", 12);
        save("bd_measureunitconv", "material", material, "srcunit", pack, "destunit", pcs, "rate", 6);
        // The caller's values are appended after the unit fields, so they are filled after the
        // unit fields.
        return Stream.concat(Stream.of("itemid", save("ocdbd_iteminfo", "conversionfor", conversionFor), "materialid",
                material, "unit", box, "baseunit", pcs, "assistunitid", pack), Arrays.stream(values)).toArray();
    }

    static Object[] row(Object... values) {
        return values;
    }

    static void check(DynamicObject obj, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            // toPlainString keeps the scale, so a stored 2.5 fails where "2.50" is expected; the
            // field name is the failure message.
            assertEquals(keyValues[i + 1], obj.getBigDecimal(keyValues[i]).toPlainString(), keyValues[i]);
        }
    }

    @Test
    void al1_taxPriceChangeRecomputesLineAndTotals() {
        DynamicObject order = bill("ocbsoc_saleorder", true,
                row("approveqty", 3, "taxprice", 113, "taxrate", 13, "pricediscount", 2, "promotiondiscount", 5));
        // Two receipt offsets are added, 100 used under type 1 and 30 under type 3; the expected
        // sumrecamount of 70 is 100 − 30.
        for (String type : new String[] {"1", "3"}) {
            fill(order.getDynamicObjectCollection("recentryentity").addNew(), "usedamount", type.equals("1") ? 100 : 30,
                    "receiptoffsetid", save("ocdbd_receiptoffset", "type", type));
        }
        order = reload(order);
        B2BOrderAlgorithmForBotp algorithm = new B2BOrderAlgorithmForBotp(order);

        // With 3 at a tax price of 113 and 13% tax: price 113 / 1.13 = 100, beforetaxamount 3 ×
        // 113 = 339, discountamount 3 × 2 + 5 = 11 and taxamount 339 − 11 = 328.
        algorithm.calByEntryChange("taxprice", 0);

        // The tax is split back out: amount 328 / 1.13 = 290.27, tax 37.73, localtaxamount 328 × 7
        // = 2296, actualtaxprice 328 / 3.
        check(entry(order, 0), "price", "100.0000000000", "discountamount", "11.00", "beforetaxamount", "339.00",
                "taxamount", "328.00", "tax", "37.73", "amount", "290.27", "localtaxamount", "2296.00", "actualtaxprice",
                "109.3333333333");
        // sumunrecamount is 328 − 70 received = 258.
        check(order, "sumitemamount", "339.00", "sumdiscountamount", "11.00", "sumreceivableamount", "328.00",
                "sumrecamount", "70", "sumunrecamount", "258.00", "sumlocaltaxamount", "2296.00");
        order.set("exchangerate", 6.5);
        algorithm.calByChange("exchangerate");
        // 328 × 6.5 = 2132, and 37.73 × 6.5 = 245.245, which rounds to 245.25.
        check(entry(order, 0), "localtaxamount", "2132.00", "localtax", "245.25");
        check(order, "sumlocaltaxamount", "2132.00");
        entry(order, 0).set("closetaxamount", 20);
        algorithm.calByEntryChange("closetaxamount", 0);
        // 328 − 20 closed = 308.
        check(entry(order, 0), "actualtaxamount", "308.00");
        check(order, "sumactualtaxamount", "308.00");
        order.set("exchangerate", 8);
        // After the currency change the totals come from the local amount at the new rate: 2132 /
        // 8 = 266.50, and 266.50 − 20 closed = 246.50.
        algorithm.calByChange("settlecurrencyid");
        check(order, "sumtaxamount", "266.50", "sumactualtaxamount", "246.50");
    }

    @Test
    void al1_noTaxDiscountTypesAndTotalsSkipCombinationRows() {
        long combination = Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue());
        // Saving an item type whose id is the combination goods value lets row 3's item resolve to
        // that type.
        save("ocdbd_itemtype", "id", combination);
        DynamicObject order = bill("ocbsoc_saleorder", false,
                row("approveqty", 10, "price", 100, "taxrate", "9.5", "pricediscount", 2),
                row("approveqty", 10, "price", 100, "taxrate", 13, "discounttype", "A", "discount", 10),
                row("approveqty", 10, "price", 100, "taxrate", 13, "discounttype", "B", "discount", 5),
                row("approveqty", 1, "price", 100, "itemid", save("ocdbd_iteminfo", "itemtypeid", combination)));
        B2BOrderAlgorithmForBotp algorithm = new B2BOrderAlgorithmForBotp(order);

        // The price change is applied to every row, the combination row included.
        for (int i = 0; i < 4; i++) {
            algorithm.calByEntryChange("price", i);
        }

        // Without tax, the tax price is 100 × 1.095 = 109.5 and taxamount is 10 × 109.5;
        // discountamount 21.90 is the price discount of 2 × 10 carried at 9.5% tax.
        check(entry(order, 0), "taxprice", "109.5000000000", "discountamount", "21.90", "taxamount", "1095.00");
        // Mode A takes 10% off: 1000 × 0.9 = 900 net, 900 × 13% = 117 tax, and 1017 gross.
        check(entry(order, 1), "amount", "900.00", "tax", "117.00", "taxamount", "1017.00");
        // Mode B takes 5 per unit: 1000 − 10 × 5 = 950.
        check(entry(order, 2), "amount", "950.00");
        check(entry(order, 3), "amount", "100.00");
        // sumitemamount 3355 = 1095 + 1130 + 1130, the gross of rows 0 to 2; row 3, the
        // combination row, adds nothing to it.
        check(order, "sumamount", "2850.00", "sumitemamount", "3355.00", "sumdiscountamount", "20.00");
    }

    @Test
    void al2_approveQtyGivesBaseAndAssistQty() {
        DynamicObject order = bill("ocbsoc_saleorder", true, unitRow("1", "approveqty", 2));

        new B2BOrderAlgorithmForBotp(order).calQtysByItemApproveQty(0);

        // 2 boxes × 12 = 24 pcs, and 24 / 6 = 4 packs.
        check(entry(order, 0), "approvebaseqty", "24", "approveassistqty", "4");
    }

    @Test
    void al2_conversionsFollowDirectionAndUnitPrecision() {
        DynamicObject order = bill("ocbsoc_saleorder", true, unitRow("1", "approveassistqty", 5, "reqqty", 1),
                unitRow("3", "approveqty", 2, "approveassistqty", 7));
        B2BOrderAlgorithmForBotp algorithm = new B2BOrderAlgorithmForBotp(order);
        DynamicObject row = entry(order, 0);

        algorithm.calQtysByItemAssistApproveQty(0);
        // 5 packs × 6 = 30 pcs, and 30 / 12 = 2.50 boxes at box precision 2.
        check(row, "approveqty", "2.50", "approvebaseqty", "30");
        row.set("approvebaseqty", 20);
        algorithm.calQtysByItemApproveBaseQty(0);
        // 20 pcs / 12 = 1.666…, rounded to 1.67 boxes; 20 / 6 = 3.33… packs, rounded to 3 at pack
        // precision 0.
        check(row, "approveqty", "1.67", "approveassistqty", "3");
        algorithm.calQtysByItemReqQty(0);
        // A request of 1 box gives 12 pcs and 2 packs.
        check(row, "reqbaseqty", "12", "assistreqqty", "2");
        DynamicObject sub = fill(row.getDynamicObjectCollection("subentryentity").addNew(), "sub_qty", 3,
                "sub_unitid", row.get("unit"), "sub_assistunitid", row.get("assistunitid"));
        algorithm.calQtysBySubQty(sub);
        // The sub-entry converts the same way, with its own unit fields: 3 boxes give 36 pcs and 6
        // packs.
        check(sub, "sub_baseqty", "36", "sub_assistqty", "6");
        algorithm.calQtysByItemApproveQty(1);
        // Row 1's item has conversion setting 3. The base qty follows 2 boxes to 24 pcs, but the
        // assist qty keeps its entered 7.
        check(entry(order, 1), "approvebaseqty", "24", "approveassistqty", "7");
    }
}
