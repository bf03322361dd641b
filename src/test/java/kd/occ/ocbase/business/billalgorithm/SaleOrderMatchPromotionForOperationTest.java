/*
 * Tests SaleOrderMatchPromotionForOperation against promotion policies saved before each order.
 * Promotions are switched on for a sales org before every test, and each order is priced by the
 * order algorithm and saved. matchPromotion then rewrites line amounts and receipt rows or appends
 * gift lines. It returns true when a policy applied; in the two false cases tested it leaves the
 * order as it was.
 */
package kd.occ.ocbase.business.billalgorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.StoreTestBase;

class SaleOrderMatchPromotionForOperationTest extends StoreTestBase {
    /**
     * Set up again before each test and shared by order() and the saved policies.
     */
    private DynamicObject org;
    private DynamicObject item;

    @BeforeEach
    void promotionOn() {
        org = save("bos_org", "number", "ORG");
        // The customer parameter for this org turns promotion and automatic promotion on, and the
        // system parameter sets promotion type 3.
        save("ocdbd_custparam", "saleorg", org.getPkValue(), "isopenpromotion", true, "isopenautopromotion", true);
        save("ocdbd_sysparam", "promotiontype", "3");
        item = save("ocdbd_iteminfo", "number", "ITEM", "material", save("bd_material", "number", "M1"));
    }

    /** A draft order of 10 of the item at tax price 11.30, 13% tax, amounts computed by the order algorithm. */
    private DynamicObject order() {
        DynamicObject order = create("ocbsoc_saleorder", "billstatus", "A", "saleorgid", org, "istax", true,
                "settlecurrencyid", save("bd_currency", "amtprecision", 2, "priceprecision", 2));
        fill(order.getDynamicObjectCollection("itementry").addNew(), "itemid", item, "materialid", item.get("material"),
                "approveqty", 10, "taxprice", "11.30", "taxrate", 13);
        // Computes taxamount 10 × 11.30 = 113.00 before saving; the policies work from this
        // amount.
        new B2BOrderAlgorithmForBotp(order).calByEntryChange("taxprice", 0);
        return save(order);
    }

    @Test
    void pm1_discountPolicySpreadsItsDeductionOverTheLine() {
        // The policy gives 10% off once at least 5 of the item are ordered.
        save("ocdpm_promotionpolicy", "enable", "1", "itemid", item, "minqty", 5, "discountrate", 10);
        DynamicObject order = order();
        // The second line of 2 is below the minimum of 5; its taxamount of 2 × 50 − 2 × 2 = 96
        // must come through unchanged.
        fill(order.getDynamicObjectCollection("itementry").addNew(), "itemid", item, "approveqty", 2, "taxprice", 50, "pricediscount", 2);
        new B2BOrderAlgorithmForBotp(order).calByEntryChange("taxprice", 1);

        assertTrue(new SaleOrderMatchPromotionForOperation(save(order)).matchPromotion());

        DynamicObject promotion = order.getDynamicObjectCollection("promotion_entry").get(0);
        DynamicObject line = order.getDynamicObjectCollection("itementry").get(0);
        assertEquals(new BigDecimal("11.30"), promotion.getBigDecimal("actualdeductamount"));
        assertEquals(new BigDecimal("11.30"), line.getBigDecimal("promotiondiscount"));
        assertEquals(new BigDecimal("101.70"), line.getBigDecimal("taxamount"));
        assertTrue(line.getBoolean("isjoinpromotion"));
        assertEquals(new BigDecimal("96.00"), order.getDynamicObjectCollection("itementry").get(1).getBigDecimal("taxamount"));
    }

    @Test
    void pm1_accountShortOfTheDeductionUsesNothing() {
        save("ocdpm_promotionpolicy", "enable", "1", "itemid", item, "minqty", 5, "discountrate", 10);
        DynamicObject account = save("ocdbd_accounttype", "accounttype", "A");
        DynamicObject order = order();
        order.set("balancechannelid", save("ocdbd_channel"));
        order.getDynamicObjectCollection("itementry").get(0).set("orderlinetypeid", save("ocdbd_orderlinetype", "offsettype", "1", "moneyaccountid", account));
        fill(order.getDynamicObjectCollection("recentryentity").addNew(), "accounttypeid", account);

        assertTrue(new SaleOrderMatchPromotionForOperation(save(order)).matchPromotion());

        DynamicObject rec = order.getDynamicObjectCollection("recentryentity").get(0);
        // billamount is the discounted 101.70. With nothing available the row stays unused:
        // usedamount null, isenough false, actualusedamount 0, plus the shortfall tip.
        assertEquals("101.70 null false 订单超额 0", rec.getBigDecimal("billamount") + " " + rec.get("usedamount") + " "
                + rec.getBoolean("isenough") + " " + rec.getString("tipmsg") + " " + rec.getBigDecimal("actualusedamount"));
    }

    @Test
    void pm1_giftPolicyAddsTheGiftLine() {
        DynamicObject gift = save("ocdbd_iteminfo", "number", "GIFT", "material", save("bd_material", "number", "M2"));
        // The policy gives 2 of the gift item once at least 5 of the item are ordered.
        save("ocdpm_promotionpolicy", "enable", "1", "itemid", item, "minqty", 5, "presentitemid", gift, "presentqty", 2);
        DynamicObject order = order();
        // A price list for the org and the order's currency supplies the gift's price of 3.5.
        DynamicObject list = create("ocdbd_pricelist", "saleorg", org.getPkValue(), "currency", order.get("settlecurrencyid_id"));
        fill(list.getDynamicObjectCollection("entryentity").addNew(), "item", gift.getPkValue(), "price", "3.5");
        save(list);

        assertTrue(new SaleOrderMatchPromotionForOperation(order).matchPromotion());

        DynamicObject line = order.getDynamicObjectCollection("itementry").get(1);
        assertEquals("GIFT", line.getDynamicObject("itemid").getString("number"));
        assertEquals(new BigDecimal(2), line.getBigDecimal("approveqty"));
        assertTrue(line.getBoolean("ispresent") && line.getBoolean("isjoinpromotion"));
        // The gift line is free, with taxamount 0.00, but keeps its list price as standardprice.
        assertEquals("0.00 3.5", line.getBigDecimal("taxamount") + " " + line.getBigDecimal("standardprice"));
        assertEquals("1", order.getDynamicObjectCollection("promotion_entry").get(0).getString("processstatus"));
    }

    @Test
    void pm1_orderMeetingNoPolicyOrFailingServiceIsLeftAsItWas() {
        // The policy's minimum of 50 is above the order's 10, so nothing matches.
        save("ocdpm_promotionpolicy", "enable", "1", "itemid", item, "minqty", 50, "discountrate", 10);
        DynamicObject order = order();
        assertFalse(new SaleOrderMatchPromotionForOperation(order).matchPromotion());
        assertTrue(order.getDynamicObjectCollection("promotion_entry").isEmpty());
        // No match also means the promotion update time is never set.
        assertNull(order.getDate("promotionupatetime"));

        DynamicObject unsaved = order();
        unsaved.set("id", 0L);
        assertFalse(new SaleOrderMatchPromotionForOperation(unsaved).matchPromotion());
        assertEquals(new BigDecimal("113.00"), unsaved.getDynamicObjectCollection("itementry").get(0).getBigDecimal("taxamount"));
    }
}
