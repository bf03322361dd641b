/*
 * Tests the return order algorithm B2BReturnAlgorithmForBotp using the bill, row, entry, check and
 * unitRow helpers of the sale order tests. It covers whole-bill recomputes from tax prices or
 * quantities, a per-row price change and conversions between order, base and assist units. Values
 * are checked as plain strings, so the scale each field is stored with is asserted as well.
 */
package kd.occ.ocbase.business.billalgorithm;

import static kd.occ.ocbase.business.billalgorithm.AbstractBillAlgorithmTest.bill;
import static kd.occ.ocbase.business.billalgorithm.AbstractBillAlgorithmTest.check;
import static kd.occ.ocbase.business.billalgorithm.AbstractBillAlgorithmTest.entry;
import static kd.occ.ocbase.business.billalgorithm.AbstractBillAlgorithmTest.row;
import static kd.occ.ocbase.business.billalgorithm.AbstractBillAlgorithmTest.unitRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.enums.DiscountModeEnum;

class B2BReturnAlgorithmTest extends StoreTestBase {

    @Test
    void al3_taxPricesRecomputeEveryRowAndTotals() {
        DynamicObject order = bill("ocbsoc_returnorder", true,
                row("qty", 2, "taxprice", 113, "taxrate", 13, "discounttype", "A", "discount", 10),
                row("qty", 1, "taxprice", 50, "taxrate", 0));

        B2BReturnAlgorithmForBotp algorithm = new B2BReturnAlgorithmForBotp(order);
        algorithm.calByPriceAndTax();

        // Row 0: 113 / 1.13 = 100, and 10% off the gross 226 gives discountamount 22.60 and
        // taxamount 203.40, or 180.00 before tax. actualtaxprice is 203.40 / 2 = 101.70 and
        // localtaxamount 203.40 × 7 = 1423.80.
        check(entry(order, 0), "price", "100.0000", "discountamount", "22.60", "taxamount", "203.40", "amount", "180.00",
                "actualtaxprice", "101.7000", "localtaxamount", "1423.80");
        // Row 1 at 0% tax adds 50 to both gross and net and nothing to sumtax: 203.40 + 50 =
        // 253.40, 180 + 50 = 230.00, and 253.40 × 7 = 1773.80.
        check(order, "sumtaxamount", "253.40", "sumtax", "23.40", "sumamount", "230.00", "sumlocaltaxamount", "1773.80");
        order.set("exchangerate", 6.5);
        algorithm.calByChange("exchangerate");
        // 253.40 × 6.5 = 1647.10.
        check(order, "sumlocaltaxamount", "1647.10");
        algorithm.calByChange("settlecurrencyid");
        // The rate has not changed since the last recompute, so the currency recompute gives back
        // the same tax price of 113.
        check(entry(order, 0), "taxprice", "113.0000");
    }

    @Test
    void al3_discountModesWithoutTaxAndAmountLimit() {
        DynamicObject order = bill("ocbsoc_returnorder", false,
                row("qty", 2, "price", 100, "taxrate", 13, "discounttype", "A", "discount", 10),
                row("qty", 2, "price", 100, "taxrate", 13, "discounttype", "B", "discount", 5),
                row("qty", 2, "baseqty", 4, "price", 100, "taxrate", 13, "recdiscount", 12, "unitpromotiondiscount", 2),
                row("qty", 2, "price", 100, "taxrate", 13, "discounttype", DiscountModeEnum.NULL.getFlagStr(), "discount", 10),
                row("qty", 2, "price", 100, "taxrate", 13));
        B2BReturnAlgorithmForBotp algorithm = new B2BReturnAlgorithmForBotp(order);

        algorithm.calByQty();

        // Without tax the tax price is 100 × 1.13; mode A's 10% of 226 comes back here with four
        // decimals, as 22.6000.
        check(entry(order, 0), "taxprice", "113.0000", "discountamount", "22.6000", "amount", "180.00", "tax", "23.40",
                "taxamount", "203.40");
        // Mode B: 5 per unit × 2 × 1.13 = 11.30 off the gross, and 200 − 10 = 190 net.
        check(entry(order, 1), "discountamount", "11.30", "amount", "190.00");
        // Row 2 was given no mode, and the recompute sets mode B on it.
        assertEquals("B", entry(order, 2).getString("discounttype"));
        // promotiondiscount 2 × baseqty 4 = 8, unitdiscount (12 + 8) / qty 2 = 10, and amount 200
        // − 20 = 180.
        check(entry(order, 2), "promotiondiscount", "8", "unitdiscount", "10.0000000000", "amount", "180.00");
        // The NULL mode ignores the entered discount of 10, so nothing comes off and the amount
        // stays 200.
        check(entry(order, 3), "discountamount", "0", "amount", "200.00", "actualprice", "100");
        check(entry(order, 4), "amount", "200.00");
        // 180 + 190 + 180 + 200 + 200 = 950.
        check(order, "sumamount", "950.00");
        algorithm.calByChange("settlecurrencyid");
        check(entry(order, 1), "price", "100.0000");
        entry(order, 0).set("price", 10000000000000L);
        // A price of 10^13 puts the row amount past what the algorithm accepts, and the row
        // recompute throws.
        assertThrows(KDBizException.class, () -> algorithm.calByEntryChange("price", 0));
    }

    @Test
    void al4_qtyConversions() {
        DynamicObject order = bill("ocbsoc_returnorder", true, unitRow("1", "assistqty", 5));
        B2BReturnAlgorithmForBotp algorithm = new B2BReturnAlgorithmForBotp(order);
        DynamicObject row = entry(order, 0);

        algorithm.calQtysByAssistQty(0);
        // 5 packs × 6 = 30 pcs, and 30 / 12 = 2.50 boxes.
        check(row, "qty", "2.50", "baseqty", "30");
        row.set("qty", 2);
        algorithm.calQtysByQty(0);
        // 2 boxes give 24 pcs and 4 packs.
        check(row, "baseqty", "24", "assistqty", "4");
        row.set("baseqty", 18);
        algorithm.calQtysByBaseQty(0);
        // 18 pcs / 12 = 1.50 boxes, and 18 / 6 = 3 packs.
        check(row, "qty", "1.50", "assistqty", "3");
    }
}
