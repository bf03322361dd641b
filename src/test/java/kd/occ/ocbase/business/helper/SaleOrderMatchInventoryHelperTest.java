/*
 * Tests reserving, releasing, matching and checking sale-order stock against two ledgers, stock on
 * hand and stock allotted to a channel, plus the channel and org stock queries. world() saves the
 * sales org's customer parameters, the units, the item and the warehouses. stock() writes ledger
 * rows, and order() with plan() builds orders whose lines may carry planned supply points. The
 * static fields hold the records of the latest world() call, so each test runs world() before the
 * other helpers. Results print as warehouse=quantity pairs followed by a status.
 */
package kd.occ.ocbase.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockResultVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockResultVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;

public class SaleOrderMatchInventoryHelperTest extends StoreTestBase {
    public static final long ORG = 1L;
    public static final long STOCKORG = 2L;
    public static final long CHANNEL = 3L;
    public static DynamicObject pcs;
    public static DynamicObject box;
    public static DynamicObject material;
    public static DynamicObject item;
    public static DynamicObject w1;
    public static DynamicObject w2;

    /**
     * Sales org ORG with these customer parameters, related to stock org STOCKORG (view 03 to 05) and its warehouses W1, W2;
     * item I of material M counted in PCS and sold in BOX (1 BOX = 2 PCS).
     */
    public static void world(Object... params) {
        // params are field/value pairs for the org's customer parameter row, such as the isallot
        // or isinvreserve switches.
        save(fill(create("ocdbd_custparam", "saleorg", ORG), params));
        save("bos_org_orgrelation", "fromview", "03", "toview", "05", "fromorg", ORG, "toorg", STOCKORG);
        pcs = save("bd_measureunits", "precision", 0);
        box = save("bd_measureunits", "precision", 0);
        material = save("bd_material", "number", "M");
        // Rate 2 from box to pcs, the factor order() and the expected box quantities rely on.
        save("bd_measureunitconv", "material", material, "srcunit", box, "destunit", pcs, "rate", 2);
        item = save("ocdbd_iteminfo", "number", "I", "material", material, "conversionfor", "2");
        w1 = save("bd_warehouse", "number", "W1", "org", STOCKORG);
        w2 = save("bd_warehouse", "number", "W2", "org", STOCKORG);
    }

    /** Distribution rules of ORG for any item: W1 first, then W2. */
    public static void rules() {
        // Saved in reverse, so a W1-first result has to come from priority, not from save order.
        save("ococic_distributionrule", "saleorg", ORG, "stockorg", STOCKORG, "warehouse", w2.getPkValue(), "priority", 2);
        save("ococic_distributionrule", "saleorg", ORG, "stockorg", STOCKORG, "warehouse", w1.getPkValue(), "priority", 1);
    }

    /** Records PCS of the item at the warehouse of STOCKORG on the stock ledger (kind "entity" on hand, "allot" allotted to CHANNEL). */
    public static void stock(String kind, DynamicObject warehouse, int pcsQty) {
        save("ococic_stock", "kind", kind, "channel", CHANNEL, "stockorg", STOCKORG, "warehouse", warehouse.getPkValue(), "item", item.getPkValue(),
                "material", material.getPkValue(), "baseunit", pcs.getPkValue(), "baseqty", pcsQty);
    }

    /** An order of ORG and CHANNEL with a line of the item per quantity in BOX. */
    public static DynamicObject order(String billNo, int... boxes) {
        // Not saved here; tests save the order when the helper works on stored bills.
        DynamicObject order = create("ocbsoc_saleorder", "billno", billNo, "saleorgid", ORG, "orderchannelid", CHANNEL, "orderdate", new Date());
        for (int qty : boxes) {
            fill(order.getDynamicObjectCollection("itementry").addNew(), "itemid", item, "materialid", material, "unit", box, "baseunit", pcs,
                    "approveqty", qty, "approvebaseqty", 2 * qty);
        }
        return order;
    }

    /** Adds a delivery-plan sub-line of PCS at the warehouse to the order's line. */
    public static DynamicObject plan(DynamicObject order, int line, DynamicObject warehouse, int pcsQty) {
        DynamicObject entry = order.getDynamicObjectCollection("itementry").get(line);
        // Each sub-line names stock org, warehouse and pcs, the planned supply point reserve and
        // verify calls are checked against.
        fill(entry.getDynamicObjectCollection("subentryentity").addNew(), "sub_stockorgid", STOCKORG, "sub_warehouseid", warehouse, "sub_baseqty", pcsQty);
        return order;
    }

    /** A result's supply points as "W1=6 W2=2" (the warehouse's number and the base qty it gives), and its status. */
    public static String plan(InventoryMatchResultVO vo, InventoryMatchStatusEnum status) {
        // Warehouse id 0 prints as "-", W1 by its key, any other id as W2.
        return vo.getInvDetailInfoList().stream().map(d -> (d.getWarehouseId() == (Long) w1.getPkValue() ? "W1" : d.getWarehouseId() == 0 ? "-" : "W2")
                + "=" + qty(d.getAvailableBaseQty())).collect(Collectors.joining(" ")) + " " + status;
    }

    public static String qty(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /** The PCS allotted to CHANNEL at W1 not reserved yet. */
    private static String allotLeft() {
        JSONObject param = new JSONObject();
        param.put("channelId", CHANNEL);
        param.put("stockOrgId", STOCKORG);
        param.put("warehouseId", w1.getPkValue());
        param.put("itemId", item.getPkValue());
        param.put("baseUnitId", pcs.getPkValue());
        // Queries the allot ledger for CHANNEL, STOCKORG, W1, the item and pcs, and reads
        // avbbBaseQty of the first row.
        return qty(BizServiceHelper.queryAllotResult(Collections.singletonList(param)).get(0).getBigDecimal("avbbBaseQty"));
    }

    @Test
    void si1_reservesAllottedStockPerOrderAndReleasesIt() {
        world("isallot", true);
        // 10 pcs allotted at W1; SO1 plans 8 of them, SO2 plans 4.
        stock("allot", w1, 10);
        DynamicObject first = save(plan(order("SO1", 4), 0, w1, 8));
        DynamicObject second = save(plan(order("SO2", 2), 0, w1, 4));

        assertTrue(SaleOrderMatchInventoryHelper.reserveAllotResultByBill(Collections.singletonList(first)).get(0).getBoolean("issuccess"));
        // 10 - 8 = 2 left after SO1.
        assertEquals("2", allotLeft());
        // SO2 needs 4 with only 2 left and is refused.
        assertEquals(false, SaleOrderMatchInventoryHelper.reserveAllotResultByBill(Collections.singletonList(second)).get(0).getBoolean("issuccess"));
        SaleOrderMatchInventoryHelper.releaseAllotResultByBill(Collections.singletonList(first));
        // Releasing SO1 returns all 10.
        assertEquals("10", allotLeft());
        // 6 left and two lines of 4: each fits alone, together they do not, so the bill is refused as a whole
        assertTrue(SaleOrderMatchInventoryHelper.reserveAllotResultByBill(Collections.singletonList(second)).get(0).getBoolean("issuccess"));
        DynamicObject both = save(plan(plan(order("SO3", 2, 2), 0, w1, 4), 1, w1, 4));
        assertEquals(false, SaleOrderMatchInventoryHelper.reserveAllotResultByBill(Collections.singletonList(both)).get(0).getBoolean("issuccess"));
        // The refused bill held nothing: still 10 - 4 = 6.
        assertEquals("6", allotLeft());
    }

    @Test
    void si2_reservesStockOnHandPerOrderAndReleasesIt() {
        // Stock-on-hand reservation under control type "1", with 6 pcs at W1.
        world("isinvreserve", true, "invcontroltype", "1");
        stock("entity", w1, 6);
        List<DynamicObject> first = Collections.singletonList(save(plan(order("SO1", 2), 0, w1, 4)));

        // Success is an empty error list.
        assertTrue(SaleOrderMatchInventoryHelper.reserveEntityInventoryByBill(first).isEmpty());
        List<JSONObject> errors = SaleOrderMatchInventoryHelper.reserveEntityInventoryByBill(
                Collections.singletonList(save(plan(order("SO2", 2), 0, w1, 4))));
        // The error message begins with the bill number.
        assertEquals("SO2：商品即时库存预留失败。", errors.get(0).getString("errorMessage"));
        SaleOrderMatchInventoryHelper.releaseEntityInventoryByBill(first);
        // After release all 6 are free again and SO3 takes them.
        assertTrue(SaleOrderMatchInventoryHelper.reserveEntityInventoryByBill(
                Collections.singletonList(save(plan(order("SO3", 3), 0, w1, 6)))).isEmpty());
        // 20 left and two lines of 12: refused as a whole, holding nothing
        stock("entity", w1, 20);
        assertEquals("SO4：商品即时库存预留失败。", SaleOrderMatchInventoryHelper.reserveEntityInventoryByBill(
                Collections.singletonList(save(plan(plan(order("SO4", 6, 6), 0, w1, 12), 1, w1, 12)))).get(0).getString("errorMessage"));
        // SO5 gets all 20, showing SO4 held nothing.
        assertTrue(SaleOrderMatchInventoryHelper.reserveEntityInventoryByBill(
                Collections.singletonList(save(plan(order("SO5", 10), 0, w1, 20)))).isEmpty());
    }

    @Test
    void si3_matchesLinesToRuleWarehousesByStockOnHand() {
        // Rules give W1 before W2; 6 pcs on hand at W1, 10 at W2.
        world("isinventorymatch", true, "isinvreserve", true);
        rules();
        stock("entity", w1, 6);
        stock("entity", w2, 10);
        DynamicObject order = order("SO1", 4);
        InventoryMatchResultVO vo = SaleOrderMatchInventoryHelper.matchInventoryByEntry(order, order.getDynamicObjectCollection("itementry").get(0));
        // 4 boxes are 8 pcs: 6 come from W1, the other 2 from W2.
        assertEquals("W1=6 W2=2 ENOUGH", plan(vo, vo.getEntityInvStatus()));

        // a second line of the item, already planned for 4 PCS at W1: the first line finds 2 there, the second takes what is left
        List<InventoryMatchResultVO> vos = SaleOrderMatchInventoryHelper.matchInventoryByBill(new DynamicObject[]{plan(order("SO2", 4, 2), 1, w1, 4)});
        assertEquals("1_1 W1=2 W2=6 ENOUGH, 1_2 W1=0 W2=4 ENOUGH", vos.stream()
                .map(r -> r.getCustomerKey() + " " + plan(r, r.getEntityInvStatus())).collect(Collectors.joining(", ")));

        // with allotted stock on too, the stock-on-hand step after it still counts the other line's plan at W1
        save(fill(BusinessDataServiceHelper.loadSingle("ocdbd_custparam", new QFilter[0]), "isallot", true));
        // Allotted rows mirror the on-hand quantities at W1 and W2.
        stock("allot", w1, 6);
        stock("allot", w2, 10);
        vos = SaleOrderMatchInventoryHelper.matchInventoryByBill(new DynamicObject[]{plan(order("SO3", 4, 2), 1, w1, 4)});
        assertEquals("1_1 W1=2 W2=6 ENOUGH, 1_2 W1=0 W2=4 ENOUGH", vos.stream()
                .map(r -> r.getCustomerKey() + " " + plan(r, r.getEntityInvStatus())).collect(Collectors.joining(", ")));
    }

    @Test
    void si4_channelStockLessOpenOrders() {
        world();
        // The channel's only warehouse, enabled and in status C.
        long warehouse = (Long) save("ococic_warehouse", "ownerchannelid", CHANNEL, "status", "C", "enable", "1").getPkValue();
        save("ococic_channelinvacc", "channelid", CHANNEL, "channelstockid", warehouse, "itemid", item.getPkValue(), "baseunitid", pcs.getPkValue(), "baseqty", 10);
        DynamicObject open = create("ocbsoc_saleorder", "billstatus", "C", "salechannelid", CHANNEL);
        // An open order approved for 3 pcs with 1 already out still holds 3 - 1 = 2.
        fill(open.getDynamicObjectCollection("itementry").addNew(), "itemid", item, "baseunit", pcs, "approvebaseqty", 3, "totaloutstockbaseqty", 1);
        save(open);
        AvailableChannelStockParamVO param = new AvailableChannelStockParamVO();
        param.setChannelId(CHANNEL);
        param.setItemId((Long) item.getPkValue());
        param.setMaterialId((Long) material.getPkValue());
        param.setBaseUnitId((Long) pcs.getPkValue());
        param.setUnitId((Long) box.getPkValue());
        param.setCustomerKey("k");
        param.setCustomerNewKey("n");
        param.setStockId(warehouse);
        param.setOwnerType("");
        param.setKeeperType("");
        param.setLotNum("");

        AvailableChannelStockResultVO result = SaleOrderMatchInventoryHelper.queryAvailableChannelStock(Collections.singletonList(param)).get("k");
        // 10 - 2 = 8 pcs, or 8 / 2 = 4 boxes, keyed by the customer key.
        assertEquals("8 4", qty(result.getAvailableBaseQty()) + " " + qty(result.getAvailableQty()));
        // The newer query gives the same figures, keyed by the new key instead.
        result = SaleOrderMatchInventoryHelper.newQueryAvailableChannelStock(Collections.singletonList(param)).get("n");
        assertEquals("8 4", qty(result.getAvailableBaseQty()) + " " + qty(result.getAvailableQty()));
        // with its only warehouse disabled the channel has no stock to offer
        save(fill(BusinessDataServiceHelper.loadSingle(warehouse, "ococic_warehouse"), "enable", "0"));
        assertEquals("0", qty(SaleOrderMatchInventoryHelper.queryAvailableChannelStock(Collections.singletonList(param)).get("k").getAvailableBaseQty()));
    }

    /** Org stock of ORG asked for the item in BOX. */
    static AvailableOrgStockParamVO orgStockParam(DynamicObject item, DynamicObject material, String customerKey) {
        AvailableOrgStockParamVO param = new AvailableOrgStockParamVO();
        param.setSaleOrgId(ORG);
        param.setItemId((Long) item.getPkValue());
        param.setMaterialId((Long) material.getPkValue());
        param.setBaseUnitId((Long) pcs.getPkValue());
        param.setUnitId((Long) box.getPkValue());
        param.setCustomerKey(customerKey);
        return param;
    }

    @Test
    void si5_orgStockOverItsStockOrgsWarehouses() {
        world();
        stock("entity", w1, 6);
        stock("entity", w2, 10);
        AvailableOrgStockParamVO param = orgStockParam(item, material, "k");

        AvailableOrgStockResultVO result = SaleOrderMatchInventoryHelper.queryAvailableOrgStock(Collections.singletonList(param)).get("k");
        // 6 + 10 = 16 pcs, or 8 boxes, with one detail row per warehouse.
        assertEquals("16 8", qty(result.getAvailableBaseQty()) + " " + qty(result.getAvailableQty()));
        assertEquals(Arrays.asList("6", "10"), result.getInvDetailInfoList().stream().sorted((a, b) -> Long.compare(a.getWarehouseId(), b.getWarehouseId()))
                .map(d -> qty(d.getAvailableBaseQty())).collect(Collectors.toList()));

        // asked by stock type 77, each of two items gets its own stock of that type
        DynamicObject material2 = save("bd_material", "number", "M2");
        DynamicObject item2 = save("ocdbd_iteminfo", "number", "I2", "material", material2);
        save("ococic_stock", "kind", "entity", "stockorg", STOCKORG, "warehouse", w1.getPkValue(), "item", item.getPkValue(),
                "material", material.getPkValue(), "baseunit", pcs.getPkValue(), "invtype", 77L, "baseqty", 5);
        save("ococic_stock", "kind", "entity", "stockorg", STOCKORG, "warehouse", w1.getPkValue(), "item", item2.getPkValue(),
                "material", material2.getPkValue(), "baseunit", pcs.getPkValue(), "invtype", 77L, "baseqty", 2);
        param.setInvtypeId(77L);
        AvailableOrgStockParamVO param2 = orgStockParam(item2, material2, "k2");
        param2.setInvtypeId(77L);
        Map<String, AvailableOrgStockResultVO> results = SaleOrderMatchInventoryHelper.queryAvailableOrgStock(Arrays.asList(param, param2));
        // Only rows of type 77 count: 5 for the item, 2 for item2.
        assertEquals("5 2", qty(results.get("k").getAvailableBaseQty()) + " " + qty(results.get("k2").getAvailableBaseQty()));
    }

    @Test
    void si6_checksPlannedSupplyPointsAgainstStock() {
        // Both ledgers on with allot control type "1"; 6 pcs on hand at W1, 10 at W2.
        world("isallot", true, "isinvreserve", true, "allotcontroltype", "1");
        stock("entity", w1, 6);
        stock("entity", w2, 10);
        List<DynamicObject> orders = new ArrayList<>(Arrays.asList(plan(order("SO1", 5), 0, w1, 10), plan(order("SO2", 4), 0, w2, 8)));

        List<InventoryMatchResultVO> vos = SaleOrderMatchInventoryHelper.verifyInventoryEnoughByBill(orders);
        // SO1 plans 10 at W1 and finds 6; SO2 plans 8 at W2 and finds them among its 10.
        assertEquals("W1=6 NO_ENOUGH, W2=8 ENOUGH", vos.stream().map(r -> plan(r, r.getEntityInvStatus())).collect(Collectors.joining(", ")));
        // No allotted stock exists, and SO1's allot status is NO_MATCHINV.
        assertEquals(InventoryMatchStatusEnum.NO_MATCHINV, vos.get(0).getQueryAllotStatus());
        // under weak control the allotted stock (none here) is checked first, then the stock on hand
        save(fill(BusinessDataServiceHelper.loadSingle("ocdbd_custparam", new QFilter[0]), "allotcontroltype", "2"));
        vos = SaleOrderMatchInventoryHelper.verifyInventoryEnoughByBill(orders);
        // SO2's stock on hand is ENOUGH while its allotted status is NO_ENOUGH.
        assertEquals("W2=8 ENOUGH NO_ENOUGH", plan(vos.get(1), vos.get(1).getEntityInvStatus()) + " " + vos.get(1).getQueryAllotStatus());

        // a bill of an org on allotted stock only and one of an org on stock on hand only, checked together: a result each
        save(fill(BusinessDataServiceHelper.loadSingle("ocdbd_custparam", new QFilter[0]), "isinvreserve", false));
        // Org 11 reserves stock on hand only, while ORG is left on allotted stock only.
        save("ocdbd_custparam", "saleorg", 11L, "isinvreserve", true);
        vos = SaleOrderMatchInventoryHelper.verifyInventoryEnoughByBill(Arrays.asList(orders.get(0), fill(orders.get(1), "saleorgid", 11L)));
        // SO1, checked on allotted stock, finds 0 at W1; SO2, moved to org 11, finds its 8 on hand
        // at W2.
        assertEquals("W1=0 NO_ENOUGH, W2=8 ENOUGH", plan(vos.get(0), vos.get(0).getQueryAllotStatus()) + ", "
                + plan(vos.get(1), vos.get(1).getEntityInvStatus()));
    }
}
