/*
 * Fills in and checks sales-order data objects held as DynamicObject trees. Each order has an
 * "itementry" collection, and each of its rows has a "subentryentity" delivery-plan collection.
 * The main path is loadSaleOrderData: loadHeadDynObj defaults header fields from the order
 * channel, bill type and organisation, loadEntryDynObj numbers and defaults the rows and
 * recalculates amounts, matchInventoryByBill rebuilds delivery-plan rows from inventory results,
 * and setTaxPriceByPriceFetchResult prices rows in one batch. Head loading must run before entry
 * loading because rows read the request date, distribution channel and other header values it
 * sets. The other static methods are lookups and small calculations (money-use rules, default
 * warehouse, address, vehicle and line type, discount choice, sellable-item checks,
 * push-and-submit), and the logger is the only shared state.
 */
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.billalgorithm.B2BOrderAlgorithmForBotp;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceBotp;
import kd.occ.ocbase.business.helper.BotpHelper;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.item.ConversionDirection;
import kd.occ.ocbase.common.pagemodel.OcdbdItemcombination;
import kd.occ.ocbase.common.pagemodel.other.OcdbdReceiptoffset;
import kd.occ.ocbase.common.pojo.ocic.InventoryDetailInfoVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.CustomerSalerUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;

public class SaleOrderBusinessHelper {

    /**
     * Shared logger, used only to record elapsed milliseconds of the push, load, inventory-match
     * and price steps.
     */
    private static Log log = LogFactory.getLog(SaleOrderBusinessHelper.class);

    /**
     * 私有构造函数，防止创建该工具类
     */
    private SaleOrderBusinessHelper() {}

    /**
     * 根据套餐主行id查询出套餐子件id
     *
     * @param orderDynObj 订单对象
     * @param entryIdList 套餐主行id
     * @return 存在的子id list
     */
    public static List<Long> getCombineSubEntryIdList(DynamicObject orderDynObj, List<Long> entryIdList) {
        // For each row whose id is in entryIdList and whose item type is combination goods,
        // collects the ids of all rows whose combineparentid equals that row's id. Example: row 10
        // is a combination and rows 11 and 12 have parent 10; entryIdList [10] gives [11, 12]. A
        // requested row that is not a combination contributes nothing.
        DynamicObjectCollection itemEntryColl = orderDynObj.getDynamicObjectCollection("itementry");
        List<Long> subEntryIdList = new ArrayList<>(itemEntryColl.size());
        for (DynamicObject itemEntry : itemEntryColl) {
            long entryId = itemEntry.getLong("id");
            if (!entryIdList.contains(entryId)) {
                continue;
            }
            if (GoodsTypeEnum.COMBINEGOODS.getValue()
                .equals(DynamicObjectUtils.getStrPkValue(itemEntry.getDynamicObject("itemid"), "itemtypeid"))) {
                // Children are found by parent id, not by position, so they are collected even
                // when they are not next to the parent. The child ids themselves need not be in
                // entryIdList.
                List<Long> idList = itemEntryColl.stream().filter(o -> o.getLong("combineparentid") == entryId)
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
                subEntryIdList.addAll(idList);
            }
        }
        return subEntryIdList;
    }

    /**
     * 获取还可用资金比例
     *
     * @param saleOrderDynObjs 销售订单list
     * @return 还可用资金比例map
     */
    public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(
        DynamicObject[] saleOrderDynObjs) {
        // Uses per-account-type rules and no use record.
        return getMoneyRuleResultMapBySaleOrder(saleOrderDynObjs, null, true);
    }

    /**
     * 获取还可用资金比例
     *
     * @param saleOrderDynObjs 销售订单list
     * @return 还可用资金比例map
     */
    public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(
        DynamicObject[] saleOrderDynObjs, DynamicObject useRecordDynObj, boolean byAccountType) {
        // Null or empty input yields an empty map, and no rule query is made.
        if (CommonUtils.isNull(saleOrderDynObjs)) {
            return new HashMap<>(0);
        }
        List<OcdbdMoneyRuleParam> paramList = new ArrayList<>(saleOrderDynObjs.length);
        for (DynamicObject billDynObj : saleOrderDynObjs) {
            DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
            // With byAccountType, one parameter is built for each receivable row whose account
            // type is A or B. Every such row carries the order's whole sumreceivableamount, not a
            // share of it. Example: an order with rows of types A, B and C yields two parameters
            // with the same amount.
            if (byAccountType) {
                BigDecimal sumReceivableAmount = DynamicObjectUtils.getBigDecimal(billDynObj, "sumreceivableamount");
                for (DynamicObject recEntryObj : recEntryColl) {
                    String accounType =
                        DynamicObjectUtils.getString(recEntryObj.getDynamicObject("accounttypeid"), "accounttype");
                    if (!"A".equals(accounType) && !"B".equals(accounType)) {
                        continue;
                    }
                    OcdbdMoneyRuleParam ruleParam =
                        new OcdbdMoneyRuleParam(DynamicObjectUtils.getPkValue(billDynObj, "settleorgid"),
                            DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid"), billDynObj.getDate("orderdate"),
                            DynamicObjectUtils.getPkValue(recEntryObj, "accounttypeid"), sumReceivableAmount);
                    paramList.add(ruleParam);
                }
            } else {
                // Without account type, each order gets one parameter with account type id 0. Its
                // amount is the use record's orderamount, or zero with no use record, and the same
                // use-record amount applies to every order in the array.
                BigDecimal sumReceivableAmount = BigDecimal.ZERO;
                if (useRecordDynObj != null) {
                    sumReceivableAmount = DynamicObjectUtils.getBigDecimal(useRecordDynObj, "orderamount");
                }
                OcdbdMoneyRuleParam ruleParam =
                    new OcdbdMoneyRuleParam(DynamicObjectUtils.getPkValue(billDynObj, "settleorgid"),
                        DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid"), billDynObj.getDate("orderdate"), 0L,
                        sumReceivableAmount);
                paramList.add(ruleParam);
            }
        }
        // The returned map is read back by getMoneyRuleResultBySaleOrder and
        // getMoneyRuleResultByParam, using keys from getParamUniqueKey.
        return MoneyUseRuleHelper.queryOrderAmountRate(paramList);
    }

    /**
     * 获取还可用资金比例
     *
     * @param resultMap 还可用资金比例map
     * @param billDynObj 销售订单对象
     * @return 还可用资金配置对象
     */
    public static OcdbdMoneyRuleResult getMoneyRuleResultBySaleOrder(Map<String, OcdbdMoneyRuleResult> resultMap,
        DynamicObject billDynObj) {
        // The fallback is an enabled rule with rate 30 and amount zero. It is returned both when
        // the map is empty and when nothing matches this order.
        OcdbdMoneyRuleResult defaultMoneyRuleVO = new OcdbdMoneyRuleResult();
        defaultMoneyRuleVO.setEnable("1");
        defaultMoneyRuleVO.setAmountRate(BigDecimal.valueOf(30.0));
        defaultMoneyRuleVO.setAmount(BigDecimal.ZERO);
        if (CommonUtils.isNull(resultMap)) {
            return defaultMoneyRuleVO;
        }
        // The lookup parameter is built from settle org, order channel and order date only. A hit
        // needs a map entry stored under that same unique key.
        OcdbdMoneyRuleParam ruleParam =
            new OcdbdMoneyRuleParam(DynamicObjectUtils.getPkValue(billDynObj, "settleorgid"),
                DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid"), billDynObj.getDate("orderdate"));
        OcdbdMoneyRuleResult result = resultMap.get(ruleParam.getParamUniqueKey());
        if (result != null) {
            return result;
        }
        return defaultMoneyRuleVO;
    }

    /**
     * 获取还可用资金比例
     *
     * @param resultMap 还可用资金比例map
     * @param ruleParam 还可用资金规则参数对象
     * @return 还可用资金配置对象
     */
    public static OcdbdMoneyRuleResult getMoneyRuleResultByParam(Map<String, OcdbdMoneyRuleResult> resultMap,
        OcdbdMoneyRuleParam ruleParam) {
        // Unlike getMoneyRuleResultBySaleOrder, the fallback depends on why nothing was found. An
        // empty map gives an enabled, shared-percent rule at rate 30. A non-empty map without this
        // key gives a disabled rule at rate 0 with shared percent off. Both keep the parameter's
        // account type id.
        OcdbdMoneyRuleResult defaultMoneyRuleVO = new OcdbdMoneyRuleResult();
        defaultMoneyRuleVO.setEnable("1");
        defaultMoneyRuleVO.setAmountRate(BigDecimal.valueOf(30.0));
        defaultMoneyRuleVO.setAmount(BigDecimal.ZERO);
        defaultMoneyRuleVO.setSharePercent(true);
        defaultMoneyRuleVO.setAccountTypeId(ruleParam.getAccountTypeId());
        if (CommonUtils.isNull(resultMap)) {
            return defaultMoneyRuleVO;
        }
        OcdbdMoneyRuleResult result = resultMap.get(ruleParam.getParamUniqueKey());
        if (result != null) {
            return result;
        }
        // Reached only when rules exist but none matches this parameter; the default object is
        // reused and overwritten.
        defaultMoneyRuleVO.setAmountRate(BigDecimal.ZERO);
        defaultMoneyRuleVO.setEnable("0");
        defaultMoneyRuleVO.setSharePercent(false);
        return defaultMoneyRuleVO;
    }

    /**
     * For each item row, fills every delivery-plan row that has no warehouse with the stock org
     * and warehouse of the distribution channel's default ERP warehouse. Plan rows that already
     * have a warehouse keep both their warehouse and stock org. A channel id of zero or less
     * leaves all rows unchanged.
     */
    public static void setWarhouseByDistributionChalId(DynamicObjectCollection entryColl, long distributionChannelId) {
        if (distributionChannelId <= 0) {
            return;
        }
        // Looked up once before the loop and shared by all rows.
        DynamicObject defaultDynObj = getDefaultChannelWarehouse(distributionChannelId);
        for (DynamicObject entryDynObj : entryColl) {
            DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
            boolean isRefresh = false;
            for (DynamicObject deliverEntryDynObj : subPlanEntryColl) {
                if (DynamicObjectUtils.getPkValue(deliverEntryDynObj, "sub_warehouseid") == 0) {
                    DynamicObjectUtils.setDynamicObjectLPkValue(deliverEntryDynObj, "sub_stockorgid",
                        DynamicObjectUtils.getPkValue(defaultDynObj, "erpstockorgid"));
                    DynamicObjectUtils.setDynamicObjectLPkValue(deliverEntryDynObj, "sub_warehouseid",
                        DynamicObjectUtils.getPkValue(defaultDynObj, "erpwarehouseid"));
                    isRefresh = true;
                }
            }
            // References are reloaded only for plan collections that changed, so the newly set id
            // fields get their referenced objects.
            if (isRefresh) {
                BusinessDataServiceHelper.loadRefence(subPlanEntryColl.toArray(),
                    subPlanEntryColl.getDynamicObjectType());
            }
        }
    }

    /**
     * Rebuilds each order's reserveitementry as one reserve row per delivery-plan row, across all
     * item rows in order. The seq counter runs across the whole order. Example: two item rows with
     * two and three plan rows give reserve seq 1 to 5.
     */
    public static void createReserveEntryColl(DynamicObject[] orderDynObjs) {
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            DynamicObjectCollection reserveEntryColl = orderDynObj.getDynamicObjectCollection("reserveitementry");
            // Clearing first means repeated calls never duplicate reserve rows.
            reserveEntryColl.clear();
            int seq = 1;
            for (DynamicObject entryDynObj : entryColl) {
                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subPlanEntryDynObj : subPlanEntryColl) {
                    DynamicObject reserveEntryDynObj = new DynamicObject(reserveEntryColl.getDynamicObjectType());
                    reserveEntryDynObj.set("seq", seq++);
                    setReserveEntryDynObj(reserveEntryDynObj, entryDynObj, subPlanEntryDynObj);
                    reserveEntryColl.add(reserveEntryDynObj);
                }
            }
        }
    }

    /**
     * Material, aux property, stock type and the three units come from the item row. The three
     * quantities, stock org and warehouse come from the delivery-plan row. Both reservedetailid
     * and id take the plan row's primary key, so each reserve row carries the id of the plan row
     * it mirrors.
     */
    public static void setReserveEntryDynObj(DynamicObject reserveEntryDynObj, DynamicObject entryDynObj,
        DynamicObject subPlanEntryDynObj) {
        reserveEntryDynObj.set("reservematerialid", entryDynObj.get("materialid"));
        reserveEntryDynObj.set("reserveauxptyid", entryDynObj.get("auxptyid"));
        reserveEntryDynObj.set("reservestocktype", entryDynObj.get("stocktype"));
        reserveEntryDynObj.set("reserveunitid", entryDynObj.get("unit"));
        reserveEntryDynObj.set("reserveqty", subPlanEntryDynObj.get("sub_qty"));
        reserveEntryDynObj.set("reservebaseunitid", entryDynObj.get("baseunit"));
        reserveEntryDynObj.set("reservebaseqty", subPlanEntryDynObj.get("sub_baseqty"));
        reserveEntryDynObj.set("reserveassistunitid", entryDynObj.get("assistunitid"));
        reserveEntryDynObj.set("reserveassistqty", subPlanEntryDynObj.get("sub_assistqty"));
        reserveEntryDynObj.set("reservestockorgid", subPlanEntryDynObj.get("sub_stockorgid"));
        reserveEntryDynObj.set("reservewarehouseid", subPlanEntryDynObj.get("sub_warehouseid"));
        reserveEntryDynObj.set("reservedetailid", subPlanEntryDynObj.getPkValue());
        reserveEntryDynObj.set("id", subPlanEntryDynObj.getPkValue());
    }

    /**
     * 用订单明细的数量、单位、要货日期填充出货计划明细
     *
     * @param planEntryDynObj 出货计划明细对象
     * @param parentEntryDynObj 订单明细对象
     */
    public static void setDeliverPlanEntry(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
        // Quantities come from the approved quantity fields, not the requested ones. The request
        // date comes from the row's entryrequestdate.
        planEntryDynObj.set("sub_itemid", parentEntryDynObj.get("itemid"));
        planEntryDynObj.set("sub_saleattrid", parentEntryDynObj.get("saleattrid"));
        planEntryDynObj.set("sub_unitid", parentEntryDynObj.get("unit"));
        planEntryDynObj.set("sub_qty", parentEntryDynObj.get("approveqty"));
        planEntryDynObj.set("sub_baseunitid", parentEntryDynObj.get("baseunit"));
        planEntryDynObj.set("sub_baseqty", parentEntryDynObj.get("approvebaseqty"));
        planEntryDynObj.set("sub_assistunitid", parentEntryDynObj.get("assistunitid"));
        planEntryDynObj.set("sub_assistqty", parentEntryDynObj.get("approveassistqty"));
        planEntryDynObj.set("sub_requestdate", parentEntryDynObj.get("entryrequestdate"));
    }

    /**
     * Derives a delivery status from shipped base quantities. If the shipped sum over all rows is
     * not above zero, the stored billstatus is returned unchanged. Otherwise it checks rows
     * without a combination id and rows that are combination children. If any of them has approved
     * base quantity above shipped base quantity, the order is partly delivered; otherwise it is
     * fully delivered.
     */
    public static String getOrderBillStatus(DynamicObject saleOrderDynObj) {
        String billStatus;
        DynamicObjectCollection itemEntrys = saleOrderDynObj.getDynamicObjectCollection("itementry");
        BigDecimal allstockSum = itemEntrys.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Example: checked rows approved 10 and 5, shipped 10 and 2. The sum 12 is above zero and
        // 5 > 2, so the result is PART_DELIVERY; shipping 5 on the second row makes it
        // ALL_DELIVERY.
        if (allstockSum.compareTo(BigDecimal.ZERO) > 0) {
            long count = itemEntrys.stream()
                .filter(m -> (DynamicObjectUtils.getPkValue(m, "combinationid") == 0
                    || DynamicObjectUtils.getPkValue(m, "combineparentid") > 0)
                    && m.getBigDecimal("approvebaseqty").compareTo(m.getBigDecimal("totaloutstockbaseqty")) > 0)
                .count();
            billStatus = count > 0 ? SaleOrderStatus.PART_DELIVERY.getValue() : SaleOrderStatus.ALL_DELIVERY.getValue();
        } else {
            billStatus = saleOrderDynObj.getString("billstatus");
        }
        return billStatus;
    }

    /**
     * Returns a two-element array: index 0 says whether the promotion discount applies, index 1
     * whether the price discount applies. The discount type chooses promotion only, both, or a
     * comparison of the two amounts; any other type leaves both false.
     */
    public static boolean[] getDiscountType(String discountType, BigDecimal priceDiscount,
        BigDecimal planeDeductAmount) {
        boolean[] select = new boolean[2];
        boolean isSelectPromotionDiscount = false;
        boolean isSelectPriceDiscount = false;
        if (PromotionDiscounTypeEnum.PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            isSelectPromotionDiscount = true;
        } else if (PromotionDiscounTypeEnum.PROMOTION_PRICEDISCOUNT.getValue().equals(discountType)) {
            isSelectPromotionDiscount = true;
            isSelectPriceDiscount = true;
        } else if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            if (priceDiscount.compareTo(planeDeductAmount) > 0) {
                isSelectPromotionDiscount = false;
                isSelectPriceDiscount = true;
            } else {
                isSelectPromotionDiscount = true;
                isSelectPriceDiscount = false;
            }
        } else if (PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            if (priceDiscount.compareTo(planeDeductAmount) < 0) {
                isSelectPromotionDiscount = false;
                isSelectPriceDiscount = true;
            } else {
                isSelectPromotionDiscount = true;
                isSelectPriceDiscount = false;
            }
        }
        select[0] = isSelectPromotionDiscount;
        select[1] = isSelectPriceDiscount;
        return select;
    }

    /**
     * Sums the planned deduction amount per order-row id, ignoring zero or negative amounts.
     * Example: rows for entry 7 with 5, 3 and 0 give {7: 8}. An entry whose amounts are all
     * non-positive gets no key.
     */
    public static Map<Long, BigDecimal> getPlaneDeductAmountMap(DynamicObjectCollection promotionEntryColl) {
        Map<Long, BigDecimal> planeDeductAmountMap = new HashMap<>(10);
        for (DynamicObject entryDynObj : promotionEntryColl) {
            long orderEntryId = entryDynObj.getLong("orderentryid");
            BigDecimal planeDeductAmount = entryDynObj.getBigDecimal("planedeductamount");
            if (planeDeductAmount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            if (!planeDeductAmountMap.containsKey(orderEntryId)) {
                planeDeductAmountMap.put(orderEntryId, planeDeductAmount);
            } else {
                planeDeductAmountMap.put(orderEntryId, planeDeductAmountMap.get(orderEntryId).add(planeDeductAmount));
            }
        }
        return planeDeductAmountMap;
    }

    /**
     * Reads item-combination rows for the given combination items, limited to status C and on-sale
     * flag 1. Each row carries the item, quantity, price percent, assist material, unit, material
     * and base unit fields.
     */
    public static DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {
        String selectFields =
            String.join(",", "id", "combitemid", OcdbdItemcombination.Q_EF_item, OcdbdItemcombination.Q_EF_qty,
                OcdbdItemcombination.Q_EF_pricepercent, OcdbdItemcombination.Q_EF_materialassist,
                OcdbdItemcombination.Q_EF_unit, OcdbdItemcombination.Q_EF_material, OcdbdItemcombination.Q_EF_baseunit);
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));
        return QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
    }

    /**
     * 校验销售订单的商品资料
     *
     * @param billDynObj 单据对象
     * @return 消息map
     */
    public static Map<Long, String> verifySaleControlItemIdBySaleOrder(DynamicObject billDynObj) {
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
        if (CommonUtils.isNull(entryColl)) {
            return new HashMap<>(0);
        }
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        // Item status is checked together with the sellable range only when the system parameter
        // contains the character 2.
        boolean isVerifyItemStatus = itemStatusControl.contains("2");
        Map<Long, String> itemIdMsgMap = new LinkedHashMap<>(30);
        // Candidates are rows with an item that have no combination parent and are not marked
        // ispresent. Each message names the row's seq and item number. The map is keyed by item
        // id, so a repeated item keeps its first position but holds the message of its last row.
        for (DynamicObject entryDynObj : entryColl) {
            int seq = entryDynObj.getInt("seq");
            DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
            long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
            long combineParentId = entryDynObj.getLong("combineparentid");
            if (itemId <= 0 || combineParentId != 0) {
                continue;
            }
            if (entryDynObj.getBoolean("ispresent")) {
                continue;
            }
            String msg = MessageFormat.format(
                ResManager.loadKDString("第{0}行商品明细中的商品“{1}”不在可销商品范围内。", "SaleOrderBusinessHelper_0",
                    "occ-ocbase-business", new Object[0]),
                seq, DynamicObjectUtils.getString(itemDynObj, "number"));
            itemIdMsgMap.put(itemId, msg);
        }
        // The helper removes every item found sellable, so only messages for unsellable items are
        // returned.
        return verifySaleControlItemId(billDynObj, itemIdMsgMap, isVerifyItemStatus);
    }

    /**
     * 根据销售组织+销售者渠道+客户渠道，为计算可销商品
     *
     * @param billDynObj 订单实体对象
     * @param itemIdMap 商品对象满足条件的id
     * @param isVerifyItemStatus 是否校验
     * @return 不在可销范围内的商品消息map
     */
    private static Map<Long, String> verifySaleControlItemId(DynamicObject billDynObj, Map<Long, String> itemIdMap,
        boolean isVerifyItemStatus) {
        // Removes from itemIdMap every item the sellable-goods query returns and hands back that
        // same map. The caller therefore receives only the rejected items.
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
        if (CommonUtils.isNull(entryColl)) {
            return new HashMap<>(0);
        }
        // Only the first row's source bill entity is examined. Orders whose first row comes from a
        // sales order or return order skip the check and get an empty map, so every item is
        // accepted.
        String srcBillEntity = DynamicObjectUtils.getStrPkValue(entryColl.get(0), "srcbillentity");
        if ("ocbsoc_saleorder".equalsIgnoreCase(srcBillEntity)
            || "ocbsoc_returnorder".equals(srcBillEntity)) {
            return new HashMap<>(0);
        }
        long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj.getDynamicObject("saleorgid"));
        long saleChannelId = DynamicObjectUtils.getPkValue(billDynObj.getDynamicObject("salechannelid"));
        long channelId = DynamicObjectUtils.getPkValue(billDynObj.getDynamicObject("orderchannelid"));
        List<QFilter> allQFilterList;
        // The filters come from SaleOrderUtil for the sale org, sale channel and order channel;
        // the status variant is used when item status control applies.
        if (isVerifyItemStatus) {
            allQFilterList = SaleOrderUtil.getItemStatusFilter(saleOrgId, saleChannelId, channelId);
        } else {
            allQFilterList = SaleOrderUtil.getItemFilter(saleOrgId, saleChannelId, channelId);
        }
        // Adding the candidate ids limits the query to the items being checked.
        allQFilterList.add(new QFilter("id", "in", itemIdMap.keySet()));
        DynamicObjectCollection itemDynObjColl = QueryServiceHelper.query("ocdbd_iteminfo",
            String.join(",", "id", "number", "name"), allQFilterList.toArray(new QFilter[allQFilterList.size()]));
        for (DynamicObject itemDynObj : itemDynObjColl) {
            itemIdMap.remove(itemDynObj.getLong("id"));
        }
        return itemIdMap;
    }

    /**
     * 下推生成销售订单并提交
     *
     * @param billDynObjs 单据数组
     */
    public static OperationResult autoPushSaleOrderBill(DynamicObject[] billDynObjs) {
        // Null or empty input returns null rather than an empty result, so callers must check for
        // null.
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        long start = System.currentTimeMillis();
        // BotpHelper picks the itementry rows to push, converts them into new sales orders with a
        // fixed conversion rule id, and then submits the converted bills. The submit result is
        // merged into the push result, so one OperationResult carries both.
        List<ListSelectedRow> needPushRowList = BotpHelper.getPushSelectRowList(billDynObjs, "itementry");
        long begin = System.currentTimeMillis();
        OperationResult pushOperationResult = new OperationResult();
        List<DynamicObject> saleOrderBillList =
            BotpHelper.getConvertResultBill(needPushRowList, "ocbsoc_saleorder", "ocbsoc_saleorder",
                "1415089497611473920", pushOperationResult);
        log.info("BotpHelper.getConvertResultBill end:" + (System.currentTimeMillis() - begin));
        OperationResult operationResult = BotpHelper.autoSubmitConvertDestBill("ocbsoc_saleorder", saleOrderBillList,
            "itementry", "srcbillid", "srcbillnumber");
        pushOperationResult.mergeOperateResult(operationResult);
        // This log measures from begin, so it covers conversion plus submission; the next one
        // covers the whole call from start.
        log.info(
            "autoSubmitConvertDestBill billcount:" + billDynObjs.length + " costTime:" + (System.currentTimeMillis()
                - begin));
        log.info("autoPushSaleOrderBill billcount:" + billDynObjs.length + " costTime:" + (System.currentTimeMillis()
            - start));
        return pushOperationResult;
    }

    /**
     * Returns the first accounting-system row whose base accounting org is the settle org, with
     * its exchange-rate table and base currency. Zero or negative ids and no match both give null.
     */
    public static DynamicObject getAccountingSysbase(long settleOrgId) {
        if (settleOrgId > 0) {
            DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base",
                "id,exratetable,basecurrrency",
                new QFilter[] {new QFilter("baseacctorg", "=", Long.valueOf(settleOrgId))});
            if (!CommonUtils.isNull(accountingsys)) {
                return accountingsys.get(0);
            }
        }
        return null;
    }

    /**
     * Equal currencies give 1 without a lookup. A missing, zero or negative rate from the table
     * also falls back to 1, so the result is always positive. Example: a lookup returning null or
     * -0.5 yields 1; one returning 7.1 yields 7.1.
     */
    public static BigDecimal getExchangeRate(long srcCurId, long targetCurId, long exRateTableId, Date date) {
        if (srcCurId == targetCurId) {
            return BigDecimal.ONE;
        }
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
        if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
            return BigDecimal.ONE;
        }
        return exchangeRate;
    }

    /**
     * 获取默认订单行类型id
     */
    public static long getDefaultOrderlinetypeId(DynamicObject saleOrderDynObj) {
        // Orders whose accountusemodel is B get the fixed line type id without a query; all others
        // use the configured default.
        if ("B".equals(DynamicObjectUtils.getString(saleOrderDynObj, "accountusemodel"))) {
            return 1275450144497713152L;
        }
        return getDefaultOrderlinetypeId();
    }

    /**
     * The same fixed id is the fallback when no enabled default line type exists.
     */
    public static long getDefaultOrderlinetypeId() {
        DynamicObject dynObj = getDefaultOrderlinetype();
        if (dynObj == null) {
            return 1275450144497713152L;
        }
        return dynObj.getLong("id");
    }

    /**
     * Returns the first enabled line type marked default, with its sale, rebate and budget flags.
     * If several are marked default, the query order decides which one.
     */
    public static DynamicObject getDefaultOrderlinetype() {
        QFilter filter = new QFilter("isdefault", "=", "1");
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        DynamicObjectCollection dynObjColl = QueryServiceHelper.query("ocdbd_orderlinetype",
            String.join(",", "id", "issale", "isrebate", "isbudget"), filter.toArray());
        if (CommonUtils.isNull(dynObjColl)) {
            return null;
        }
        return dynObjColl.get(0);
    }

    /**
     * 获取所属区域
     *
     * @param departmentId 部门
     * @return 区域信息
     */
    public static long getRegionidByDepartment(long departmentId) {
        // A configured org pattern or department id of zero or less gives region 0.
        long orgpatternId = SysParamsUtil.getOrgPatternId();
        if (orgpatternId <= 0 || departmentId <= 0) {
            return 0L;
        }
        long regionId = 0;
        // Collects the department's superiors in view 01 plus the department itself. It keeps only
        // those whose org belongs to the configured org pattern, sorted by level descending.
        List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId);
        orgParentIdList.add(departmentId);
        QFilter qFilter = new QFilter("org", "in", orgParentIdList);
        qFilter = qFilter.and(new QFilter(String.join(".", "org", "orgpattern"), "=", orgpatternId));
        DynamicObjectCollection dynObjColl =
            QueryServiceHelper.query("bos_org_structure", "org", qFilter.toArray(), "level desc");
        if (CommonUtils.isNull(dynObjColl)) {
            return regionId;
        }
        // If the department itself matches the pattern, it is returned. Otherwise the first row,
        // the one with the highest level value, is the region. Example: superiors at levels 2 and
        // 3 match and the department does not, so the level-3 org is returned.
        regionId = dynObjColl.get(0).getLong("org");
        for (DynamicObject dynObj : dynObjColl) {
            if (departmentId == dynObj.getLong("org")) {
                return departmentId;
            }
        }
        return regionId;
    }

    /**
     * 获取渠道的销售组织对象list
     *
     * @param oderChannelDynObj 客户渠道对象
     * @param saleOrgId 客户渠道的销售组织
     * @return 客户渠道的销售组织明细对象list
     */
    public static List<DynamicObject> getChannelSaleOrgInfoList(DynamicObject oderChannelDynObj, long saleOrgId) {
        // Keeps the channel's sale-org info rows whose saleorginfonum id equals saleOrgId. A null
        // channel or an empty collection gives an empty list.
        List<DynamicObject> channelSaleOrgInfoList = new ArrayList<>(16);
        if (oderChannelDynObj == null) {
            return channelSaleOrgInfoList;
        }
        DynamicObjectCollection saleOrgInfoColl = oderChannelDynObj.getDynamicObjectCollection("slaeorginfo");
        if (CommonUtils.isNull(saleOrgInfoColl)) {
            return channelSaleOrgInfoList;
        }
        return saleOrgInfoColl.stream()
            .filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "saleorginfonum") == saleOrgId)
            .collect(Collectors.toList());
    }

    /**
     * 获取渠道的默认销售组织对象
     *
     * @param orderChannelDynObj 客户渠道对象
     * @param saleOrgId 客户渠道的销售组织
     * @return 渠道默认销售明细对象
     */
    public static DynamicObject getDefaultChannelSaleOrgInfoList(DynamicObject orderChannelDynObj, long saleOrgId) {
        // The first matching sale-org info row is the default; no match gives null.
        DynamicObject dynObj = null;
        List<DynamicObject> channelSaleOrgInfoList = getChannelSaleOrgInfoList(orderChannelDynObj, saleOrgId);
        if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
            dynObj = channelSaleOrgInfoList.get(0);
        }
        return dynObj;
    }

    /**
     * 获取默认收货信息对象
     *
     * @param receiveChannelId 客户渠道ID
     * @param pageCache 缓存处理类
     * @return 客户渠道默认收货信息对象
     */
    public static Map<Object, Object> getDefaultChannelAddress(long receiveChannelId, IPageCache pageCache) {
        // Returns the channel's default address as a map, made by round-tripping the address row
        // through JSON. It returns null when the id is not positive or no address exists. With a
        // page cache, the JSON is stored under F_receivechannel_ plus the id and later calls read
        // it without querying; without a cache, the query runs every time.
        Map<Object, Object> receiveAddressDynObjMap = null;
        if (receiveChannelId <= 0) {
            return receiveAddressDynObjMap;
        }
        String key = "F_receivechannel_" + receiveChannelId;
        if (pageCache == null || CommonUtils.isNull(pageCache.get(key))) {
            DynamicObject defaultAddressDynObj = getDefaultAddressDynObj(receiveChannelId);
            if (defaultAddressDynObj != null && pageCache != null) {
                // The map is parsed back from the cached string, so the cache and the return value
                // hold the same serialized form.
                pageCache.put(key, SerializationUtils.toJsonString(defaultAddressDynObj));
                receiveAddressDynObjMap = SerializationUtils.fromJsonString(pageCache.get(key), Map.class);
            } else if (defaultAddressDynObj != null) {
                receiveAddressDynObjMap = SerializationUtils
                    .fromJsonString(SerializationUtils.toJsonString(defaultAddressDynObj), Map.class);
            }
        } else {
            receiveAddressDynObjMap = SerializationUtils.fromJsonString(pageCache.get(key), Map.class);
        }
        return receiveAddressDynObjMap;
    }

    /**
     * Finds audited, enabled vehicles linked to the channel through their channel entries and
     * groups the vehicle ids by that entry channel id. No match gives an empty map.
     */
    public static Map<Long, List<Long>> queryVehicle(long orderChannelId) {
        DynamicObjectCollection resultCol = QueryServiceHelper.query("ocdbd_vehicle",
            String.join(",", "id", String.join(".", "channelentryentity", "channelid")),
            new QFilter(String.join(".", "channelentryentity", "channelid"), "=", orderChannelId)
                .and("status", "=", StatusEnum.AUDIT.getValue()).and("enable", "=", Enable.ENABLE.toString())
                .toArray());
        if (!CollectionUtils.isEmpty(resultCol)) {
            return resultCol.stream()
                .collect(Collectors.groupingBy(r -> r.getLong(String.join(".", "channelentryentity", "channelid")),
                    Collectors.mapping(r -> r.getLong("id"), Collectors.toList())));
        }
        return new HashMap<>(0);
    }

    /**
     * The first vehicle id for the channel is the default. A channel id of zero or less, or no
     * vehicle, gives 0.
     */
    public static long getDefaultVehicleId(long channelId) {
        long vehicleid = 0;
        if (channelId > 0) {
            List<Long> vehicleIdList = queryVehicle(channelId).get(channelId);
            if (!CollectionUtils.isEmpty(vehicleIdList)) {
                vehicleid = vehicleIdList.get(0);
            }
        }
        return vehicleid;
    }

    /**
     * The settle org is the company that OrgUnitServiceHelper finds for the sale org, parsed from
     * the string form of its id. An empty result gives 0.
     */
    public static long getDefaultSettleOrgId(long saleOrgId) {
        long settleOrgId = 0;
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, Boolean.FALSE, Boolean.TRUE);
        if (!CollectionUtils.isEmpty(map)) {
            settleOrgId = Long.parseLong(map.get("id").toString());
        }
        return settleOrgId;
    }

    /**
     * 按明细规则去匹配库存
     *
     * @param bill 单据对象
     * @param parentEntryDynObj 父订单明细对象
     * @param isImport 是否为导入
     * @return 库存匹配结果，导入时为null
     */
    public static InventoryMatchResultVO inventoryMatchByEntry(DynamicObject bill, DynamicObject parentEntryDynObj,
        boolean isImport) {
        // On import there is no inventory lookup: existing plan rows only get the approved
        // quantities and a default distribution mode, and null is returned. Otherwise the row is
        // matched and its delivery plan is rebuilt from the result.
        DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
        if (isImport) {
            setDeliverEntryDynObjByImport(deliverEntryColl, parentEntryDynObj);
            return null;
        } else {
            InventoryMatchResultVO matchInvResultVO =
                SaleOrderMatchInventoryHelper.matchInventoryByEntry(bill, parentEntryDynObj);
            autoCreateSubEntryByInvResultVO(matchInvResultVO, parentEntryDynObj, isImport);
            return matchInvResultVO;
        }
    }

    /**
     * 查询返利账户的可用余额
     */
    public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long channelId,
        long saleChannelId, long settleCurrencyId, long accountId) {
        // The rebate service is called only when channel, settlement currency and account are all
        // positive; otherwise the balance is zero. The account id is passed before the currency id
        // in the argument array.
        BigDecimal availableBalanceAmount = BigDecimal.ZERO;
        if (channelId > 0 && settleCurrencyId > 0 && accountId > 0) {
            DynamicObject rebateAccountDynObj = (DynamicObject)DispatchServiceHelper.invokeBizService("occ", "occba",
                "Occba_rebateService", "queryRebateAccount",
                new Object[] {settleOrgId, customerId, channelId, saleChannelId, accountId, settleCurrencyId});
            // availablebalance is read from the account object the service returns.
            availableBalanceAmount = DynamicObjectUtils.getBigDecimal(rebateAccountDynObj, "availablebalance");
        }
        return availableBalanceAmount;
    }

    /**
     * Offset rules of type 1 or 2.
     */
    public static DynamicObjectCollection getReceiptOffsetDynObjColl() {
        QFilter qFilter = new QFilter("type", "in", new String[] {"1", "2"});
        return getReceiptOffsetDynObjColl(qFilter);
    }

    /**
     * Offset rules of type 2 only.
     */
    public static DynamicObjectCollection getPaymentReceiptOffsetDynObjColl() {
        QFilter qFilter = new QFilter("type", "=", "2");
        return getReceiptOffsetDynObjColl(qFilter);
    }

    /**
     * Shared by both variants: only audited, enabled rules, ordered with auto-use rules first,
     * then by auto-use sequence, then by number.
     */
    private static DynamicObjectCollection getReceiptOffsetDynObjColl(QFilter qFilter) {
        qFilter = qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        qFilter = qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        String orderBy = "isautouse desc,autouseseq asc,number asc";
        return QueryServiceHelper.query("ocdbd_receiptoffset",
            String.join(",", "moneyaccountid", "isshareoffset", "id",
                OcdbdReceiptoffset.F_moneyaccountid_issupportitem), qFilter.toArray(), orderBy);
    }

    /**
     * Each existing plan row takes the parent row's approved quantities, replacing any imported
     * ones. Rows without a distribution mode get a fixed mode id. No rows are created, and an
     * empty collection is left as it is.
     */
    private static void setDeliverEntryDynObjByImport(DynamicObjectCollection deliverEntryColl,
        DynamicObject parentEntryDynObj) {
        if (CommonUtils.isNull(deliverEntryColl)) {
            return;
        }
        for (DynamicObject deliverEntryDynObj : deliverEntryColl) {
            deliverEntryDynObj.set("sub_qty", parentEntryDynObj.getBigDecimal("approveqty"));
            deliverEntryDynObj.set("sub_baseqty", parentEntryDynObj.getBigDecimal("approvebaseqty"));
            deliverEntryDynObj.set("sub_assistqty", parentEntryDynObj.getBigDecimal("approveassistqty"));
            if (DynamicObjectUtils.getPkValue(deliverEntryDynObj, "distributionmodeid") == 0) {
                DynamicObjectUtils.setDynamicObjectLPkValue(deliverEntryDynObj, "distributionmodeid",
                    926596971228197888L);
            }
        }
    }

    /**
     * 获取客户渠道默认地址对象
     *
     * @param receiveChannelId 客户渠道ID
     * @return 客户渠道默认地址对象
     */
    private static DynamicObject getDefaultAddressDynObj(long receiveChannelId) {
        // Only audited addresses of the channel are considered. The first one flagged default
        // wins, else the first returned row; no address gives null.
        DynamicObject defaultAddressDynObj = null;
        QFilter filter = new QFilter("orderchannel", "=", receiveChannelId);
        filter = filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        DynamicObjectCollection channelAddressColl =
            QueryServiceHelper.query("ocdbd_channel_address", String.join(",", "id", "contactname", "telephone",
                "address2", "detailaddress", "address", "isdefault"), filter.toArray());
        if (CommonUtils.isNull(channelAddressColl)) {
            return defaultAddressDynObj;
        }
        defaultAddressDynObj = channelAddressColl.get(0);
        for (DynamicObject channelAddressDynObj : channelAddressColl) {
            if (channelAddressDynObj.getBoolean("isdefault")) {
                return channelAddressDynObj;
            }
        }
        return defaultAddressDynObj;
    }

    /**
     * 根据提货地点，获取的默认发货仓库
     *
     * @param channelId 提货地点ID
     * @return 提货地点默认发货仓库
     */
    public static DynamicObject getDefaultChannelWarehouse(long channelId) {
        // Candidates are audited, enabled warehouses owned by the channel that have both an ERP
        // stock org and an ERP warehouse. The first one flagged default wins, else the first row.
        // A channel id of zero or less gives null.
        DynamicObject defaultDynObj = null;
        if (channelId <= 0) {
            return defaultDynObj;
        }
        QFilter filter = new QFilter("ownerchannelid", "=", channelId);
        filter.and("status", "=", StatusEnum.AUDIT.getValue());
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("erpstockorgid", ">", 0);
        filter.and("erpwarehouseid", ">", 0);
        DynamicObjectCollection dynObjColl =
            QueryServiceHelper.query("ococic_warehouse",
                String.join(",", "id", "erpstockorgid", "erpwarehouseid", "isdefault"), filter.toArray());
        if (CollectionUtils.isEmpty(dynObjColl)) {
            return defaultDynObj;
        }
        defaultDynObj = dynObjColl.get(0);
        for (DynamicObject dynObj : dynObjColl) {
            if (dynObj.getBoolean("isdefault")) {
                return dynObj;
            }
        }
        return defaultDynObj;
    }

    /**
     * Returns the primary key of the channel's default warehouse record, not its ERP warehouse id.
     * A zero channel id returns 0 without a query.
     */
    public static long getDefaultErpChanelWarehouse(long channelId) {
        long channelWarehouseId = 0;
        if (channelId == 0) {
            return channelWarehouseId;
        }
        DynamicObject defaultDynObj = getDefaultChannelWarehouse(channelId);
        return DynamicObjectUtils.getPkValue(defaultDynObj);
    }

    /**
     * 根据单据进行匹配库存
     *
     * @param saleOrderDynObjs 销售单数组
     * @return 单据数组
     */
    public static DynamicObject[] matchInventoryByBill(DynamicObject[] saleOrderDynObjs) {
        // Null or empty input is returned unchanged.
        if (CommonUtils.isNull(saleOrderDynObjs)) {
            return saleOrderDynObjs;
        }
        // One batch call matches all orders, and each result is tied back to its row by a customer
        // key.
        List<InventoryMatchResultVO> matchRulesList =
            SaleOrderMatchInventoryHelper.matchInventoryByBill(saleOrderDynObjs);
        int billIndex = 1;
        for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
            DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
            int entryIndex = 0;
            for (DynamicObject entryDynObj : saleOrderEntryColl) {
                entryIndex++;
                // Saved rows use their primary key as the key. Rows without one use the 1-based
                // order and row positions joined by StringUtils.join; for example, the third row
                // of the second order uses 2 and 3. Rows with no result keep their plan, and only
                // the first matching result is used.
                String customerKey =
                    DynamicObjectUtils.getPkValue(entryDynObj) > 0 ? entryDynObj.getPkValue().toString()
                        : StringUtils.join("_", new Object[] {billIndex, entryIndex});
                List<InventoryMatchResultVO> list =
                    matchRulesList.stream().filter(obj -> obj.getCustomerKey().equals(customerKey))
                        .collect(Collectors.toList());
                if (CommonUtils.isNull(list)) {
                    continue;
                }
                autoCreateSubEntryByInvResultVO(list.get(0), entryDynObj, false);
            }
            billIndex++;
        }
        return saleOrderDynObjs;
    }

    /**
     * 获取批量商品价格调用
     *
     * @param saleOrderDynObjs 订单对象数据
     * @param paramsList 批量调用传入参数
     */
    public static DynamicObject[] setTaxPriceByPriceFetchResult(DynamicObject[] saleOrderDynObjs,
        List<PriceFetchParam> paramsList) {
        // Null or empty parameters mean nothing is priced, and the orders are returned unchanged
        // even when merged pricing is on.
        if (CommonUtils.isNull(paramsList)) {
            return saleOrderDynObjs;
        }
        // With merged pricing, the caller's list is cleared and rebuilt so that all rows of one
        // order share a group number: 1 for the first order, 2 for the second, and so on.
        // Combination child rows are never priced.
        if (SysParamsUtil.isMerGetPrice()) {
            paramsList.clear();
            int groupNo = 1;
            for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
                DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
                for (DynamicObject entryDynObj : saleOrderEntryColl) {
                    if (entryDynObj.getLong("combineparentid") > 0) {
                        continue;
                    }
                    // The row index is seq minus 1, which relies on seq matching the row position,
                    // as loadEntryDynObj sets it.
                    SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrderDynObj);
                    PriceFetchParam priceFetchParam =
                        fetchTaxPriceBotp.builderPriceFetchParam(entryDynObj.getInt("seq") - 1);
                    priceFetchParam.setGroupNo(groupNo);
                    paramsList.add(priceFetchParam);
                }
                groupNo++;
            }
        }
        // Results are looked up by each parameter's unique key. The loop below rebuilds the same
        // parameter per row, so when merging, the group number must be set again for the key to
        // match.
        Map<String, PriceFetchResult> resultList = PriceServiceUtil.batchGetItemPrice(paramsList);
        if (CommonUtils.isNull(resultList)) {
            return saleOrderDynObjs;
        }
        int groupNo = 1;
        // Example: with merged pricing, the row with seq 2 in the second order is rebuilt with
        // group 2 and looked up by its key. Rows whose key has no result keep their current price.
        boolean isMerge = SysParamsUtil.isMerGetPrice();
        for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
            DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : saleOrderEntryColl) {
                if (entryDynObj.getLong("combineparentid") > 0) {
                    continue;
                }
                SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrderDynObj);
                int rowIndex = entryDynObj.getInt("seq") - 1;
                PriceFetchParam priceFetchParam = fetchTaxPriceBotp.builderPriceFetchParam(rowIndex);
                if (isMerge) {
                    priceFetchParam.setGroupNo(groupNo);
                }
                PriceFetchResult priceFetchResult = resultList.get(priceFetchParam.getParamUniKey());
                if (priceFetchResult != null) {
                    fetchTaxPriceBotp.setTaxPriceByPriceFetchResult(priceFetchResult, rowIndex,
                        saleOrderEntryColl.size());
                }
            }
            groupNo++;
        }
        return saleOrderDynObjs;
    }

    /**
     * 加载销售订单头信息
     *
     * @param saleOrderDynObj 销售订单对象
     */
    private static void loadHeadDynObj(DynamicObject saleOrderDynObj) {
        DynamicObject orderChannelDynObj = saleOrderDynObj.getDynamicObject("orderchannelid");
        // Customer defaults from the order channel's customer. Like every setter in this method,
        // it writes only when the field is still empty.
        setSaleOrderF7Value(saleOrderDynObj, "customerid", orderChannelDynObj, "customer");
        // Status is always reset to draft, whatever the incoming value.
        saleOrderDynObj.set("billstatus", StatusEnum.DRAFT.getValue());
        Date date = KDDateUtils.now();
        if (saleOrderDynObj.getDate("orderdate") == null) {
            saleOrderDynObj.set("orderdate", date);
        }
        long orderChannelId = DynamicObjectUtils.getPkValue(saleOrderDynObj, "orderchannelid");
        long saleOrgId = DynamicObjectUtils.getPkValue(saleOrderDynObj, "saleorgid");
        long saleChannelId = DynamicObjectUtils.getPkValue(saleOrderDynObj, "salechannelid");
        // An empty supply relation is derived from the bill type parameter's customerowner: B
        // gives B, and anything else, or no bill type, gives A.
        if (StringUtils.isEmpty(saleOrderDynObj.getString("supplyrelation"))) {
            long billTypeId = DynamicObjectUtils.getPkValue(saleOrderDynObj, "billtypeid");
            String customerOwner = "A";
            if (billTypeId > 0) {
                DynamicObject billTypeParam =
                    BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
                customerOwner = DynamicObjectUtils.getString(billTypeParam, "customerowner");
            }
            if ("B".equalsIgnoreCase(customerOwner)) {
                saleOrderDynObj.set("supplyrelation", "B");
            } else {
                saleOrderDynObj.set("supplyrelation", "A");
            }
        }
        // Channel authorization is looked up with the final supply relation, so this must come
        // after the default above.
        DynamicObject channelAuthDynObj =
            getChannelAuthDynObj(saleOrgId, orderChannelId, saleChannelId, saleOrderDynObj.getString("supplyrelation"));
        setHeadDynObjBychannelAuthDynObj(saleOrderDynObj, channelAuthDynObj);
        // The customer's first saler is tried first, and its user's default admin org becomes the
        // department. Empty fields are the only ones written, so the sale-org info's saler and
        // department below apply only where these are still empty.
        List<Object> salers = CustomerSalerUtil.queryCustomerSalerPK(
            DynamicObjectUtils.getPkValue(saleOrderDynObj, "orderchannelid"), saleChannelId);
        long salerId = salers.isEmpty() ? 0 : Long.parseLong(salers.get(0).toString());
        setDynamicObjectLPkValue(saleOrderDynObj, "salerid", salerId);
        if (salerId > 0) {
            setDynamicObjectLPkValue(saleOrderDynObj, "departmentid", (Long)UserUtil.getDefaultAdminOrgID(salerId));
        }
        DynamicObject dynObj = getDefaultChannelSaleOrgInfoList(orderChannelDynObj, saleOrgId);
        setDynamicObjectLPkValue(saleOrderDynObj, "salerid", DynamicObjectUtils.getPkValue(dynObj, "saler"));
        setDynamicObjectLPkValue(saleOrderDynObj, "departmentid",
            DynamicObjectUtils.getPkValue(dynObj, "department"));
        // Region is derived from the department only when not already set, which is why it comes
        // after the department defaults.
        if (DynamicObjectUtils.getPkValue(saleOrderDynObj, "regionid") == 0) {
            long regionId = getRegionidByDepartment(DynamicObjectUtils.getPkValue(saleOrderDynObj, "departmentid"));
            setDynamicObjectLPkValue(saleOrderDynObj, "regionid", regionId);
        }
        setSaleOrderF7Value(saleOrderDynObj, "settlecurrencyid", orderChannelDynObj, "currency");
        // The settle org falls back to the sale org's company, and it must be set before
        // setExRateTable reads it.
        if (DynamicObjectUtils.getPkValue(saleOrderDynObj, "settleorgid") == 0) {
            setDynamicObjectLPkValue(saleOrderDynObj, "settleorgid", getDefaultSettleOrgId(saleOrgId));
        }
        setExRateTable(saleOrderDynObj);
        // A fixed business type is used when the bill type has no parameter; otherwise the
        // parameter's businesstype is used.
        long businessTypeId = 422876630176775168L;
        DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder",
            DynamicObjectUtils.getPkValue(saleOrderDynObj, "billtypeid"));
        if (billTypeParam != null) {
            businessTypeId = DynamicObjectUtils.getPkValue(billTypeParam, "businesstype");
        }
        setDynamicObjectLPkValue(saleOrderDynObj, "businesstypeid", businessTypeId);
        // An empty trade model is filled from the bill type's trade type.
        String tradeType = DynamicObjectUtils.getString(saleOrderDynObj, "pursalemodel");
        if (StringUtils.isEmpty(tradeType)) {
            tradeType = DynamicObjectUtils.getString(billTypeParam, "tradetype");
            saleOrderDynObj.set("pursalemodel", tradeType);
        }
        // A new order starts at version 1 with the confirm, sign, close, change and pay statuses
        // all set to A.
        saleOrderDynObj.set("version", 1);
        saleOrderDynObj.set("confirmstatus", "A");
        saleOrderDynObj.set("signstatus", "A");
        saleOrderDynObj.set("closestatus", "A");
        saleOrderDynObj.set("changestatus", "A");
        saleOrderDynObj.set("paystatus", "A");
        if (saleOrderDynObj.getDate("exratedate") == null) {
            saleOrderDynObj.set("exratedate", date);
        }
        // Create time is always set to now; creator is set only if still empty.
        setDynamicObjectLPkValue(saleOrderDynObj, "creator", UserUtil.getCurrUserId());
        saleOrderDynObj.set("createtime", date);
        // Rebate, business, balance and price channels default to the channel's configured ones,
        // falling back to the order channel itself when those are not set.
        long rebateChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel");
        long businessChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel");
        setDynamicObjectLPkValue(saleOrderDynObj, "rebatechannelid",
            rebateChannelId > 0 ? rebateChannelId : orderChannelId);
        setDynamicObjectLPkValue(saleOrderDynObj, "businesschannelid",
            businessChannelId > 0 ? businessChannelId : orderChannelId);
        long balanceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel");
        setDynamicObjectLPkValue(saleOrderDynObj, "balancechannelid",
            balanceChannelId > 0 ? balanceChannelId : orderChannelId);
        long priceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel");
        setDynamicObjectLPkValue(saleOrderDynObj, "pricechannelid",
            priceChannelId > 0 ? priceChannelId : orderChannelId);
        saleOrderDynObj.set("pickingstatus", "A");
        saleOrderDynObj.set("iscontrolorderqty", DynamicObjectUtils.getBoolean(orderChannelDynObj, "iscontrolorderqty"));
        // distributionstatus becomes 1 when the order channel has a dispatch channel, else 0.
        long distributionChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "dispatchchannel");
        setDynamicObjectLPkValue(saleOrderDynObj, "distributionchannelid", distributionChannelId);
        saleOrderDynObj.set("distributionstatus", distributionChannelId > 0 ? "1" : "0");
    }

    /**
     * Without an order channel no authorization is looked up, so the defaults that depend on it
     * fall back to zero and to the channel's own pay type.
     */
    private static DynamicObject getChannelAuthDynObj(long saleOrgId, long orderChannelId, long saleChannelId,
        String relation) {
        DynamicObject channelAuthDynObj = null;
        if (orderChannelId > 0) {
            channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(saleOrgId, orderChannelId, saleChannelId,
                relation);
        }
        return channelAuthDynObj;
    }

    private static void setHeadDynObjBychannelAuthDynObj(DynamicObject saleOrderDynObj,
        DynamicObject channelAuthDynObj) {
        // An empty supplier becomes the authorization row's id, or 0 without authorization.
        if (DynamicObjectUtils.getPkValue(saleOrderDynObj, "supplierid") == 0) {
            long suplierid = channelAuthDynObj != null ? channelAuthDynObj.getLong("id") : 0L;
            DynamicObjectUtils.setDynamicObjectLPkValue(saleOrderDynObj, "supplierid", suplierid);
        }
        // The order date and the authorization's lead time in days (0 without authorization) go to
        // DateUtil.getNextDate. loadHeadDynObj sets the order date earlier, so it is not null
        // here.
        if (saleOrderDynObj.getDate("requestdate") == null) {
            int day = channelAuthDynObj != null ? channelAuthDynObj.getInt("leadtime") : 0;
            Date arrivalDate = DateUtil.getNextDate(saleOrderDynObj.getDate("orderdate"), day);
            saleOrderDynObj.set("requestdate", arrivalDate);
        }
        // An empty pay type becomes ONLY_CASH for cash-only authorization. Otherwise it takes the
        // channel's pay type, or CHARGE_SALES when the channel has none.
        if (CommonUtils.isNull(saleOrderDynObj.getString("paytype"))) {
            if (channelAuthDynObj != null && channelAuthDynObj.getBoolean("onlycash")) {
                saleOrderDynObj.set("paytype", PayTypeEnum.ONLY_CASH.getFlagStr());
            } else {
                String payType = DynamicObjectUtils.getString(saleOrderDynObj.getDynamicObject("orderchannelid"),
                    "paytype");
                if (StringUtils.isEmpty(payType)) {
                    payType = PayTypeEnum.CHARGE_SALES.getFlagStr();
                }
                saleOrderDynObj.set("paytype", payType);
            }
        }
    }

    /**
     * 加载销售订单明细信息
     *
     * @param saleOrderDynObj 销售订单对象
     */
    private static void loadEntryDynObj(DynamicObject saleOrderDynObj) {
        DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
        // An order without rows gets no row defaults, and no vehicle or warehouse defaults either.
        if (CommonUtils.isNull(saleOrderEntryColl)) {
            return;
        }
        int seq = 1;
        B2BOrderAlgorithmForBotp billBotpAlgo = new B2BOrderAlgorithmForBotp(saleOrderDynObj);
        // 下单渠道的默认地址信息
        Map<Object, Object> receiveAddressDynObjMap =
            getDefaultChannelAddress(DynamicObjectUtils.getPkValue(saleOrderDynObj, "orderchannelid"), null);
        // Fixed line type for rows that have none; unlike getDefaultOrderlinetypeId, it does not
        // consult the configured default.
        long orderLineTypeId = 1275450144497713152L;
        long saleOrgId = DynamicObjectUtils.getPkValue(saleOrderDynObj, "saleorgid");
        // Knead pricing applies to a row only when both the sale-org parameter and the row's item
        // allow it.
        boolean paramIsKneadPrice = CustomerParamsUtil.isKneadPrice(saleOrgId);
        for (DynamicObject orderEntryDynObj : saleOrderEntryColl) {
            // Rows are renumbered from 1 so that seq minus 1 is the row index used by the
            // algorithm calls here and by the price helpers later.
            orderEntryDynObj.set("seq", seq++);
            setSaleOrderF7Value(orderEntryDynObj, "taxrateid", orderEntryDynObj.getDynamicObject("materialid"),
                "taxrate");
            setSaleOrderF7Value(orderEntryDynObj, "assistunitid", orderEntryDynObj.getDynamicObject("itemid"),
                "assistunit");
            int rowIndex = orderEntryDynObj.getInt("seq") - 1;
            // 先计算基本单位的数量
            billBotpAlgo.calQtysByItemApproveQty(rowIndex);
            // Requested quantities are copied from the approved ones after the algorithm has
            // derived the base and assist quantities.
            orderEntryDynObj.set("reqqty", orderEntryDynObj.getBigDecimal("approveqty"));
            orderEntryDynObj.set("reqbaseqty", orderEntryDynObj.getBigDecimal("approvebaseqty"));
            orderEntryDynObj.set("assistreqqty", orderEntryDynObj.getBigDecimal("approveassistqty"));
            if (orderEntryDynObj.getDate("entryrequestdate") == null) {
                orderEntryDynObj.set("entryrequestdate", saleOrderDynObj.getDate("requestdate"));
            }
            // The receive channel is the order channel's orderchannel field when set, else the
            // order channel itself; it is written only into empty row fields.
            long entryReceiveChannelId = DynamicObjectUtils
                .getPkValue(saleOrderDynObj.getDynamicObject("orderchannelid"), "orderchannel");
            entryReceiveChannelId =
                entryReceiveChannelId > 0 ? entryReceiveChannelId
                    : DynamicObjectUtils.getPkValue(saleOrderDynObj, "orderchannelid");
            setDynamicObjectLPkValue(orderEntryDynObj, "entryreceivechannelid", entryReceiveChannelId);
            setSaleOrderF7Value(orderEntryDynObj, "invoicechannelid",
                saleOrderDynObj.getDynamicObject("orderchannelid"), "balancechannel");
            setSaleOrderF7Value(orderEntryDynObj, "paychannelid",
                saleOrderDynObj.getDynamicObject("orderchannelid"), "paychannel");
            // Address fields are filled from the channel default only when the row has no address.
            // A null map gives id 0 and empty strings.
            if (DynamicObjectUtils.getPkValue(orderEntryDynObj, "entryreceiveaddressid") == 0) {
                setDefaultChannelAddress(orderEntryDynObj, receiveAddressDynObjMap);
            }
            if (DynamicObjectUtils.getPkValue(orderEntryDynObj, "orderlinetypeid") == 0) {
                DynamicObjectUtils.setDynamicObjectLPkValue(orderEntryDynObj, "orderlinetypeid", orderLineTypeId);
            }
            boolean isKneadPrice = paramIsKneadPrice
                && DynamicObjectUtils.getBoolean(orderEntryDynObj.getDynamicObject("itemid"), "iskneadprice");
            orderEntryDynObj.set("iskneadprice", isKneadPrice);
            if (StringUtils.isNull(orderEntryDynObj.getString("entrypickingstatus"))) {
                orderEntryDynObj.set("entrypickingstatus", "A");
            }
        }
        // Reloading references turns the ids set above into full objects, which the second loop
        // needs for the tax rate and the line-type flags.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[] {saleOrderDynObj},
            saleOrderDynObj.getDynamicObjectType());
        for (DynamicObject orderEntryDynObj : saleOrderEntryColl) {
            int rowIndex = orderEntryDynObj.getInt("seq") - 1;
            orderEntryDynObj.set("taxrate",
                DynamicObjectUtils.getBigDecimal(orderEntryDynObj.getDynamicObject("taxrateid"), "taxrate"));
            // Recalculates the row from its tax price once the tax rate is in place.
            billBotpAlgo.calByEntryChange("taxprice", rowIndex);
            // A non-gift row with a standard price of zero takes its tax price as standard price;
            // gift rows keep zero.
            BigDecimal standardprice = orderEntryDynObj.getBigDecimal("standardprice");
            if (!DynamicObjectUtils.getBoolean(orderEntryDynObj, "ispresent")
                && BigDecimal.ZERO.compareTo(standardprice) == 0) {
                standardprice = orderEntryDynObj.getBigDecimal("taxprice");
                orderEntryDynObj.set("standardprice", standardprice);
            }
            BigDecimal qty = orderEntryDynObj.getBigDecimal("approveqty");
            // Standard amount is rounded half up to the scale of taxamount. Example: quantity 3
            // and standard price 10.005 with a taxamount scale of 2 give 30.015, rounded to 30.02.
            BigDecimal standardAmount =
                qty.multiply(standardprice).setScale(orderEntryDynObj.getBigDecimal("taxamount").scale(), BigDecimal.ROUND_HALF_UP);
            orderEntryDynObj.set("standardamount", standardAmount);
            // Sale, rebate and budget flags come from the resolved line type.
            DynamicObject orderLindeTypeDynObj = orderEntryDynObj.getDynamicObject("orderlinetypeid");
            orderEntryDynObj.set("issale", DynamicObjectUtils.getBoolean(orderLindeTypeDynObj, "issale"));
            orderEntryDynObj.set("isrebate", DynamicObjectUtils.getBoolean(orderLindeTypeDynObj, "isrebate"));
            orderEntryDynObj.set("isbudget", DynamicObjectUtils.getBoolean(orderLindeTypeDynObj, "isbudget"));
        }
        // The default vehicle comes from the first row's receive channel. A vehicle then sets
        // delivery way B when none is given.
        if (DynamicObjectUtils.getPkValue(saleOrderDynObj, "vehicleid") == 0) {
            setDynamicObjectLPkValue(saleOrderDynObj, "vehicleid",
                getDefaultVehicleId(DynamicObjectUtils.getPkValue(
                    saleOrderEntryColl.get(0).getDynamicObject("entryreceivechannelid"))));
        }
        if (DynamicObjectUtils.getPkValue(saleOrderDynObj, "vehicleid") > 0
            && StringUtils.isEmpty(saleOrderDynObj.getString("deliveryway"))) {
            saleOrderDynObj.set("deliveryway", "B");
        }
        // Runs last, once the distribution channel from loadHeadDynObj and the rows' plans are in
        // place.
        setWarhouseByDistributionChalId(saleOrderEntryColl,
            DynamicObjectUtils.getPkValue(saleOrderDynObj, "distributionchannelid"));
    }

    private static void setDefaultChannelAddress(DynamicObject orderEntryDynObj,
        Map<Object, Object> receiveAddressDynObjMap) {
        // Copies id, contact, phone, address and detail address from the map; address fills
        // entryaddressid, and address2 fills the detail address.
        setDynamicObjectLPkValue(orderEntryDynObj, "entryreceiveaddressid",
            receiveAddressDynObjMap == null ? 0 : (Long)receiveAddressDynObjMap.get("id"));
        orderEntryDynObj.set("entrycontactname",
            receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("contactname"));
        orderEntryDynObj.set("entrytelephone",
            receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("telephone"));
        orderEntryDynObj.set("entryaddressid", receiveAddressDynObjMap == null ? null : receiveAddressDynObjMap.get("address"));
        orderEntryDynObj.set("entrydetailaddress",
            receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("address2"));
    }

    /**
     * Exchange-rate table and base currency come from the settle org's accounting system, or 0
     * when there is none. The settlement-to-base rate at the order date is written only if the
     * order's rate is zero. Table and base currency are written only when empty.
     */
    private static void setExRateTable(DynamicObject saleOrderDynObj) {
        long exratetableId = 0;
        long basecurrrencyId = 0;
        DynamicObject accountingSysDynObj = getAccountingSysbase(DynamicObjectUtils.getPkValue(saleOrderDynObj, "settleorgid"));
        if (accountingSysDynObj != null) {
            exratetableId = accountingSysDynObj.getLong("exratetable");
            basecurrrencyId = accountingSysDynObj.getLong("basecurrrency");
        }
        long settleCurId = DynamicObjectUtils.getPkValue(saleOrderDynObj, "settlecurrencyid");
        BigDecimal exchangeRate =
            getExchangeRate(settleCurId, basecurrrencyId, exratetableId, saleOrderDynObj.getDate("orderdate"));
        setDynamicObjectLPkValue(saleOrderDynObj, "exchangeratetable", exratetableId);
        if (saleOrderDynObj.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) == 0) {
            saleOrderDynObj.set("exchangerate", exchangeRate);
        }
        setDynamicObjectLPkValue(saleOrderDynObj, "basecurrencyid", basecurrrencyId);
    }

    /**
     * Copies the reference id of srcdataFieldKey on dynObj into fieldKey, but only when fieldKey
     * is still empty, so values already on the order win.
     */
    private static void setSaleOrderF7Value(DynamicObject targetDynObj, String fieldKey, DynamicObject dynObj,
        String srcdataFieldKey) {
        if (DynamicObjectUtils.getPkValue(targetDynObj, fieldKey) == 0) {
            DynamicObjectUtils.setDynamicObjectLPkValue(targetDynObj, fieldKey,
                DynamicObjectUtils.getPkValue(dynObj, srcdataFieldKey));
        }
    }

    /**
     * Only the id field is set, and only when the reference is empty. The order-wide loadRefence
     * in loadEntryDynObj later resolves these references.
     */
    private static void setDynamicObjectLPkValue(DynamicObject dynObj, String name, long pkValue) {
        if (DynamicObjectUtils.getPkValue(dynObj, name) == 0) {
            dynObj.set(String.join("_", name, "id"), pkValue);
        }
    }

    /**
     * Appends a plan row that copies the parent row through setDeliverPlanEntry. It sets the seq,
     * stock org, warehouse and distribution mode, and gives the row the parent's full approved
     * quantities, which callers may overwrite.
     */
    private static DynamicObject createDeliverEntry(DynamicObjectCollection deliverEntryColl,
        DynamicObject parentEntryDynObj, long stockOrgId, long wareHouseId, long distributionModeId, int subSeq) {
        DynamicObject deliverEntryDynObj = deliverEntryColl.addNew();
        setDeliverPlanEntry(deliverEntryDynObj, parentEntryDynObj);
        deliverEntryDynObj.set("seq", subSeq);
        DynamicObjectUtils.setDynamicObjectLPkValue(deliverEntryDynObj, "sub_stockorgid", stockOrgId);
        DynamicObjectUtils.setDynamicObjectLPkValue(deliverEntryDynObj, "sub_warehouseid", wareHouseId);
        DynamicObjectUtils.setDynamicObjectLPkValue(deliverEntryDynObj, "distributionmodeid", distributionModeId);
        deliverEntryDynObj.set("sub_qty", parentEntryDynObj.getBigDecimal("approveqty"));
        deliverEntryDynObj.set("sub_baseqty", parentEntryDynObj.getBigDecimal("approvebaseqty"));
        deliverEntryDynObj.set("sub_assistqty", parentEntryDynObj.getBigDecimal("approveassistqty"));
        return deliverEntryDynObj;
    }

    private static void autoCreateSubEntryByInvResultVO(InventoryMatchResultVO matchInvResultVO,
        DynamicObject parentEntryDynObj, boolean isImport) {
        // Combination goods rows return at once and keep their plan rows unchanged.
        if (Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())
            == DynamicObjectUtils.getPkValue(parentEntryDynObj.getDynamicObject("itemid"), "itemtypeid")) {
            return;
        }
        DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
        if (isImport) {
            setDeliverEntryDynObjByImport(deliverEntryColl, parentEntryDynObj);
        } else {
            // The plan is rebuilt from the match result, so existing plan rows are cleared first.
            List<InventoryDetailInfoVO> invDetailInfolist = matchInvResultVO.getInvDetailInfoList();
            int subSeq = 1;
            deliverEntryColl.clear();
            for (InventoryDetailInfoVO invDetailInfo : invDetailInfolist) {
                // The result counts as enough when either the entity stock status or the allot
                // query status is ENOUGH. When neither is, only the first detail is used: one plan
                // row for the full approved quantity, then the loop stops.
                boolean isEnough = InventoryMatchStatusEnum.ENOUGH.getValue()
                    .equals(matchInvResultVO.getEntityInvStatus().getValue())
                    || InventoryMatchStatusEnum.ENOUGH.getValue()
                        .equals(matchInvResultVO.getQueryAllotStatus().getValue());
                BigDecimal baseQty = invDetailInfo.getAvailableBaseQty();
                if (!isEnough) {
                    createDeliverEntry(deliverEntryColl, parentEntryDynObj, invDetailInfo.getStockOrgId(),
                        invDetailInfo.getWarehouseId(), invDetailInfo.getDistributionModeId(), subSeq);
                    break;
                }
                // When stock is enough, each detail with positive available base quantity becomes
                // one plan row with that base quantity. It is converted to the row unit, and also
                // to the assist unit for items converting for each or for the assist unit.
                // Example: details with 6 and 0 available give one row with base quantity 6.
                if (baseQty.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject deliverEntryDynObj =
                        createDeliverEntry(deliverEntryColl, parentEntryDynObj, invDetailInfo.getStockOrgId(),
                            invDetailInfo.getWarehouseId(), invDetailInfo.getDistributionModeId(), subSeq);
                    String conversionfor =
                        deliverEntryDynObj.getDynamicObject("sub_itemid").getString("conversionfor");
                    long materialId = DynamicObjectUtils.getPkValue(parentEntryDynObj, "materialid");
                    long baseUnitId = DynamicObjectUtils.getPkValue(deliverEntryDynObj, "sub_baseunitid");
                    long unitId = DynamicObjectUtils.getPkValue(deliverEntryDynObj, "sub_unitid");
                    BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, unitId);
                    deliverEntryDynObj.set("sub_qty", qty);
                    deliverEntryDynObj.set("sub_baseqty", baseQty);

                    if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
                        || ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
                        long assisUnitId =
                            deliverEntryDynObj.getLong(String.join("_", "sub_assistunitid", "id"));
                        BigDecimal assistQty =
                            UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, assisUnitId);
                        deliverEntryDynObj.set("sub_assistqty", assistQty);
                    }
                }
                // subSeq also advances for skipped details, so plan seqs can have gaps, such as 1
                // and 3.
                subSeq++;
            }
            // The reference reload resolves the stock org, warehouse and distribution mode ids
            // just set on the new rows.
            BusinessDataServiceHelper.loadRefence(deliverEntryColl.toArray(), deliverEntryColl.getDynamicObjectType());
        }
    }

    /**
     * 加载销售订单数据，并补充商品、仓库、价格。 此方法只针对单个订单
     *
     * @param saleOrderDynObj 订单对象
     */
    public static void autoLoadSaleOrderData(DynamicObject saleOrderDynObj) {
        // Prices are not fetched; inventory is matched.
        loadSaleOrderData(saleOrderDynObj, false, true);
    }

    /**
     * 加载销售订单数据，并补充商品、仓库、价格。 此方法只针对单个订单
     *
     * @param saleOrderDynObj 订单对象
     * @param isFetchPrice 是否获取价格
     * @return 销售订单对象
     */
    public static DynamicObject autoLoadSaleOrderData(DynamicObject saleOrderDynObj, boolean isFetchPrice) {
        // Inventory matching is always on in this overload.
        return loadSaleOrderData(saleOrderDynObj, isFetchPrice, true);
    }

    /**
     * 加载销售订单数据，并补充商品、仓库、价格。 此方法只针对单个订单
     *
     * @param saleOrderDynObj 订单对象
     * @param isFetchPrice 是否获取价格
     * @param isCreateSubEntry 是否匹配库存并创建下级明细
     * @return 销售订单对象
     */
    public static DynamicObject autoLoadSaleOrderData(DynamicObject saleOrderDynObj, boolean isFetchPrice,
        boolean isCreateSubEntry) {
        return loadSaleOrderData(saleOrderDynObj, isFetchPrice, isCreateSubEntry);
    }

    /**
     * 批量加载销售订单数据，并补充商品、仓库、价格。
     *
     * @param saleOrderDynObjs 订单对象
     * @param isFetchPrice 是否获取价格
     * @param isCreateSubEntry 是否创建下级明细
     * @return 销售订单对象
     */
    public static DynamicObject[] autoLoadSaleOrderData(DynamicObject[] saleOrderDynObjs, boolean isFetchPrice,
        boolean isCreateSubEntry) {
        // Null or empty input is returned as it is.
        if (CommonUtils.isNull(saleOrderDynObjs)) {
            return saleOrderDynObjs;
        }
        long begin = System.currentTimeMillis();
        // 收集取价参数
        List<PriceFetchParam> priceParamsList = new ArrayList<>();
        // Each order is loaded without matching or pricing. Price parameters for its rows without
        // a combination parent are collected right after, while seq is fresh from loadEntryDynObj.
        for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
            loadSaleOrderData(saleOrderDynObj, false, false);
            DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : saleOrderEntryColl) {
                if (entryDynObj.getLong("combineparentid") > 0) {
                    continue;
                }
                SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrderDynObj);
                priceParamsList.add(fetchTaxPriceBotp.builderPriceFetchParam(entryDynObj.getInt("seq") - 1));
            }
        }
        log.info("loadSaleOrderData billcount:" + saleOrderDynObjs.length + " costTime:" + (System.currentTimeMillis()
            - begin));
        // Inventory for all orders is matched in one batch, then all prices are fetched in one
        // batch. The parameters collected above are used as they are unless merged pricing makes
        // setTaxPriceByPriceFetchResult rebuild them.
        if (isCreateSubEntry) {
            begin = System.currentTimeMillis();
            matchInventoryByBill(saleOrderDynObjs);
            log.info("matchInventoryByBill billcount:" + saleOrderDynObjs.length + " costTime:"
                + (System.currentTimeMillis() - begin));
        }
        if (isFetchPrice) {
            begin = System.currentTimeMillis();
            // 批量获取价格
            setTaxPriceByPriceFetchResult(saleOrderDynObjs, priceParamsList);
            log.info("setTaxPriceByPriceFetchResult billcount:" + saleOrderDynObjs.length + " costTime:"
                + (System.currentTimeMillis() - begin));
        }
        return saleOrderDynObjs;
    }

    /**
     * 加载销售订单数据，并补充商品、仓库、价格。 此方法只针对单个订单
     *
     * @param saleOrderDynObj 订单对象
     * @param isFetchPrice 是否获取价格
     * @param isInventoryMatchByEntry 是否匹配库存
     * @return 销售订单对象
     */
    public static DynamicObject loadSaleOrderData(DynamicObject saleOrderDynObj, boolean isFetchPrice,
        boolean isInventoryMatchByEntry) {
        // Head before entries: row defaults read the request date, distribution channel and settle
        // values set on the head.
        loadHeadDynObj(saleOrderDynObj);
        loadEntryDynObj(saleOrderDynObj);
        // Runs the bill-level match on this single order.
        if (isInventoryMatchByEntry) {
            matchInventoryByBill(new DynamicObject[] {saleOrderDynObj});
        }
        if (isFetchPrice) {
            // 收集取价参数
            List<PriceFetchParam> priceParamsList = new ArrayList<>();
            // Price parameters cover only rows without a combination parent.
            DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : saleOrderEntryColl) {
                if (entryDynObj.getLong("combineparentid") > 0) {
                    continue;
                }
                SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrderDynObj);
                priceParamsList.add(fetchTaxPriceBotp.builderPriceFetchParam(entryDynObj.getInt("seq") - 1));
            }
            // 批量获取价格
            setTaxPriceByPriceFetchResult(new DynamicObject[] {saleOrderDynObj}, priceParamsList);
        }
        return saleOrderDynObj;
    }
}
