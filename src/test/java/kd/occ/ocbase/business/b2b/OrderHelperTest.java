/*
 * Tests OrderHelper pricing from price lists and policies, the line amounts of getPriceMap, and
 * the order-channel filter of the current user. Within oh1 the lists are added one after another,
 * so each assertion shows which list now wins.
 */
package kd.occ.ocbase.business.b2b;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

class OrderHelperTest extends StoreTestBase {

    /** A price list (or policy) of org 1 in currency 3 for customer 2 (0 = all) with one row for item 10 in unit 20. */
    private static void price(boolean policy, long customer, long owner, String price, String discountType, String discount) {
        // Discounttype A takes a percentage off and B takes an amount off each unit, as the
        // expected prices show.
        DynamicObject list = create("ocdbd_pricelist", "saleorg", 1L, "customer", customer, "currency", 3L, "owner", owner, "ispolicy", policy);
        fill(list.getDynamicObjectCollection("entryentity").addNew(), "item", 10L, "unit", 20L, "price", price,
                "discounttype", discountType, "discount", discount);
        save(list);
    }

    private static BigDecimal price(long saleChannelId) {
        // Only the sale channel varies; the other arguments match the lists saved by price.
        return OrderHelper.getPrice(1L, 2L, saleChannelId, 10L, 0L, 20L, 3L);
    }

    @Test
    void oh1_priceAfterDiscountRateOrPerUnit() {
        // Before any list exists the price is zero, and compareTo ignores scale.
        assertEquals(0, BigDecimal.ZERO.compareTo(OrderHelper.getPrice(1L, 2L, 10L, 0L, 20L, 3L)));
        price(false, 0L, 0L, "100", "A", "12.5");
        // 100 less 12.5% is 87.50.
        assertEquals(new BigDecimal("87.50"), OrderHelper.getPrice(1L, 2L, 10L, 0L, 20L, 3L));
        price(false, 2L, 0L, "90", "B", "4");
        // The list for customer 2 wins over the all-customer one: 90 less 4 = 86.
        assertEquals(new BigDecimal("86"), price(0L));
        price(true, 0L, 0L, "80", "A", "10");
        // A policy list wins next: 80 less 10% = 72.00.
        assertEquals(new BigDecimal("72.00"), price(0L));
        price(false, 0L, 9L, "70", "B", "1");
        // With sale channel 9 the list owned by 9 applies: 70 less 1 = 69.
        assertEquals(new BigDecimal("69"), price(9L));

        PriceFetchParam param = OrderHelper.builderPriceFetchParam(1L, 2L, 9L, 10L, 0L, 20L, 3L, BigDecimal.ONE);
        // A sale channel makes the relation channel supply, with that channel as owner; without
        // one the relation is null.
        assertEquals(ChannelSupplyRelation.SUPPLY_CHANNEL, param.getChannelSupplyRelation());
        assertEquals(9L, param.getOwnerId());
        assertEquals(null, OrderHelper.builderPriceFetchParam(1L, 2L, 10L, 0L, 20L, 3L, BigDecimal.ONE).getChannelSupplyRelation());
    }

    @Test
    void oh2_lineAmountsByHand() {
        long taxRate = save("bd_taxrate", "taxrate", 13).getLong("id");
        long material = save("bd_material", "name", "T恤", "taxrate", taxRate).getLong("id");
        long item = save("ocdbd_iteminfo", "name", "T恤", "material", material).getLong("id");
        // Amount and price precision 2 give the two-decimal results below.
        save("bd_currency", "id", 3L, "amtprecision", 2, "priceprecision", 2);
        DynamicObject list = create("ocdbd_pricelist", "saleorg", 1L, "customer", 2L, "currency", 3L);
        fill(list.getDynamicObjectCollection("entryentity").addNew(), "item", item, "unit", 20L, "price", 113, "discounttype", "A", "discount", 10);
        save(list);
        // 113 less 10% = 101.70 a unit: 3 units 339 - 33.90 = 305.10, that is 101.70 each
        assertEquals(new BigDecimal("101.70"), OrderHelper.getActualTaxPrice(1L, 2L, 0L, item, 0L, 20L, 3L, new BigDecimal(3)));

        PriceFetchResult perUnit = new PriceFetchResult();
        perUnit.setItemPrice(new BigDecimal(113));
        perUnit.setDiscountType("B");
        perUnit.setDiscount(new BigDecimal(3));
        // Quantity is 2 and the rate 0.13; the two ONE values are the extra 1s in the discount
        // total of 8.
        HashMap<String, Object> map = OrderHelper.getPriceMap(perUnit, null, new BigDecimal(2), new BigDecimal("0.13"), BigDecimal.ONE, BigDecimal.ONE);
        // discount 3*2 + 1 + 1 = 8; amount with tax 226 - 8 = 218; tax 218/1.13 = 192.92, *0.13 = 25.08; net 192.92
        assertEquals(new BigDecimal(3), map.get("pricediscount"));
        assertEquals(new BigDecimal(8), map.get("discountamount"));
        // Per-unit figures divide the line figures by quantity 2: 8/2 = 4.00, 218/2 = 109.00,
        // 192.92/2 = 96.46, and the net price is 113/1.13 = 100.00.
        assertEquals(new BigDecimal("4.00"), map.get("unitdiscount"));
        assertEquals(new BigDecimal(218), map.get("taxamount"));
        assertEquals(new BigDecimal("25.08"), map.get("tax"));
        assertEquals(new BigDecimal("192.92"), map.get("amount"));
        assertEquals(new BigDecimal("109.00"), map.get("actualtaxprice"));
        assertEquals(new BigDecimal("96.46"), map.get("actualprice"));
        assertEquals(new BigDecimal("100.00"), map.get("price"));
    }

    @Test
    void oh3_ordersOfTheUsersChannels() {
        RequestContext.get().setCurrUserId(11L);
        save("ocdbd_channeluser", "channel", 20L, "user", 11L);
        save("ocdbd_channeluser", "channel", 21L, "user", 11L);
        // The filter lists every channel of the user, in the order they were saved.
        assertEquals("orderchannelid in (20,21)", OrderHelper.getOrderChannelFilter().toString());
        RequestContext.get().setCurrUserId(12L);
        // A user with no channel gets an equality with 0 instead of an empty in-list.
        assertEquals("orderchannelid = 0", OrderHelper.getOrderChannelFilter().toString());
    }
}
