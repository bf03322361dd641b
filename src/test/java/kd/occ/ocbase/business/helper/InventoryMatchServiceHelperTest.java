/*
 * Tests how InventoryMatchServiceHelper shares warehouse stock among match groups. It uses the
 * store that SaleOrderMatchInventoryHelperTest.world sets up and that test's stock helper. group
 * builds a request for one item in PCS at W1, andW2 adds W2 as the next supply point, and plans
 * renders each group's per-warehouse plan with either the stock-on-hand or the allotted-stock
 * status. Groups are served in list order, each drawing on what earlier groups left.
 */
package kd.occ.ocbase.business.helper;

import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.plan;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.qty;
import static kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelperTest.stock;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pojo.ocic.InventoryDetailInfoVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;

class InventoryMatchServiceHelperTest extends StoreTestBase {

    /** A match group of the item needing PCS at W1, of which other lines of its bill already plan some there. */
    private static InventoryMatchResultVO group(String key, int needPcs, int plannedElsewhere) {
        InventoryMatchResultVO vo = new InventoryMatchResultVO();
        vo.setCustomerKey(key);
        vo.setChannelId(SaleOrderMatchInventoryHelperTest.CHANNEL);
        vo.setItemId((Long) SaleOrderMatchInventoryHelperTest.item.getPkValue());
        vo.setMaterialId((Long) SaleOrderMatchInventoryHelperTest.material.getPkValue());
        vo.setBaseUnitId((Long) SaleOrderMatchInventoryHelperTest.pcs.getPkValue());
        vo.setUnitId((Long) SaleOrderMatchInventoryHelperTest.box.getPkValue());
        // The need is in base units, PCS.
        vo.setBaseUnitQty(BigDecimal.valueOf(needPcs));
        InventoryDetailInfoVO detail = new InventoryDetailInfoVO();
        detail.setStockOrgId(SaleOrderMatchInventoryHelperTest.STOCKORG);
        detail.setWarehouseId((Long) SaleOrderMatchInventoryHelperTest.w1.getPkValue());
        // Sort sequence 1 makes W1 the group's first supply point.
        detail.setSortSeq(1);
        // The amount the bill's other lines already plan at W1 is taken off what this group can
        // get there.
        detail.setItemSumBaseQty(BigDecimal.valueOf(plannedElsewhere));
        vo.getInvDetailInfoList().add(detail);
        return vo;
    }

    /** The group with W2 as its next supply point. */
    private static InventoryMatchResultVO andW2(InventoryMatchResultVO vo) {
        InventoryDetailInfoVO detail = new InventoryDetailInfoVO();
        detail.setStockOrgId(SaleOrderMatchInventoryHelperTest.STOCKORG);
        detail.setWarehouseId((Long) SaleOrderMatchInventoryHelperTest.w2.getPkValue());
        // Sort sequence 2 places W2 after W1.
        detail.setSortSeq(2);
        vo.getInvDetailInfoList().add(detail);
        return vo;
    }

    private static String plans(List<InventoryMatchResultVO> vos, boolean entity) {
        // The flag picks which status is shown: stock on hand or allotted stock.
        return vos.stream().map(vo -> vo.getCustomerKey() + " " + plan(vo, entity ? vo.getEntityInvStatus() : vo.getQueryAllotStatus()))
                .collect(Collectors.joining(", "));
    }

    @Test
    void im1_sharesStockAtASupplyPointAmongGroupsInOrder() {
        SaleOrderMatchInventoryHelperTest.world();
        stock("entity", SaleOrderMatchInventoryHelperTest.w1, 8);
        stock("allot", SaleOrderMatchInventoryHelperTest.w1, 8);

        // W1 holds 8: a takes 5 and is covered, and b gets the 3 that are left.
        assertEquals("a W1=5 ENOUGH, b W1=3 NO_ENOUGH", plans(InventoryMatchServiceHelper.getMatchResultByEntityInventory(
                Arrays.asList(group("a", 5, 0), group("b", 5, 0))), true));
        InventoryMatchResultVO noRule = group("d", 1, 0);
        // A group already marked as having no distribution rule gets nothing and keeps that
        // status.
        noRule.setQueryAllotStatus(InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE);
        // c can get 8 − 4 planned elsewhere = 4 at W1, short of its 5.
        assertEquals("c W1=4 NO_ENOUGH, d W1=0 NO_DISTRIBUTIONRULE", plans(InventoryMatchServiceHelper.getMatchResultByQueryAllot(
                Arrays.asList(group("c", 5, 4), noRule)), false));
        // the stock-on-hand step after the allotted-stock step still counts the 3 PCS other lines plan at W1
        assertEquals("e W1=5 NO_ENOUGH", plans(InventoryMatchServiceHelper.getMatchResultByEntityInventory(
                InventoryMatchServiceHelper.getMatchResultByQueryAllot(Arrays.asList(group("e", 8, 3)))), true));
    }

    @Test
    void im1_aSelectedGroupCoveredAtItsFirstPointAddsNoStockToItsNext() {
        SaleOrderMatchInventoryHelperTest.world();
        stock("entity", SaleOrderMatchInventoryHelperTest.w1, 8);
        stock("entity", SaleOrderMatchInventoryHelperTest.w2, 3);
        InventoryMatchResultVO selected = andW2(group("a", 4, 0));
        selected.setSelectInv(true);

        // The selected group a shows all of W1's 8 and W2's 3, yet its need of 4 comes from W1
        // alone. b then finds 8 − 4 = 4 at W1 and all 3 at W2, 7 in total, short of 8.
        assertEquals("a W1=8 W2=3 ENOUGH, b W1=4 W2=3 NO_ENOUGH", plans(InventoryMatchServiceHelper.getMatchResultByEntityInventory(
                Arrays.asList(selected, andW2(group("b", 8, 0)))), true));
    }

    @Test
    void im1_theNextSupplyPointGetsTheRestInTheOrderUnit() {
        SaleOrderMatchInventoryHelperTest.world();
        stock("entity", SaleOrderMatchInventoryHelperTest.w1, 4);
        stock("entity", SaleOrderMatchInventoryHelperTest.w2, 8);
        InventoryMatchResultVO vo = andW2(group("a", 6, 0));
        // 6 PCS are 3 of the order unit, so 2 PCS make one unit.
        vo.setUnitQty(BigDecimal.valueOf(3));

        // W1's 4 PCS give 2 units, and the remaining 2 PCS from W2 give 1.
        assertEquals("2 1", InventoryMatchServiceHelper.getMatchResultByEntityInventory(Arrays.asList(vo)).get(0).getInvDetailInfoList()
                .stream().map(d -> qty(d.getAvailableQty())).collect(Collectors.joining(" ")));
    }
}
