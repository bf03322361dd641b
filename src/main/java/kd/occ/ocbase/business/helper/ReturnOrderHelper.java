/*
 * Fills in default values on sales return order entities, and provides the lookups that produce
 * those values: channel authorization, warehouses, bill type parameters, accounting system,
 * exchange rates, tax rates and item prices. Most lookups come in pairs. One queries directly; the
 * other first checks a map supplied by the caller and stores what it finds there. This lets
 * autoLoadReturnOrderData process a batch with one map per lookup. That method defaults header
 * fields in dependency order, then entry rows, then runs the two-pass price fetch and the receipt
 * discount calculations. The inventory scheme methods near the end stand apart and only fill empty
 * entry fields.
 */
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.business.billalgorithm.B2BReturnAlgorithmForBotp;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.enums.ocbsoc.ReturnStatus;
import kd.occ.ocbase.common.enums.ocbsoc.TradeType;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * Every member is static and the class declares no fields. Any caching therefore lives in the maps
 * that callers pass in, and a map's lifetime is the caller's choice.
 */
public class ReturnOrderHelper {

    /**
     * The private constructor prevents instantiation; the class is used only through its static
     * methods.
     */
    private ReturnOrderHelper() {
    }

    /**
     * 根据供货关系、退单处理渠道、销售渠道与组织获取渠道授权
     *
     * @param supplyRelation 供货关系
     * @param returnChannelId 退单处理渠道
     * @param saleChannelId 销售渠道
     * @param saleOrgId 销售组织
     * @param cache 缓存
     * @return long 返回ID
     */
    public static final long getChannelAuthorize(String supplyRelation, long returnChannelId, long saleChannelId, long saleOrgId,
                                                 Map<String, Long> cache) {
        // Zero means not found. Zero is also returned without any query when the supply relation
        // is empty or when the return channel or sale org id is not positive. The sale channel id
        // is not checked and may be zero.
        long channelAuthorizeId = 0l;
        if (StringUtils.isNotEmpty(supplyRelation)
                && returnChannelId > 0 && saleOrgId > 0) {
            if (cache == null) {
                channelAuthorizeId = getChannelAuthorize(supplyRelation, returnChannelId, saleChannelId, saleOrgId);
            } else {
                // The key joins all four inputs with '#'. For example, relation R, return channel
                // 101, sale channel 0 and sale org 5 give "R#101#0#5". A zero result is stored
                // too, so a missing authorization is queried only once per key.
                String key = String.join("#", supplyRelation, String.valueOf(returnChannelId), String.valueOf(saleChannelId), String.valueOf(saleOrgId));
                if (cache.containsKey(key)) {
                    channelAuthorizeId = cache.get(key);
                } else {
                    channelAuthorizeId = getChannelAuthorize(supplyRelation, returnChannelId, saleChannelId, saleOrgId);
                    cache.put(key, channelAuthorizeId);
                }
            }
        }
        return channelAuthorizeId;
    }

    /**
     * 根据供货关系、退单处理渠道、销售渠道与组织获取渠道授权
     *
     * @param supplyRelation 供货关系
     * @param returnChannelId 退单处理渠道
     * @param saleChannelId 销售渠道
     * @param saleOrgId 销售组织
     * @return long 返回ID
     */
    public static final long getChannelAuthorize(String supplyRelation, long returnChannelId, long saleChannelId, long saleOrgId) {
        long channelAuthorizeId = 0l;
        if (StringUtils.isNotEmpty(supplyRelation)
                && returnChannelId > 0 && saleOrgId > 0) {
            // Loads only the primary keys of channel authorizations whose supply relation, sale
            // channel, order channel and sale org all equal the inputs. When several match, the
            // first element of the returned list is used.
            List<Object> channelAuthorizeIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel_authorize",
                    new QFilter[]{
                            new QFilter("supplyrelation", "=", supplyRelation),
                            new QFilter("salechannel", "=", saleChannelId),
                            new QFilter("orderchannel", "=", returnChannelId),
                            new QFilter("saleorg", "=", saleOrgId)
                    }, "", -1);
            if (!CollectionUtils.isEmpty(channelAuthorizeIdList)) {
                // The key is cast straight to long, so this relies on the authorization entity
                // having a long primary key.
                channelAuthorizeId = (long) channelAuthorizeIdList.get(0);
            }
        }
        return channelAuthorizeId;
    }

    /**
     * 获取库存组织主实体下的第一个仓库ID
     *
     * @param stockOrgId 库存组织ID
     * @param cache 缓存
     * @return long 返回仓库ID
     */
    public static final long getStockByStockOrg(long stockOrgId, Map<Long, Long> cache) {
        // A non-positive stock org id returns zero at once, without reading or writing the cache.
        long stockId = 0l;
        if (stockOrgId > 0) {
            if (cache == null) {
                stockId = getStockByStockOrg(stockOrgId);
            } else {
                if (cache.containsKey(stockOrgId)) {
                    stockId = cache.get(stockOrgId);
                } else {
                    stockId = getStockByStockOrg(stockOrgId);
                    // A zero result is cached as well, so an org with no warehouse is not queried
                    // again while the same map is in use.
                    cache.put(stockOrgId, stockId);
                }
            }
        }
        return stockId;
    }

    /**
     * 获取库存组织主实体下的第一个仓库ID
     *
     * @param stockOrgId 库存组织ID
     * @return long 返回仓库ID
     */
    public static final long getStockByStockOrg(long stockOrgId) {
        long stockId = 0l;
        if (stockOrgId > 0) {
            Set<Long> stockIdSet = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgId);
            if (!CollectionUtils.isEmpty(stockIdSet)) {
                // The warehouse ids come back as a Set, so which id counts as first depends on
                // that set's iteration order.
                stockId = stockIdSet.stream().findFirst().get();
            }
        }
        return stockId;
    }

    /**
     * 获取回款方式，如果渠道授权不为空且只现金支付为“是”，则返回现款现货；
     * 或者渠道授权为空，则返回销赊
     *
     * @param channelAuthorize 渠道授权集合
     * @param returnChannel 退单处理渠道
     * @return String 返回付款方式
     */
    public static final String getPayType(DynamicObject channelAuthorize, DynamicObject returnChannel) {
        // Starts from the charge-sales flag. That flag is kept when there is no authorization. It
        // is also kept when the authorization is not cash-only and the return channel is null or
        // has an empty pay type.
        String payType = PayTypeEnum.CHARGE_SALES.getFlagStr();
        if (channelAuthorize != null) {
            if (channelAuthorize.getBoolean("onlycash")) {
                //为是，则为现款现货
                payType = PayTypeEnum.ONLY_CASH.getFlagStr();
            } else if (returnChannel != null
                    && StringUtils.isNotEmpty(returnChannel.getString("paytype"))) {
                //为否，则取退货客户中的回款方式
                payType = returnChannel.getString("paytype");
            }
        }
        return payType;
    }

    /**
     * 根据单据类型Id获取退单参数基本信息
     *
     * @param billTypeId 单据类型Id
     * @param cache 缓存
     * @return DynamicObject 返回退单参数基本信息
     */
    public static final DynamicObject getReturnOrderBillTypeParamete(long billTypeId, Map<Long, DynamicObject> cache) {
        // With a cache, only non-null parameter records are stored. A bill type that has no
        // parameter record is therefore looked up again on every call.
        DynamicObject billTypeParameter = null;
        if (cache == null) {
            billTypeParameter = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_returnorder", "ocbsoc_returnorde_btparam", billTypeId);
        } else {
            billTypeParameter = cache.get(billTypeId);
            if (billTypeParameter == null) {
                billTypeParameter = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_returnorder", "ocbsoc_returnorde_btparam", billTypeId);
                if (billTypeParameter != null) {
                    cache.put(billTypeId, billTypeParameter);
                }
            }
        }
        return billTypeParameter;
    }

    /**
     * 根据单据类型Id获取退单参数字段参数值
     *
     * @param billTypeId 单据类型Id
     * @param propertyName 退单参数字段
     * @return Object 返回退单参数字段参数值
     */
    public static final Object getReturnOrderBillTypeParameter(long billTypeId, String propertyName) {
        // Reads a single field of the return order bill type parameter, with no caching. The
        // caller casts the result to the type that field holds.
        return BillTypeParameterHelper.getBillTypeParameterValue("ocbsoc_returnorder", "ocbsoc_returnorde_btparam", billTypeId, propertyName);
    }

    /**
     * 根据单据类型ID从单据类型参数表中获取交易类型
     *
     * @param billTypeId 单据类型Id
     * @param cache 缓存
     * @return TradeType 交易类型
     */
    public static final TradeType getTradeType(long billTypeId, Map<Long, DynamicObject> cache) {
        // Unlike the uncached overload, this one has no positive-id guard, so a zero id is passed
        // to the parameter lookup. Null is returned when no parameter record exists.
        DynamicObject billTypeParameter = getReturnOrderBillTypeParamete(billTypeId, cache);
        if (billTypeParameter != null) {
            return TradeType.parse(billTypeParameter.getString("tradetype"));
        }
        return null;
    }

    /**
     * 根据单据类型ID从单据类型参数表中获取交易类型
     *
     * @param billTypeId 单据类型Id
     * @return TradeType 交易类型
     */
    public static final TradeType getTradeType(long billTypeId) {
        if (billTypeId > 0) {
            // The cast assumes the tradetype field holds a String. A non-positive id returns null
            // without any query.
            String tradeType = (String) getReturnOrderBillTypeParameter(billTypeId, "tradetype");
            return TradeType.parse(tradeType);
        }
        return null;
    }

    /**
     * 根据单据类型ID从单据类型参数表中获取客户所属方
     *
     * @param billTypeId 单据类型Id
     * @param cache 缓存
     * @return CustomerOwner 客户所属方
     */
    public static final CustomerOwner getCustomerOwner(long billTypeId, Map<Long, DynamicObject> cache) {
        // Follows the same lookup path as getTradeType but reads customerowner.
        // autoLoadReturnOrderData uses this value to choose the supply relation and the rebate
        // account type.
        DynamicObject billTypeParameter = getReturnOrderBillTypeParamete(billTypeId, cache);
        if (billTypeParameter != null) {
            return CustomerOwner.parse(billTypeParameter.getString("customerowner"));
        }
        return null;
    }

    /**
     * 根据单据类型ID从单据类型参数表中获取客户所属方
     *
     * @param billTypeId 单据类型Id
     * @return CustomerOwner 客户所属方
     */
    public static final CustomerOwner getCustomerOwner(long billTypeId) {
        if (billTypeId > 0) {
            // A non-positive id returns null. Otherwise the raw customerowner string is passed to
            // CustomerOwner.parse.
            String customerOwner = (String) getReturnOrderBillTypeParameter(billTypeId, "customerowner");
            return CustomerOwner.parse(customerOwner);
        }
        return null;
    }

    /**
     * 根据退单参数中业务类型，获取启用状态下的第一个默认业务类型
     *
     * @param billTypeId 销售退单单据类型Id
     * @param cache 缓存
     * @return long 返回业务类型Id
     */
    public static final long getDefaultBizTypeId(long billTypeId, Map<Long, DynamicObject> cache) {
        DynamicObject billTypeParameter = getReturnOrderBillTypeParamete(billTypeId, cache);
        long defaultBizTypeId = 0l;
        if (billTypeParameter != null) {
            // Scans the biz type rows in stored order and takes the first row that is both default
            // and enabled. If no row qualifies the result stays zero, and autoLoadReturnOrderData
            // then leaves biztype at zero.
            DynamicObjectCollection bizTypeCol = billTypeParameter.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(bizTypeCol)) {
                for (DynamicObject bizTypeRow : bizTypeCol) {
                    if (bizTypeRow.getBoolean("isdefault")
                            && bizTypeRow.getBoolean("isenable")) {
                        defaultBizTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(bizTypeRow, "biztypenumber");
                        break;
                    }
                }
            }
        }
        return defaultBizTypeId;
    }

    /**
     * 根据退单参数中业务类型，获取启用状态下的第一个默认业务类型
     *
     * @param billTypeId 销售退单单据类型Id
     * @return long 返回业务类型Id
     */
    public static final long getDefaultBizTypeId(long billTypeId) {
        long defaultBizTypeId = 0l;
        // Uses the same scan as the cached overload, but reads the rows straight from the
        // parameter value. There is no guard on billTypeId, and the cast requires entryentity to
        // be a DynamicObjectCollection.
        DynamicObjectCollection bizTypeCol = (DynamicObjectCollection) getReturnOrderBillTypeParameter(billTypeId, "entryentity");
        if (!CollectionUtils.isEmpty(bizTypeCol)) {
            for (DynamicObject bizTypeRow : bizTypeCol) {
                if (bizTypeRow.getBoolean("isdefault")
                        && bizTypeRow.getBoolean("isenable")) {
                    defaultBizTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(bizTypeRow, "biztypenumber");
                    break;
                }
            }
        }
        return defaultBizTypeId;
    }

    /**
     * 根据出库渠道获取仓库，即（关联渠道 等于 出库渠道 且 是否退货仓 等于 是）的仓库
     *
     * @param outChannelId 出库渠道Id
     * @param cache 缓存
     * @return Long 仓库Id
     */
    public static final long getOutWarehouseByOutChannel(long outChannelId, Map<Long, Long> cache) {
        // A non-positive out channel id returns zero. Zero results are cached the same way found
        // ones are.
        long outWarehouseId = 0l;
        if (outChannelId > 0) {
            if (cache == null) {
                outWarehouseId = getOutWarehouseByOutChannel(outChannelId);
            } else {
                if (cache.containsKey(outChannelId)) {
                    outWarehouseId = cache.get(outChannelId);
                } else {
                    outWarehouseId = getOutWarehouseByOutChannel(outChannelId);
                    cache.put(outChannelId, outWarehouseId);
                }
            }
        }
        return outWarehouseId;
    }

    /**
     * 根据出库渠道获取仓库，即（关联渠道 等于 出库渠道 且 是否退货仓 等于 是）的仓库
     *
     * @param outChannelId 出库渠道Id
     * @return Long 仓库Id
     */
    public static final long getOutWarehouseByOutChannel(long outChannelId) {
        long outWarehouseId = 0l;
        if (outChannelId > 0) {
            // Starts from the common status filter and narrows it to warehouses owned by the
            // channel and flagged as return warehouses. The first primary key returned is used.
            QFilter qFilter = F7Utils.getCommonStatusFilter();
            qFilter.and("ownerchannelid", "=", outChannelId);
            qFilter.and("isreturn", "=", true);
            List<Object> warehouseIdList = QueryServiceHelper.queryPrimaryKeys("ococic_warehouse", qFilter.toArray(), "", -1);
            if (!CollectionUtils.isEmpty(warehouseIdList)) {
                outWarehouseId = (long) warehouseIdList.get(0);
            }
        }
        return outWarehouseId;
    }

    /**
     * 通过库存智能匹配获取库存组织与仓库
     *
     * @param returnChannelId 退单处理渠道
     * @param saleOrgId 销售组织
     * @param admindivisionId 行政区域
     * @param itemId 商品Id
     * @param cache 缓存
     * @return long[] 库存组织与仓库Id组
     */
    public static final long[] getStockOrgAndStockByMatchDistributionRule(long returnChannelId, long saleOrgId, long admindivisionId, long itemId,
                                                                          Map<String, long[]> cache) {
        long[] stockOrgAndStockIdArray = null;
        // All four ids must be positive. Otherwise null is returned and nothing is cached.
        if (returnChannelId > 0 && saleOrgId > 0
                && admindivisionId > 0 && itemId > 0) {
            if (cache == null) {
                stockOrgAndStockIdArray = getStockOrgAndStockByMatchDistributionRule(returnChannelId, saleOrgId, admindivisionId, itemId);
            } else {
                // The key order is sale org, return channel, admin division, item; for example
                // "5#101#440300#9001". A null result, meaning no rule matched, is stored too, and
                // containsKey then returns that null without running the match again.
                String key = String.join("#", String.valueOf(saleOrgId), String.valueOf(returnChannelId), String.valueOf(admindivisionId),
                        String.valueOf(itemId));
                if (cache.containsKey(key)) {
                    stockOrgAndStockIdArray = cache.get(key);
                } else {
                    stockOrgAndStockIdArray = getStockOrgAndStockByMatchDistributionRule(returnChannelId, saleOrgId, admindivisionId, itemId);
                    cache.put(key, stockOrgAndStockIdArray);
                }
            }
        }
        return stockOrgAndStockIdArray;
    }

    /**
     * 通过库存智能匹配获取库存组织与仓库
     *
     * @param returnChannelId 退单处理渠道
     * @param saleOrgId 销售组织
     * @param admindivisionId 行政区域
     * @param itemId 商品Id
     * @return long[] 库存组织与仓库Id组
     */
    public static final long[] getStockOrgAndStockByMatchDistributionRule(long returnChannelId, long saleOrgId, long admindivisionId, long itemId) {
        long[] stockOrgAndStockIdArray = null;
        if (returnChannelId > 0 && saleOrgId > 0
                && admindivisionId > 0 && itemId > 0) {
            // Sends a single rule parameter whose sale channel is the return channel.
            List<JSONObject> ruleParamsList = new ArrayList<>(1);
            JSONObject ruleParamJsonObj = new JSONObject();
            ruleParamJsonObj.put("saleChannelId", returnChannelId);
            ruleParamJsonObj.put("saleOrgId", saleOrgId);
            ruleParamJsonObj.put("adminDivisionId", admindivisionId);
            ruleParamJsonObj.put("itemId", itemId);
            ruleParamsList.add(ruleParamJsonObj);
            List<JSONObject> matchResultList = BizServiceHelper.matchDistributionRules(ruleParamsList);
            if (!CollectionUtils.isEmpty(matchResultList)) {
                // The match service may return several results. A result is accepted only if it
                // repeats the same sale org, admin division and item, has a sale channel of zero
                // or equal to the return channel, and carries positive stock org and warehouse
                // ids. The first accepted result ends the loop and is returned as {stockOrgId,
                // warehouseId}.
                for (JSONObject matchResult : matchResultList) {
                    long stockOrgId = matchResult.getLong("stockOrgId");
                    long warehouseId = matchResult.getLong("warehouseId");
                    if (matchResult.getLong("saleOrgId") == saleOrgId
                            && (matchResult.getLong("saleChannelId") == 0
                            || matchResult.getLong("saleChannelId") == returnChannelId)
                            && matchResult.getLong("adminDivisionId") == admindivisionId
                            && matchResult.getLong("itemId") == itemId
                            && stockOrgId > 0 && warehouseId > 0) {
                        stockOrgAndStockIdArray = new long[]{stockOrgId, warehouseId};
                        break;
                    }
                }
            }
        }
        return stockOrgAndStockIdArray;
    }

    /**
     * 根据销售组织获取参数“是否启用库存匹配”的值
     *
     * @param saleOrgId 销售组织资料Id
     * @param cache 缓存
     * @return boolean 返回参数“是否启用库存匹配”的值
     */
    public static final boolean getIsInventoryMatchBySaleOrg(long saleOrgId, Map<Long, Boolean> cache) {
        // A non-positive org id returns false without a lookup. On a cache hit the stored Boolean
        // is returned directly.
        boolean isInventoryMatch = false;
        if (saleOrgId > 0) {
            if (cache == null) {
                isInventoryMatch = getIsInventoryMatchBySaleOrg(saleOrgId);
            } else {
                if (cache.containsKey(saleOrgId)) {
                    return cache.get(saleOrgId);
                }
                isInventoryMatch = getIsInventoryMatchBySaleOrg(saleOrgId);
                cache.put(saleOrgId, isInventoryMatch);
            }
        }
        return isInventoryMatch;
    }

    /**
     * 根据销售组织获取参数“是否启用库存匹配”的值
     *
     * @param saleOrgId 销售组织资料Id
     * @return boolean 返回参数“是否启用库存匹配”的值
     */
    public static final boolean getIsInventoryMatchBySaleOrg(long saleOrgId) {
        // Delegates to the customer parameter utility. There is no positive-id check on this path.
        return CustomerParamsUtil.isInventoryMatch(saleOrgId);
    }

    /**
     * 查询状态可用、类型为1或2且收款科目不支持商品的冲销科目
     *
     * @return DynamicObject[] 冲销科目实体数组
     */
    public static final DynamicObject[] queryReceiptOffSetForReuturnOrder() {
        // Selects receipt offset records that pass the common status filter, have type "1" or "2",
        // and whose money account does not support items; that last test uses the dotted path
        // moneyaccountid.issupportitem. autoLoadReturnOrderData runs this query only while its
        // shared array is still null.
        QFilter filters = F7Utils.getCommonStatusFilter();
        filters.and("type", "in", new String[]{"1", "2"});
        filters.and(String.join(".", "moneyaccountid", "issupportitem"), "=", false);
        return QueryUtil.load("ocdbd_receiptoffset", filters.toArray(), new String[]{});
    }

    /**
     * 根据退货渠道获取地址，逻辑为：关联渠道=退货渠道，是否默认=是
     *
     * @param returnChannelId 退货渠道Id
     * @param cache 缓存
     * @return DynamicObject 渠道地址
     */
    public static final DynamicObject getAddressByReturnChannel(long returnChannelId, Map<Long, DynamicObject> cache) {
        // Null results are cached too, so a channel without a default address is queried only once
        // per map.
        DynamicObject address = null;
        if (returnChannelId > 0) {
            if (cache == null) {
                address = getAddressByReturnChannel(returnChannelId);
            } else {
                if (cache.containsKey(returnChannelId)) {
                    address = cache.get(returnChannelId);
                } else {
                    address = getAddressByReturnChannel(returnChannelId);
                    cache.put(returnChannelId, address);
                }
            }
        }
        return address;
    }

    /**
     * 根据退货渠道获取地址，逻辑为：关联渠道=退货渠道，是否默认=是
     *
     * @param returnChannelId 退货渠道Id
     * @return DynamicObject 渠道地址
     */
    public static final DynamicObject getAddressByReturnChannel(long returnChannelId) {
        DynamicObject address = null;
        if (returnChannelId > 0) {
            // Uses the enable filter, not the common status filter used by the other lookups here.
            // When a channel has several default addresses, the first element of the loaded array
            // is taken.
            QFilter filters = F7Utils.getEnableFilter();
            filters.and("orderchannel", "=", returnChannelId);
            filters.and("isdefault", "=", true);
            DynamicObject[] channelAddressArray = QueryUtil.load("ocdbd_channel_address", filters.toArray(), new String[]{});
            if (channelAddressArray != null && channelAddressArray.length > 0) {
                address = channelAddressArray[0];
            }
        }
        return address;
    }

    /**
     * 根据退货渠道获取运输车辆，渠道分录包含当前退货渠道的运输车辆可被匹配到
     *
     * @param returnChannelId 退货渠道Id
     * @param cache 缓存
     * @return long 返回运输车辆Id
     */
    public static final long getVehicleIdByReturnChannel(long returnChannelId, Map<Long, Long> cache) {
        // A non-positive channel id returns zero. The cached form stores zero results as well.
        long vehicleId = 0l;
        if (returnChannelId > 0) {
            if (cache == null) {
                vehicleId = getVehicleIdByReturnChannel(returnChannelId);
            } else {
                if (cache.containsKey(returnChannelId)) {
                    vehicleId = cache.get(returnChannelId);
                } else {
                    vehicleId = getVehicleIdByReturnChannel(returnChannelId);
                    cache.put(returnChannelId, vehicleId);
                }
            }
        }
        return vehicleId;
    }

    /**
     * 根据退货渠道获取运输车辆，渠道分录包含当前退货渠道的运输车辆可被匹配到
     *
     * @param returnChannelId 退货渠道Id
     * @return long 返回运输车辆Id
     */
    public static final long getVehicleIdByReturnChannel(long returnChannelId) {
        long vehicleId = 0l;
        if (returnChannelId > 0) {
            // Matches vehicles whose channel entry rows contain the return channel, through the
            // path channelentryentity.channelid, and takes the first primary key returned.
            List<Object> vehicleIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_vehicle",
                    new QFilter[]{F7Utils.getCommonStatusFilter(), new QFilter(String.join(".", "channelentryentity", "channelid"), "=", returnChannelId)}, "", -1);
            if (!CollectionUtils.isEmpty(vehicleIdList)) {
                vehicleId = (long) vehicleIdList.get(0);
            }
        }
        return vehicleId;
    }

    /**
     * 根据退货渠道与销售组织获取组织关系中员工与部门
     *
     * @param returnChannel 退货渠道
     * @param saleOrgId 销售组织
     * @param cache 缓存
     * @return long[] 员工与部门ID组
     */
    public static final long[] getSalerAndDepartmentIdByReturnChannelAndSaleOrg(DynamicObject returnChannel, long saleOrgId, Map<String, long[]> cache) {
        // The cached path has no id guard. Its key joins the channel's primary key and the sale
        // org, e.g. "101#5". Only non-null results are stored, so a miss is computed again on the
        // next call.
        long[] salerAndDepartmentIdArray = null;
        if (cache == null) {
            salerAndDepartmentIdArray = getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnChannel, saleOrgId);
        } else {
            String key = String.join("#", String.valueOf(DynamicObjectUtils.getPkValue(returnChannel)), String.valueOf(saleOrgId));
            if (cache.containsKey(key)) {
                salerAndDepartmentIdArray = cache.get(key);
            } else {
                salerAndDepartmentIdArray = getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnChannel, saleOrgId);
                if (salerAndDepartmentIdArray != null) {
                    cache.put(key, salerAndDepartmentIdArray);
                }
            }
        }
        return salerAndDepartmentIdArray;
    }

    /**
     * 根据退货渠道与销售组织获取组织关系中员工与部门
     *
     * @param returnChannel 退货渠道
     * @param saleOrgId 销售组织
     * @return long[] 员工与部门ID组
     */
    public static final long[] getSalerAndDepartmentIdByReturnChannelAndSaleOrg(DynamicObject returnChannel, long saleOrgId) {
        long[] salerAndDepartmentIdArray = null;
        if (returnChannel != null && saleOrgId > 0) {
            // Walks the channel's sale org info rows in order and returns the first row with a
            // positive saler, paired with its department id, which may be zero. Returns null when
            // no row has a saler.
            List<DynamicObject> channelSaleOrgInfoList = SaleOrderBusinessHelper.getChannelSaleOrgInfoList(returnChannel, saleOrgId);
            for (DynamicObject channelSaleOrgInfo : channelSaleOrgInfoList) {
                long salerId = DynamicObjectUtils.getDynamicObjectLPkValue(channelSaleOrgInfo, "saler");
                long departmentId = DynamicObjectUtils.getDynamicObjectLPkValue(channelSaleOrgInfo, "department");
                if (salerId > 0) {
                    salerAndDepartmentIdArray = new long[]{salerId, departmentId};
                    break;
                }
            }
        }
        return salerAndDepartmentIdArray;
    }

    /**
     * 根据结算业务组织获取本位币
     *
     * @param settleOrgId 结算业务组织
     * @param cache 缓存
     * @return long 返回本位币Id
     */
    public static final long getBaseCurrencyIdBySettleOrg(long settleOrgId, Map<Long, DynamicObject> cache) {
        // The cache here is shared with getExchangeRateTableIdBySettleOrg. It holds whole
        // accounting system records keyed by settle org, so whichever method runs first fills it
        // for both. A missing record is not cached and yields zero.
        long baseCurrencyId = 0l;
        if (settleOrgId > 0) {
            if (cache == null) {
                baseCurrencyId = getBaseCurrencyIdBySettleOrg(settleOrgId);
            } else {
                if (cache.containsKey(settleOrgId)) {
                    // On a hit, reads the basecurrrency field from the stored accounting system
                    // record instead of querying again.
                    baseCurrencyId = cache.get(settleOrgId).getLong("basecurrrency");
                } else {
                    DynamicObject accountingSys = getAccountingsysBySettleOrg(settleOrgId);
                    if (accountingSys != null) {
                        baseCurrencyId = accountingSys.getLong("basecurrrency");
                        cache.put(settleOrgId, accountingSys);
                    }
                }
            }
        }
        return baseCurrencyId;
    }

    /**
     * 根据结算业务组织获取本位币
     *
     * @param settleOrgId 结算业务组织
     * @return long 返回本位币Id
     */
    public static final long getBaseCurrencyIdBySettleOrg(long settleOrgId) {
        // The uncached path returns zero for a non-positive org, or when no accounting system has
        // this org as its base accounting org.
        long baseCurrencyId = 0l;
        if (settleOrgId > 0) {
            DynamicObject accountingSys = getAccountingsysBySettleOrg(settleOrgId);
            if (accountingSys != null) {
                baseCurrencyId = accountingSys.getLong("basecurrrency");
            }
        }
        return baseCurrencyId;
    }

    /**
     * 根据物料获取税率
     *
     * @param materialId 物料Id
     * @param cache 缓存
     * @return DynamicObject 税率
     */
    public static final DynamicObject getTaxRateByMaterial(long materialId, Map<Long, DynamicObject> cache) {
        // Only non-null tax rates are cached, so a material with no tax rate is reloaded on each
        // call.
        DynamicObject taxRate = null;
        if (materialId > 0) {
            if (cache == null) {
                taxRate = getTaxRateByMaterial(materialId);
            } else {
                if (cache.containsKey(materialId)) {
                    taxRate = cache.get(materialId);
                } else {
                    taxRate = getTaxRateByMaterial(materialId);
                    if (taxRate != null) {
                        cache.put(materialId, taxRate);
                    }
                }
            }
        }
        return taxRate;
    }

    /**
     * 根据物料获取税率
     *
     * @param materialId 物料Id
     * @return DynamicObject 税率
     */
    public static final DynamicObject getTaxRateByMaterial(long materialId) {
        // Loads the material with only its taxrate property and returns the referenced tax rate
        // object. Returns null when nothing is loaded. This overload has no positive-id guard.
        DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, "bd_material", "taxrate");
        return material != null ? material.getDynamicObject("taxrate") : null;
    }

    /**
     * 根据结算业务组织获取汇率表
     *
     * @param settleOrgId 结算业务组织
     * @param cache 缓存
     * @return long 返回汇率表Id
     */
    public static final long getExchangeRateTableIdBySettleOrg(long settleOrgId, Map<Long, DynamicObject> cache) {
        // Mirrors getBaseCurrencyIdBySettleOrg but reads exratetable from the same cached
        // accounting system record. With a shared map, the two methods together cost one query per
        // settle org.
        long exchangeReteTableId = 0l;
        if (settleOrgId > 0) {
            if (cache == null) {
                exchangeReteTableId = getExchangeRateTableIdBySettleOrg(settleOrgId);
            } else {
                if (cache.containsKey(settleOrgId)) {
                    exchangeReteTableId = cache.get(settleOrgId).getLong("exratetable");
                } else {
                    DynamicObject accountingSys = getAccountingsysBySettleOrg(settleOrgId);
                    if (accountingSys != null) {
                        exchangeReteTableId = accountingSys.getLong("exratetable");
                        cache.put(settleOrgId, accountingSys);
                    }
                }
            }
        }
        return exchangeReteTableId;
    }

    /**
     * 根据结算业务组织获取汇率表
     *
     * @param settleOrgId 结算业务组织
     * @return long 返回汇率表Id
     */
    public static final long getExchangeRateTableIdBySettleOrg(long settleOrgId) {
        long exchangeReteTableId = 0l;
        if (settleOrgId > 0) {
            DynamicObject accountingSys = getAccountingsysBySettleOrg(settleOrgId);
            if (accountingSys != null) {
                exchangeReteTableId = accountingSys.getLong("exratetable");
            }
        }
        return exchangeReteTableId;
    }

    /**
     * 根据结算业务组织获取账簿
     *
     * @param settleOrgId 结算业务组织
     * @return DynamicObject 返回账簿实体
     */
    public static final DynamicObject getAccountingsysBySettleOrg(long settleOrgId) {
        // Queries one accounting system record by its base accounting org, selecting only id,
        // exratetable and basecurrrency. The two lookups above read their values from exactly
        // these fields.
        return QueryServiceHelper.queryOne("bd_accountingsys_base", "id,exratetable,basecurrrency", new QFilter[]{new QFilter("baseacctorg", "=", settleOrgId)});
    }

    /**
     * 根据原币币别、本位币币别、汇率表与单据日期计算汇率
     *
     * @param srcCurId 原币币别
     * @param targetCurId 本位币币别
     * @param exRateTableId 汇率表
     * @param date 单据日期
     * @param cache 缓存
     * @return BigDecimal 返回汇率
     */
    public static final BigDecimal calcExChangeRate(long srcCurId, long targetCurId, long exRateTableId, Date date, Map<String, BigDecimal> cache) {
        // Invalid input, meaning any non-positive id or a null date, gives zero rather than one,
        // and nothing is cached.
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (srcCurId > 0 && targetCurId > 0 && exRateTableId > 0 && date != null) {
            if (cache == null) {
                exchangeRate = calcExChangeRate(srcCurId, targetCurId, exRateTableId, date);
            } else {
                // The key joins the two currencies, the rate table and the date as formatted by
                // DateUtil.getDateFormat. Orders whose dates format the same way therefore share
                // one cached rate.
                String key = String.join("#", String.valueOf(srcCurId), String.valueOf(targetCurId), String.valueOf(exRateTableId), DateUtil.getDateFormat(date));
                if (cache.containsKey(key)) {
                    exchangeRate = cache.get(key);
                } else {
                    exchangeRate = calcExChangeRate(srcCurId, targetCurId, exRateTableId, date);
                    cache.put(key, exchangeRate);
                }
            }
        }
        return exchangeRate;
    }

    /**
     * 根据原币币别、本位币币别、汇率表与单据日期计算汇率
     *
     * @param srcCurId 原币币别
     * @param targetCurId 本位币币别
     * @param exRateTableId 汇率表
     * @param date 单据日期
     * @return BigDecimal 返回汇率
     */
    public static final BigDecimal calcExChangeRate(long srcCurId, long targetCurId, long exRateTableId, Date date) {
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (srcCurId > 0 && targetCurId > 0 && exRateTableId > 0 && date != null) {
            // Equal currencies return one at once, without reading the rate table.
            if (srcCurId == targetCurId) {
                exchangeRate = BigDecimal.ONE;
            } else {
                exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
                // A rate that is missing, zero or negative falls back to one, so valid input never
                // yields zero here. For example, source currency 7 to base currency 1 with no
                // table entry gives a rate of 1.
                if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
                    exchangeRate = BigDecimal.ONE;
                }
            }
        }
        return exchangeRate;
    }

    /**
     * 根据销售组织获取结算业务组织
     *
     * @param saleOrgId 销售组织Id
     * @param cache 缓存
     * @return long 返回结算业务组织Id
     */
    public static final long getSettleOrgIdBySaleOrg(long saleOrgId, Map<Long, Long> cache) {
        // Returns zero for a non-positive sale org id. Found results and zero results are both
        // cached.
        long accountOrgId = 0l;
        if (saleOrgId > 0) {
            if (cache == null) {
                accountOrgId = getSettleOrgIdBySaleOrg(saleOrgId);
            } else {
                if (cache.containsKey(saleOrgId)) {
                    accountOrgId = cache.get(saleOrgId);
                } else {
                    accountOrgId = getSettleOrgIdBySaleOrg(saleOrgId);
                    cache.put(saleOrgId, accountOrgId);
                }
            }
        }
        return accountOrgId;
    }

    /**
     * 根据销售组织获取结算业务组织
     *
     * @param saleOrgId 销售组织Id
     * @return long 返回结算业务组织Id
     */
    public static final long getSettleOrgIdBySaleOrg(long saleOrgId) {
        // Has no id guard; the sale-org-to-accounting-org mapping is delegated to the org utility.
        return OrgUtil.getAccountOrg2Org(saleOrgId);
    }

    /**
     * 根据销售组织获取库存组织
     *
     * @param saleOrgId 销售组织Id
     * @param cache 缓存
     * @return long 返回库存组织Id
     */
    public static final long getStockOrgIdBySaleOrg(long saleOrgId, Map<Long, Long> cache) {
        long stockOrgId = 0l;
        if (saleOrgId > 0) {
            if (cache == null) {
                stockOrgId = getStockOrgIdBySaleOrg(saleOrgId);
            } else {
                if (cache.containsKey(saleOrgId)) {
                    stockOrgId = cache.get(saleOrgId);
                } else {
                    stockOrgId = getStockOrgIdBySaleOrg(saleOrgId);
                    cache.put(saleOrgId, stockOrgId);
                }
            }
        }
        return stockOrgId;
    }

    /**
     * 根据销售组织获取库存组织
     *
     * @param saleOrgId 销售组织Id
     * @return long 返回库存组织Id
     */
    public static final long getStockOrgIdBySaleOrg(long saleOrgId) {
        // A non-positive id gives zero. Otherwise the default inventory org linked to the sale org
        // is returned.
        long stockOrgId = 0l;
        if (saleOrgId > 0) {
            stockOrgId = OrgUtil.getDafaultInventoryIdBySaleOrgId(saleOrgId);
        }
        return stockOrgId;
    }

    /**
     * 退单数组自动加载默认数据
     *
     * @param returnOrderArray 销售退单实体数组
     * @return DynamicObject[] 销售退单实体数组
     *
     */
    public static final DynamicObject[] autoLoadReturnOrderData(DynamicObject[] returnOrderArray) {
        // Convenience overload that skips price fetching and treats the orders as not coming from
        // mobile.
        return autoLoadReturnOrderData(returnOrderArray, false);
    }

    /**
     * 退单数组自动加载默认数据
     *
     * @param returnOrderArray 销售退单实体数组
     * @param isFetchPrice 是否取价，true 是；false 否
     * @return DynamicObject[] 销售退单实体数组
     *
     */
    public static final DynamicObject[] autoLoadReturnOrderData(DynamicObject[] returnOrderArray, boolean isFetchPrice) {
        return autoLoadReturnOrderData(returnOrderArray, isFetchPrice, false);
    }

    /**
     * 退单数组自动加载默认数据
     *
     * @param returnOrderArray 销售退单实体数组
     * @param isFetchPrice 是否取价，true 是；false 否
     * @param isFormMobile 是否来自移动下单，true 是；false 否
     * @return DynamicObject[] 销售退单实体数组
     */
    public static final DynamicObject[] autoLoadReturnOrderData(DynamicObject[] returnOrderArray, boolean isFetchPrice, boolean isFormMobile) {
        // A null or empty array is returned unchanged. Otherwise the reference preload uses the
        // first order's entity type for the whole array, so all orders are expected to share one
        // type. The caches created below live only for this call and are shared across the batch,
        // so repeated channels, orgs and materials cost one lookup each.
        if (returnOrderArray != null && returnOrderArray.length > 0) {
            //ORM预加载
            BusinessDataServiceHelper.loadRefence(returnOrderArray, returnOrderArray[0].getDataEntityType());
            Map<Long, Long> settleOrgCache = new HashMap<>(returnOrderArray.length);
            Map<Long, Boolean> isInventoryMatchCache = new HashMap<>(returnOrderArray.length);
            Map<String, BigDecimal> exchangeRateCache = new HashMap<>(returnOrderArray.length);
            Map<Long, DynamicObject> accountSysCache = new HashMap<>(returnOrderArray.length);
            Map<String, long[]> salerCache = new HashMap<>(returnOrderArray.length);
            Map<Long, Long> vehicleCache = new HashMap<>(returnOrderArray.length);
            Map<Long, DynamicObject> addressCache = new HashMap<>(returnOrderArray.length);
            Map<Long, Long> outWarehouseCache = new HashMap<>(returnOrderArray.length);
            Map<Long, DynamicObject> billTypeParamCache = new HashMap<>(8);
            Map<Long, Long> stockOrgCache = new HashMap<>(returnOrderArray.length);
            Map<String, Long> supplierCache = new HashMap<>(returnOrderArray.length);
            // The unit rate cache exists only when prices are fetched. The stock match and tax
            // rate caches are sized for about ten rows per order, and the bill type parameter
            // cache for a handful of bill types.
            Map<String, BigDecimal> unitRateCache = isFetchPrice ? new HashMap<>(returnOrderArray.length * 10) : null;
            // Receipt offsets are loaded the first time an order needs them and then reused by
            // every later order in the batch.
            DynamicObject[] receiptoffsetArray = null;
            Map<String, long[]> stockOrgAndStockCache = new HashMap<>(returnOrderArray.length * 10);
            Map<Long, DynamicObject> taxRateCache = new HashMap<>(returnOrderArray.length * 10);
            // A single timestamp is taken for the whole batch, so the default billdate,
            // exratedate, createtime and modifytime are identical across all orders.
            Date now = KDDateUtils.now();
            //注意处理API调用时，用户不存在的情况，传入用ADMIN账号执行
            long userId = UserUtil.getCurrUserId();
            userId = (userId == 0) ? 1l : userId;
            // Each step below fills a field only when it is empty, zero or null, so values
            // supplied by the caller are kept. Order matters, because later defaults read fields
            // that earlier steps set.
            for (DynamicObject returnOrder : returnOrderArray) {
                //设置常见字段默认值
                DynamicObject returnChannel = returnOrder.getDynamicObject("returnchannel");
                //单据日期
                if (returnOrder.getDate("billdate") == null) {
                    returnOrder.set("billdate", now);
                }
                //单据状态
                if (StringUtils.isEmpty(returnOrder.getString("billstatus"))) {
                    returnOrder.set("billstatus", Status.SAVED.toString());
                }
                //单据类型
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "billtype") > 0) {
                    // Bill type drives the supply relation, trade type and biz type defaults. When
                    // the bill type is unset, all three are left as given.
                    long billTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "billtype");
                    // The bill type is mirrored into billtype1 twice, first as an id and then as
                    // the referenced object.
                    DynamicObjectUtils.copyDynamicObjectLPkValue(returnOrder, "billtype", returnOrder, "billtype1");
                    returnOrder.set("billtype1", returnOrder.get("billtype"));
                    //供货关系
                    if (StringUtils.isEmpty(returnOrder.getString("supplyrelation"))) {
                        CustomerOwner customerOwner = getCustomerOwner(billTypeId, billTypeParamCache);
                        // A CHANNEL owner maps to the supply-channel relation with rebate account
                        // type B. An ENTERPRISE owner maps to the supply-org relation with type A.
                        // Any other result, including null, leaves both fields empty.
                        if (CustomerOwner.CHANNEL == customerOwner) {
                            returnOrder.set("supplyrelation", ChannelSupplyRelation.SUPPLY_CHANNEL.getValue());
                            returnOrder.set("rebateaccounttype", "B");
                        } else if (CustomerOwner.ENTERPRISE == customerOwner) {
                            returnOrder.set("supplyrelation", ChannelSupplyRelation.SUPPLY_ORG.getValue());
                            returnOrder.set("rebateaccounttype", "A");
                        }
                    }
                    //交易类型
                    if (StringUtils.isEmpty(returnOrder.getString("tradetype"))) {
                        TradeType tradeType = getTradeType(billTypeId, billTypeParamCache);
                        if (tradeType != null) {
                            returnOrder.set("tradetype", tradeType.toString());
                        }
                    }
                    //业务类型取第一个
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "biztype") == 0) {
                        // Zero is returned when no enabled default biz type exists, which keeps
                        // biztype at zero.
                        DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "biztype", getDefaultBizTypeId(billTypeId, billTypeParamCache));
                    }
                }
                //供货商,根据供货关系、业务组织、渠道、分销渠道匹配
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "supplierid") == 0) {
                    // Must run after the supply relation is defaulted, because that relation is
                    // part of the authorization lookup. The authorization id is stored in
                    // supplierid and later decides the pay type.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "supplierid", getChannelAuthorize(returnOrder.getString("supplyrelation"),
                            DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "returnchannel"),
                            DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "salechannel"),
                            DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg"), supplierCache));
                }
                // The channel-derived defaults need the loaded return channel object. If it is
                // null, all of them are skipped, including vehicle, address, saler and department.
                if (returnChannel != null) {
                    //客户id
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "customerid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "customer", returnOrder, "customerid");
                    }
                    //出库渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "outchannel") == 0) {
                        // The out channel is copied from the order's own return channel, not from
                        // a field of the channel record. It is later used to find each row's out
                        // warehouse.
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnOrder, "returnchannel", returnOrder, "outchannel");
                    }
                    //结算渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "balancechannelid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "balancechannel", returnOrder, "balancechannelid");
                    }
                    //定价渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "pricechannelid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "pricechannel", returnOrder, "pricechannelid");
                    }
                    //返利渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "rebatechannelid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "rebatechannel", returnOrder, "rebatechannelid");
                    }
                    //业务渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "businesschannelid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "businesschannel", returnOrder, "businesschannelid");
                    }
                    //结算币别
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settlecurrencyid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "currency", returnOrder, "settlecurrencyid");
                    }
                    //运输车辆
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "vehicleid") == 0) {
                        DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "vehicleid",
                                getVehicleIdByReturnChannel(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "returnchannel"), vehicleCache));
                    }
                    //收货地址
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "consigneeaddress") == 0) {
                        // The address sets the consignee address id and then fills each empty
                        // contact field on its own, so partly filled consignee data keeps its own
                        // values. The area field takes the address's address value, and stock
                        // matching below parses that as an admin division id.
                        DynamicObject channelAddress = getAddressByReturnChannel(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "returnchannel"), addressCache);
                        if (channelAddress != null) {
                            // The cast requires the channel address primary key to be a long.
                            DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "consigneeaddress", (long) channelAddress.getPkValue());
                            if (StringUtils.isEmpty(returnOrder.get("consigneename"))) {
                                returnOrder.set("consigneename", channelAddress.getString("contactname"));
                            }
                            if (StringUtils.isEmpty(returnOrder.get("consigneephone"))) {
                                returnOrder.set("consigneephone", channelAddress.getString("telephone"));
                            }
                            if (StringUtils.isEmpty(returnOrder.get("consigneefixedtel"))) {
                                returnOrder.set("consigneefixedtel", channelAddress.getString("fixedtel"));
                            }
                            if (StringUtils.isEmpty(returnOrder.get("area"))) {
                                returnOrder.set("area", channelAddress.getString("address"));
                            }
                            if (StringUtils.isEmpty(returnOrder.get("detailaddress"))) {
                                returnOrder.set("detailaddress", channelAddress.getString("address2"));
                            }

                        }
                    }
                    //业务员，取组织关系中内部联系人，根据退货渠道、业务组织匹配
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saler") == 0) {
                        // Saler and department are set together from the same org relation row. If
                        // no row has a saler, both fields stay as they were.
                        long[] salerAndDepartmentIdArray = getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnOrder.getDynamicObject("returnchannel"), DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg"), salerCache);
                        if (salerAndDepartmentIdArray != null) {
                            //业务员
                            DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "saler", salerAndDepartmentIdArray[0]);
                            //部门
                            DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "department", salerAndDepartmentIdArray[1]);
                        }
                    }
                }
                //支付方式
                if (StringUtils.isEmpty(returnOrder.getString("paytype"))) {
                    //只有供货商Id时，加载渠道授权
                    if (returnOrder.getDynamicObject("supplierid") == null && DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "supplierid") > 0) {
                        // When supplierid holds only an id, the channel authorization is loaded
                        // from cache so that getPayType can read its onlycash flag.
                        returnOrder.set("supplierid", BusinessDataServiceHelper.loadSingleFromCache(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "supplierid"),
                                "ocdbd_channel_authorize"));
                    }
                    // Pay type is computed only when empty. A cash-only authorization gives the
                    // cash flag; otherwise the return channel's own pay type is used if present;
                    // otherwise the charge-sales flag.
                    returnOrder.set("paytype", getPayType(returnOrder.getDynamicObject("supplierid"), returnOrder.getDynamicObject("returnchannel")));
                }
                //结算业务组织
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settleorgid") == 0) {
                    // The settle org must be resolved before the rate table and base currency,
                    // because both are read from that org's accounting system.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "settleorgid",
                            getSettleOrgIdBySaleOrg(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg"), settleOrgCache));
                }
                //依赖字段：结算业务组织
                //汇率表
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "exchangeratetable") == 0) {
                    // Shares accountSysCache with the base currency lookup below, so both fields
                    // cost a single accounting system query per settle org.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "exchangeratetable",
                            getExchangeRateTableIdBySettleOrg(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settleorgid"), accountSysCache));
                }
                //本位币，未指定或为1时重新获取
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "basecurrencyid") == 0
                        || DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "basecurrencyid") == 1) {
                    // Both calls read the same cached record. A base currency of 1 is overwritten
                    // even when the org's accounting system would return 1 again.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "basecurrencyid",
                            getBaseCurrencyIdBySettleOrg(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settleorgid"), accountSysCache));
                }
                //依赖字段：结算币别、汇率表、本位币、单据日期
                //汇率
                BigDecimal exchangeRate = returnOrder.getBigDecimal("exchangerate");
                // A null or zero rate is recomputed from the settle currency, base currency, rate
                // table and bill date. Billdate was defaulted above, so only a missing id can make
                // the result zero. Equal currencies give 1.
                if (exchangeRate == null
                        || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
                    returnOrder.set("exchangerate",
                            calcExChangeRate(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settlecurrencyid"),
                                    DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "basecurrencyid"),
                                    DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "exchangeratetable"),
                                    returnOrder.getDate("billdate"), exchangeRateCache));
                }
                //汇率日期
                if (returnOrder.getDate("exratedate") == null) {
                    returnOrder.set("exratedate", now);
                }
                //采购退货状态
                if (StringUtils.isEmpty(returnOrder.getString("purreturnstatus"))) {
                    // The purchase and sale return statuses both start as the not-returned state
                    // when empty.
                    returnOrder.set("purreturnstatus", ReturnStatus.WEITUIHUO.toString());
                }
                //销售退货状态
                if (StringUtils.isEmpty(returnOrder.getString("salereturnstatus"))) {
                    returnOrder.set("salereturnstatus", ReturnStatus.WEITUIHUO.toString());
                }
                //创建人
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "creator") == 0) {
                    // The creator and modifier default to the same user id, which was already
                    // adjusted for callers without a current user.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "creator", userId);
                }
                //创建时间
                if (returnOrder.getDate("createtime") == null) {
                    returnOrder.set("createtime", now);
                }
                //修改人
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "modifier") == 0) {
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "modifier", userId);
                }
                //修改时间
                if (returnOrder.getDate("modifytime") == null) {
                    returnOrder.set("modifytime", now);
                }
                //明细
                if (!CollectionUtils.isEmpty(returnOrder.getDynamicObjectCollection("itementry"))) {
                    // The algorithm object is bound to this order and recalculates quantities and
                    // amounts by row index. That is why seq is renumbered below, so that row
                    // position and index agree.
                    B2BReturnAlgorithmForBotp algo = new B2BReturnAlgorithmForBotp(returnOrder);
                    DynamicObjectCollection itemEntryCol = returnOrder.getDynamicObjectCollection("itementry");
                    // Prices are fetched later only if no row already has a non-zero tax price. A
                    // single priced row blocks fetching for the whole order.
                    boolean isExistNoZeroPrice = itemEntryCol.stream().filter(r -> r.getBigDecimal(
                            "taxprice") != null && BigDecimal.ZERO.compareTo(r.getBigDecimal("taxprice")) != 0).findAny().isPresent();
                    int size = itemEntryCol.getRowCount();
                    for (int i = 0; i < size; i++) {
                        DynamicObject itemEntry = itemEntryCol.get(i);
                        //序号
                        itemEntry.set("seq", i + 1);
                        // Item-based defaults run only for rows that have an item: material from
                        // the item, tax rate from the material, then base and assist units from
                        // the item. Rows without an item still get stock and out warehouse
                        // defaults.
                        if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid") > 0) {
                            //物料不存在，通过商品来默认
                            if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid") == 0) {
                                DynamicObject item = itemEntry.getDynamicObject("itemid");
                                if (item != null) {
                                    // Copies the item's material id. This must happen before the
                                    // tax rate step, which needs a material.
                                    DynamicObjectUtils.copyDynamicObjectLPkValue(item, "material", itemEntry, "materialid");
                                }
                            }
                            //税率，通过物料默认
                            if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "taxrateid") == 0
                                    && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid") > 0) {
                                // The tax rate is filled only when the row has a material, which
                                // may have just been copied from the item. Both the tax rate id
                                // and the numeric rate are set from the tax rate record.
                                DynamicObject taxRate = getTaxRateByMaterial(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid"), taxRateCache);
                                if (taxRate != null) {
                                    DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "taxrateid", (long) taxRate.getPkValue());
                                    itemEntry.set("taxrate", taxRate.get("taxrate"));
                                }
                            }

                            //基本单位
                            if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit") == 0) {
                                DynamicObject item = itemEntry.getDynamicObject("itemid");
                                if (item != null) {
                                    // The base unit comes from the item record. The quantity step
                                    // below relies on it when deriving quantities.
                                    DynamicObjectUtils.copyDynamicObjectLPkValue(item, "baseunit", itemEntry, "baseunit");
                                }
                            }
                            //辅单位
                            if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "assistunitid") == 0) {
                                DynamicObject item = itemEntry.getDynamicObject("itemid");
                                if (item != null) {
                                    // The assist unit is copied from the item's assistunit field,
                                    // again only when the row has none.
                                    DynamicObjectUtils.copyDynamicObjectLPkValue(item, "assistunit", itemEntry, "assistunitid");
                                }
                            }
                            //数量，基本数量、辅助单位数量
                            //依赖字段：基本单位、辅助单位
                            if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getNullToZero(itemEntry, "baseqty")) != 0) {
                                // A non-zero base quantity takes precedence, and the other
                                // quantities are derived from it. Qty is used only when the base
                                // quantity is zero. When both are zero, nothing is recalculated.
                                algo.calQtysByBaseQty(i);
                            } else {
                                if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getNullToZero(itemEntry, "qty")) != 0) {
                                    algo.calQtysByQty(i);
                                }
                            }
                            //单明细金额优惠
                            //依赖字段：基本数量
                            BigDecimal baseQty = BigDecimalUtil.getNullToZero(itemEntry, "baseqty");
                            // The promotion discount is base quantity times unit promotion
                            // discount; for example 12 × 0.50 = 6.00. It is written only when both
                            // are non-zero, so a zero in either leaves the existing value.
                            BigDecimal unitPromotionDiscount = BigDecimalUtil.getNullToZero(itemEntry, "unitpromotiondiscount");
                            if (BigDecimal.ZERO.compareTo(baseQty) != 0
                                    && BigDecimal.ZERO.compareTo(unitPromotionDiscount) != 0) {
                                itemEntry.set("promotiondiscount", baseQty.multiply(unitPromotionDiscount));
                            }
                        }


                        // Stock defaults apply only when both stock org and warehouse are empty
                        // and the supply relation equals the supply-org relation. Other relations
                        // leave both fields unset.
                        if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stockorgid") == 0
                                && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stockid") == 0) {
                            String supplyRelation = returnOrder.getString("supplyrelation");
                            if (ChannelSupplyRelation.SUPPLY_ORG.toString().equals(supplyRelation)) {
                                //库存组织，根据退货渠道、业务组织和物料智能匹配库存组织
                                //依赖字段：供货关系为分销关系，即供货组织
                                long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg");
                                // With inventory matching on, the org and warehouse come from the
                                // distribution rule match, which needs sale org, return channel,
                                // area and item. With matching off, only the sale org's default
                                // stock org is set and the warehouse stays empty.
                                if (getIsInventoryMatchBySaleOrg(saleOrgId, isInventoryMatchCache)) {
                                    long returnChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "returnchannel");
                                    String admindivisionId = returnOrder.getString("area");
                                    long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid");
                                    if (saleOrgId > 0 && returnChannelId > 0
                                            && StringUtils.isNotEmpty(admindivisionId) && itemId > 0) {
                                        // Long.parseLong requires area to hold a numeric id
                                        // string; for example "440300" becomes admin division
                                        // 440300.
                                        long[] stockOrgAndStockIdArray = getStockOrgAndStockByMatchDistributionRule(returnChannelId, saleOrgId, Long.parseLong(admindivisionId),
                                                itemId, stockOrgAndStockCache);
                                        if (stockOrgAndStockIdArray != null) {
                                            //库存组织
                                            DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockorgid", stockOrgAndStockIdArray[0]);
                                            //仓库
                                            DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockid", stockOrgAndStockIdArray[1]);
                                        }
                                    }
                                } else {
                                    //未启用库存匹配时，取默认库存组织
                                    if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stockorgid") == 0) {
                                        DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockorgid", getStockOrgIdBySaleOrg(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg"), stockOrgCache));
                                    }
                                }
                            }
                        }

                        // The out warehouse comes from the order's out channel, which was
                        // defaulted earlier from the return channel. Zero is written when that
                        // channel has no return warehouse.
                        if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "outwarehouse") == 0) {
                            DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "outwarehouse",
                                    getOutWarehouseByOutChannel(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "outchannel"), outWarehouseCache));
                        }
                    }
                    // The price fetch runs after the row loop, so every row already carries its
                    // material, units and renumbered seq.
                    if (isFetchPrice && !isExistNoZeroPrice) {
                        fetchTaxPrice(returnOrder, unitRateCache);
                    }
                    // For mobile orders, the receipt discount and price/tax recalculation are
                    // skipped. Otherwise receipt discounts are set first, without per-row
                    // algorithm calls, and then amounts are recalculated once for the whole order.
                    if (!isFormMobile) {
                        calRecDiscountByRecDiscountEntry(returnOrder, false);
                        algo.calByPriceAndTax();
                    }
                }
                //冲销金额
                if (CollectionUtils.isEmpty(returnOrder.getDynamicObjectCollection("recentryentity"))) {
                    // The offset records are queried only while the shared array is still null,
                    // then reused by later orders in the batch.
                    if (receiptoffsetArray == null) {
                        receiptoffsetArray = queryReceiptOffSetForReuturnOrder();
                    }
                    if (receiptoffsetArray != null && receiptoffsetArray.length > 0) {
                        DynamicObjectCollection recEntries = returnOrder.getDynamicObjectCollection("recentryentity");
                        for (DynamicObject receiptoffset : receiptoffsetArray) {
                            // Adds one receipt entry per offset record, copying its id, its money
                            // account as the account type, and its share-offset flag.
                            DynamicObject recEntry = recEntries.addNew();
                            DynamicObjectUtils.setDynamicObjectLPkValue(recEntry, "receiptoffsetid", (long) receiptoffset.getPkValue());
                            DynamicObjectUtils.copyDynamicObjectLPkValue(receiptoffset, "moneyaccountid", recEntry, "accounttypeid");
                            recEntry.set("isshareoffset", receiptoffset.get("isshareoffset"));
                        }
                    }
                } else {
                    if (!isFormMobile) {
                        // Orders that already have receipt entries get their used amounts
                        // recomputed instead, unless they come from mobile.
                        calRecEntryUsedAmountByRecDiscountEntry(returnOrder);
                    }
                }
            }
            // Repeats the reference preload after the defaults have been written, since many
            // fields were set only as ids.
            BusinessDataServiceHelper.loadRefence(returnOrderArray, returnOrderArray[0].getDataEntityType());
        }
        return returnOrderArray;
    }

    /**
     * 根据收款折扣分录计算收款分录的已用金额
     *
     * @param returnOrder 销售退单实体
     */
    public static final void calRecEntryUsedAmountByRecDiscountEntry(DynamicObject returnOrder) {
        // Each receipt entry's used amount is the sum of base quantity × unit receipt discount.
        // The sum runs over discount rows whose itementryid equals a row's srcitementryid, grouped
        // by the discount row's recentryid. Unlike calRecDiscountByRecDiscountEntry, the
        // share-offset flag is not checked here.
        DynamicObjectCollection itemEntryCol = returnOrder.getDynamicObjectCollection("itementry");
        DynamicObjectCollection recEntries = returnOrder.getDynamicObjectCollection("recentryentity");
        DynamicObjectCollection recDiscountEntryCol = returnOrder.getDynamicObjectCollection("recdiscountentry");
        // Nothing changes unless all three collections have rows.
        if (!CollectionUtils.isEmpty(itemEntryCol)
                && !CollectionUtils.isEmpty(recEntries)
                && !CollectionUtils.isEmpty(recDiscountEntryCol)) {
            // For example, a row with base quantity 3 and two matching discount rows for receipt
            // entry 9, with unit discounts 2 and 1, gives entry 9 the sum 3×2 + 3×1 = 9.
            Map<Long, BigDecimal> result = new HashMap<>(recEntries.size());
            for (DynamicObject itemEntry : itemEntryCol) {
                BigDecimal baseQty = BigDecimalUtil.getNullToZero(itemEntry, "baseqty");
                long srcItemEntryId = itemEntry.getLong("srcitementryid");
                // Rows without a positive source entry id add nothing, whatever their quantity.
                if (srcItemEntryId > 0) {
                    for (DynamicObject recDiscountEntry : recDiscountEntryCol) {
                        long itemEntryId = recDiscountEntry.getLong("itementryid");
                        long recEntryId = recDiscountEntry.getLong("recentryid");
                        BigDecimal unitRecDiscount = BigDecimalUtil.getNullToZero(recDiscountEntry, "unitrecdiscount");
                        if (itemEntryId == srcItemEntryId) {
                            result.compute(recEntryId, (key, oldValue) -> {
                                if (oldValue == null) {
                                    return baseQty.multiply(unitRecDiscount);
                                } else {
                                    return oldValue.add(baseQty.multiply(unitRecDiscount));
                                }
                            });
                        }
                    }
                }
            }
            // Receipt entries are matched by srcrecentryid, so the discount rows' recentryid
            // values refer to upstream receipt entries. An unmatched or non-positive id gets zero.
            for (DynamicObject recEntry : recEntries) {
                long srcRecEntryId = recEntry.getLong("srcrecentryid");
                if (srcRecEntryId > 0 && result.containsKey(srcRecEntryId)) {
                    recEntry.set("usedamount", result.get(srcRecEntryId));
                } else {
                    recEntry.set("usedamount", BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * 根据参数清单上的内容获取商品相应的价格
     *
     * @param returnOrder 销售退单实体
     * @param unitRateCache 换算率缓存
     */
    public static final void fetchTaxPrice(DynamicObject returnOrder, Map<String, BigDecimal> unitRateCache) {
        // A null order does nothing. The other entry point receives the order's full item
        // collection.
        if (returnOrder != null) {
            DynamicObjectCollection itemEntryCol = returnOrder.getDynamicObjectCollection("itementry");
            fetchTaxPrice(returnOrder, itemEntryCol, unitRateCache);
        }
    }

    /**
     * 根据参数清单上的内容获取商品相应的价格
     *
     * @param returnOrder 销售退单实体
     * @param itemEntryCol 明细合集
     * @param unitRateCache 换算率缓存
     */
    public static final void fetchTaxPrice(DynamicObject returnOrder, Collection<DynamicObject> itemEntryCol, Map<String, BigDecimal> unitRateCache) {
        if (returnOrder != null && !CollectionUtils.isEmpty(itemEntryCol)) {
            // The first pass prices each row in its own unit. Unmatched rows whose item order unit
            // differs are returned and priced again in that order unit in a second pass, where any
            // remaining miss clears the row's price fields.
            List<DynamicObject> itemEntryList = fetchTaxPrice(returnOrder, itemEntryCol, unitRateCache, true);
            if (!CollectionUtils.isEmpty(itemEntryList)) {
                fetchTaxPrice(returnOrder, itemEntryList, unitRateCache, false);
            }
        }
    }

    /**
     * 根据参数清单上的内容获取商品相应的价格
     *
     * @param returnOrder 销售退单实体
     * @param itemEntry 明细
     * @return Object[] 换算率、取价结果
     */
    public static final Object[] fetchTaxPrice(DynamicObject returnOrder, DynamicObject itemEntry) {
        // The single-row version returns {conversion rate, result}; both elements stay null when
        // there is no parameter or no match. It tries the first pass and then, if needed, the
        // order unit with an uncached rate. The row itself is not modified.
        Object[] itemPriceResultArray = new Object[2];
        if (returnOrder != null && itemEntry != null) {
            PriceFetchParam priceFetchParam = builderPriceFetchParam(returnOrder, itemEntry, true);
            if (priceFetchParam != null) {
                PriceFetchResult priceFetchResult = PriceServiceUtil.getItemPrice(priceFetchParam);
                if (isMatchPriceResult(priceFetchResult)) {
                    itemPriceResultArray[0] = getUnitRateConversion(itemEntry, null, true);
                    itemPriceResultArray[1] = priceFetchResult;
                } else if (isNeed2FetchPrice(itemEntry)) {
                    priceFetchParam = builderPriceFetchParam(returnOrder, itemEntry, false);
                    priceFetchResult = PriceServiceUtil.getItemPrice(priceFetchParam);
                    if (isMatchPriceResult(priceFetchResult)) {
                        itemPriceResultArray[0] = getUnitRateConversion(itemEntry, null, false);
                        itemPriceResultArray[1] = priceFetchResult;
                    }
                }
            }
        }
        return itemPriceResultArray;
    }

    /**
     * 根据参数清单上的内容获取商品相应的价格
     *
     * @param returnOrder 销售退单实体
     * @param itemEntryCol 明细合集
     * @param unitRateCache 换算率缓存
     * @param isFirstFetch 是否为第一次取价
     * @return List<DynamicObject> 商品需要第二次取价的分录
     */
    private static final List<DynamicObject> fetchTaxPrice(DynamicObject returnOrder, Collection<DynamicObject> itemEntryCol,
                                                           Map<String, BigDecimal> unitRateCache, boolean isFirstFetch) {
        // Rows with no parameter, such as gifts or rows from sales orders, get an empty key and
        // are left untouched.
        List<DynamicObject> isNoMatchPriceResultItemEntryList = null;
        if (returnOrder != null && !CollectionUtils.isEmpty(itemEntryCol)) {
            List<PriceFetchParam> priceFetchParamList = builderPriceFetchParamList(returnOrder, itemEntryCol, isFirstFetch);
            if (!CollectionUtils.isEmpty(priceFetchParamList)) {
                // Results are keyed by each parameter's unique key. Each row rebuilds its
                // parameter to compute the same key, so rows with equal parameters share one
                // result.
                Map<String, PriceFetchResult> priceFetchResultMap = PriceServiceUtil.batchGetItemPrice(priceFetchParamList);
                isNoMatchPriceResultItemEntryList = new ArrayList<>(itemEntryCol.size());
                for (DynamicObject itemEntry : itemEntryCol) {
                    String priceFetchParamUniKey = getPriceFetchParamUniKey(returnOrder, itemEntry, isFirstFetch);
                    if (StringUtils.isNotEmpty(priceFetchParamUniKey)) {
                        PriceFetchResult priceFetchResult = priceFetchResultMap.get(priceFetchParamUniKey);
                        //价格政策或者销售价目表不为空
                        if (isMatchPriceResult(priceFetchResult)) {
                            //获取单位与计价单位的换算率
                            BigDecimal conversionrate = getUnitRateConversion(itemEntry, unitRateCache, isFirstFetch);
                            //将结果更新到明细上
                            updateReturnOrderItemEntry(returnOrder, itemEntry, priceFetchResult, conversionrate);
                        } else {
                            // On the first pass, a row is either queued for the order-unit retry
                            // or cleared. On the second pass an unmatched row is always cleared.
                            if (isFirstFetch) {
                                //单位与计价单位不同时，需要第二次取价
                                if (isNeed2FetchPrice(itemEntry)) {
                                    //取不到价格，加到进行第二次取价
                                    isNoMatchPriceResultItemEntryList.add(itemEntry);
                                } else {
                                    updateReturnOrderItemEntry(returnOrder, itemEntry, null, null);
                                }
                            } else {
                                updateReturnOrderItemEntry(returnOrder, itemEntry, null, null);
                            }
                        }
                    }
                }
            }
        }
        // Returns an empty list rather than null, so the caller stops after one pass when nothing
        // is queued.
        return isNoMatchPriceResultItemEntryList == null ? new ArrayList<>(0) : isNoMatchPriceResultItemEntryList;
    }

    /**
     * 获取单位与商品计价单位的换算率，第一次取价时为1
     * 同一物料、同一单位可重复使用缓存
     *
     * @param itemEntry 明细
     * @param unitRateCache 换算率缓存
     * @param isFirstFetch 是否为第一次取价
     */
    private static final BigDecimal getUnitRateConversion(DynamicObject itemEntry, Map<String, BigDecimal> unitRateCache, boolean isFirstFetch) {
        // The first pass prices in the row's own unit, so the rate is 1. The second pass converts
        // from the row unit to the item order unit.
        BigDecimal conversionrate = BigDecimal.ONE;
        if (itemEntry != null && !isFirstFetch) {
            long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid");
            long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "unit");
            DynamicObject item = itemEntry.getDynamicObject("itemid");
            long itemUnitId = item == null ? 0L : DynamicObjectUtils.getDynamicObjectLPkValue(item, "orderunit");
            if (unitRateCache == null) {
                conversionrate = getUnitRateConversion(itemEntry);
            } else {
                String unitRateCacheKey = buildUnitRateCacheKey(materialId, unitId, itemUnitId);
                // The cache key is material#unit#orderUnit, e.g. "7#3#4". computeIfAbsent keeps
                // the rate for later rows and orders that share that key.
                conversionrate = unitRateCache.computeIfAbsent(unitRateCacheKey, r -> {
                    return getUnitRateConversion(itemEntry);
                });
            }
        }
        return conversionrate;
    }

    /**
     * 构造换算率缓存key
     *
     * @param materialId 物料Id
     * @param unitId 单位Id
     * @param itemUnitId 商品计价单位Id
     */
    private static final String buildUnitRateCacheKey(long materialId, long unitId, long itemUnitId) {
        // Joins the three ids with '#'. Two rows share a cached rate only when all three ids
        // match.
        return String.join("#", String.valueOf(materialId), String.valueOf(unitId), String.valueOf(itemUnitId));
    }

    /**
     * 获取单位与商品计价单位的换算率
     *
     * @param itemEntry 明细
     */
    private static final BigDecimal getUnitRateConversion(DynamicObject itemEntry) {
        BigDecimal conversionrate = BigDecimal.ONE;
        if (itemEntry != null) {
            long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid");
            long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "unit");
            DynamicObject item = itemEntry.getDynamicObject("itemid");
            long itemUnitId = item == null ? 0L : DynamicObjectUtils.getDynamicObjectLPkValue(item, "orderunit");
            conversionrate = getUnitRateConversion(materialId, unitId, itemUnitId);
        }
        return conversionrate;
    }

    /**
     * 获取单位与商品计价单位的换算率
     *
     * @param materialId 物料Id
     * @param srcUnitId 源单位Id
     * @param targetUnitId 目标计价单位Id
     */
    public static final BigDecimal getUnitRateConversion(long materialId, long srcUnitId, long targetUnitId) {
        BigDecimal conversionrate = BigDecimal.ONE;
        // Returns one when any id is non-positive or the two units are equal. A zero rate from the
        // converter is also turned into one, so a zero rate never reaches the price.
        if (materialId > 0
                && srcUnitId > 0 && targetUnitId > 0
                && srcUnitId != targetUnitId) {
            conversionrate = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, targetUnitId);
        }
        return BigDecimal.ZERO.compareTo(conversionrate) == 0 ? BigDecimal.ONE : conversionrate;
    }

    /**
     * 更新商品明细
     *
     * @param returnOrder 销售退单实体
     * @param itemEntry 明细
     * @param priceFetchResult 取价结果
     * @param conversionrate 换算率
     */
    private static final void updateReturnOrderItemEntry(DynamicObject returnOrder, DynamicObject itemEntry, PriceFetchResult priceFetchResult, BigDecimal conversionrate) {
        if (itemEntry != null) {
            // A match needs both a valid result and a non-null rate. Otherwise the else branch
            // resets the row.
            if (itemEntry != null
                    && isMatchPriceResult(priceFetchResult)
                    && conversionrate != null) {
                //获取取价结果
                BigDecimal price = getPriceOfPriceFetchResult(priceFetchResult);
                //原币
                price = price.multiply(conversionrate);
                //如果换算为1，则不需要对单价进行精度处理
                if (!BigDecimal.ONE.equals(conversionrate)) {
                    // Rounding applies only after a real conversion, to the settle currency's
                    // price precision, or to 10 places when there is no currency. For example, 2.5
                    // per order unit × rate 12 = 30.0, which is then set to the currency scale.
                    DynamicObject settleCurrency = returnOrder.getDynamicObject("settlecurrencyid");
                    int priceScale = settleCurrency == null ? 10 : settleCurrency.getInt("priceprecision");
                    price = price.setScale(priceScale, RoundingMode.HALF_UP);
                }
                itemEntry.set("taxprice", price);
                //折扣类型
                if (DiscountTypeEnum.DISRATE.getValue().equals(priceFetchResult.getDiscountType())) {
                    // A rate-type discount is copied as it is. A per-unit discount is scaled by
                    // the conversion, like the price; for example 0.2 × 12 = 2.4. Any other type
                    // clears the discount.
                    itemEntry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                    itemEntry.set("discount", priceFetchResult.getDiscount());
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(priceFetchResult.getDiscountType())) {
                    itemEntry.set("discounttype", DiscountTypeEnum.UNITDIS.getValue());
                    if (priceFetchResult.getDiscount() != null) {
                        itemEntry.set("discount", priceFetchResult.getDiscount().multiply(conversionrate));
                    } else {
                        itemEntry.set("discount", BigDecimal.ZERO);
                    }
                } else {
                    itemEntry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                    itemEntry.set("discount", BigDecimal.ZERO);
                }
                //经营方式
                if (priceFetchResult.getBusinessType() > 0 && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "operationmodeid") == 0) {
                    // Business type, sale attribute and stock type are filled only when the result
                    // carries a positive id and the row field is empty.
                    DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "operationmodeid", priceFetchResult.getBusinessType());
                }
                //销售属性
                if (priceFetchResult.getItemSaleAttr() > 0 && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "saleattrid") == 0) {
                    DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "saleattrid", priceFetchResult.getItemSaleAttr());
                }
                //库存属性
                if (priceFetchResult.getStoreTypeId() > 0 && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stocktype") == 0) {
                    DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stocktype", priceFetchResult.getStoreTypeId());
                }
            } else {
                // An unmatched row loses its price, discount and all three attribute ids, even
                // ones set earlier by the caller.
                itemEntry.set("taxprice", BigDecimal.ZERO);
                itemEntry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                itemEntry.set("discount", BigDecimal.ZERO);
                DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "operationmodeid", 0L);
                DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "saleattrid", 0L);
                DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stocktype", 0L);
            }
        }
    }

    /**
     * 判断取价结果是否符合规范
     *
     * @param priceFetchResult 取价结果
     */
    private static final boolean isMatchPriceResult(PriceFetchResult priceFetchResult) {
        // A result counts as matched when it has a positive policy id or a positive sale price id.
        // The price itself may still be zero.
        boolean isMatch = false;
        //价格政策或者销售价目表不为空
        if (priceFetchResult != null
                && ((priceFetchResult.getPolicyId() > 0L) || priceFetchResult.getSalePriceId() > 0L)) {
            isMatch = true;
        }
        return isMatch;
    }

    /**
     * 获取商品相应的价格，根据单位ID与商品辅单位ID不同，则转换单位，调用商品价格
     *
     * @param params 参数
     * @param unitId 单位ID
     * @param itemUnitId 商品辅单位ID
     * @param materialId 物料ID
     * @return Object[] 结果
     */
    @Deprecated
    public static final Object[] getItemPrice(PriceFetchParam params, long unitId, long itemUnitId, long materialId) {
        // This deprecated path retries in the item unit only when the result is null or its price
        // is zero. The retry changes params to the item unit, and only then is a conversion rate
        // computed. The return value is {rate, result}.
        BigDecimal conversionrate = BigDecimal.ONE;
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
        if (result == null
                || BigDecimal.ZERO.compareTo(getPriceOfPriceFetchResult(result)) == 0) {
            if (unitId != itemUnitId && itemUnitId != 0L) {
                params.setUnitId(itemUnitId);
                result = PriceServiceUtil.getItemPrice(params);
                //获取单位与计价单位的换算率
                conversionrate = getUnitRateConversion(materialId, unitId, itemUnitId);
            }
        }
        return new Object[]{conversionrate, result};
    }

    /**
     * 根据取价结果获取价格
     *
     * @param result 取价结果
     */
    public static final BigDecimal getPriceOfPriceFetchResult(PriceFetchResult result) {
        // The policy price wins unless it is exactly zero, in which case the item price is used. A
        // null result gives zero.
        BigDecimal price = BigDecimal.ZERO;
        if (result != null) {
            if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
                price = result.getItemPrice();
            } else {
                price = result.getPolicyPrice();
            }
        }
        return price;
    }

    /**
     * 根据实体构造获取价格传入的参数，默认为第一次取价，因为构造取价参数不一定满足参数清单，需要校验
     * 商品取价不用计算换算率
     *
     * @param returnOrder 销售退单实体
     * @param itemEntry 明细
     */
    @Deprecated
    public static final PriceFetchParam builderPriceFetchParam(DynamicObject returnOrder, DynamicObject itemEntry) {
        // Always builds a first-pass parameter, priced in the row's own unit.
        return builderPriceFetchParam(returnOrder, itemEntry, true);
    }

    /**
     * 构建构造获取价格传入的参数合集，因为构造取价参数不一定满足参数清单，需要校验
     * 商品取价不用计算换算率
     *
     * @param returnOrder 销售退单实体
     * @param itemEntryCol 明细集合
     * @param isFirstFetch 是否为第一次取价
     */
    private static final List<PriceFetchParam> builderPriceFetchParamList(DynamicObject returnOrder, Collection<DynamicObject> itemEntryCol, boolean isFirstFetch) {
        List<PriceFetchParam> priceFetchParamList = null;
        if (returnOrder != null && !CollectionUtils.isEmpty(itemEntryCol)) {
            // Rows that need no price are skipped, so the list can be shorter than the rows, or
            // empty.
            priceFetchParamList = new ArrayList<>(itemEntryCol.size());
            for (DynamicObject itemEntry : itemEntryCol) {
                PriceFetchParam priceFetchParam = builderPriceFetchParam(returnOrder, itemEntry, isFirstFetch);
                if (priceFetchParam != null) {
                    priceFetchParamList.add(priceFetchParam);
                }
            }
        }
        return priceFetchParamList == null ? new ArrayList<>(0) : priceFetchParamList;
    }

    /**
     * 判断是否需要取价，赠品与来源于销售订单的明细不需要取价
     *
     * @param itemEntry 商品明细
     * @return boolean true 是；false 否
     */
    public static final boolean isNeedFetchPrice(DynamicObject itemEntry) {
        // Null rows, gift rows, and rows whose source bill entity is the sales order are all
        // excluded from pricing.
        boolean result = true;
        if (itemEntry == null
                || itemEntry.getBoolean("ispresent")
                || "ocbsoc_saleorder".equals(itemEntry.getString("srcbillentity"))) {
            result = false;
        }
        return result;
    }

    /**
     * 根据实体构造获取价格传入的参数，因为构造取价参数不一定满足参数清单，需要校验
     * 商品取价不用计算换算率
     *
     * @param returnOrder 销售退单实体
     * @param itemEntry 明细
     * @param isFirstFetch 是否为第一次取价
     */
    private static final PriceFetchParam builderPriceFetchParam(DynamicObject returnOrder, DynamicObject itemEntry, boolean isFirstFetch) {
        PriceFetchParam param = null;
        //需要取价
        if (isNeedFetchPrice(itemEntry)) {
            // The owner is the sale channel and the customer is the price channel. The policy
            // price id and item assist attribute are fixed at zero, and the group number at 1.
            param = new PriceFetchParam();
            //销售组织
            long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg");
            //定价渠道
            long priceChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "pricechannelid");
            //销售渠道
            long saleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "salechannel");
            //结算币种
            long currencyId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settlecurrencyid");
            //价格类型
            long priceTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "pricetypeid");
            String supplyRelation = returnOrder.getString("supplyrelation");
            //单据日期
            Date date = returnOrder.getDate("billdate");
            //商品
            long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid");
            //单位
            long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "unit");
            // itemUnitId is the item's order unit. On the second pass it replaces the row unit in
            // the parameter.
            long itemUnitId = getItemUnitId(itemEntry);
            long auxptyId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "auxptyid");
            //库存属性
            long storeTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stocktype");
            //经营方式
            long businessType = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "operationmodeid");
            //销售属性
            long itemSaleAttr = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "saleattrid");
            //数量
            BigDecimal qty = BigDecimalUtil.getNullToZero(itemEntry, "qty");
            //供货关系
            if (StringUtils.isNotNull(supplyRelation)) {
                // The supply relation is set only when it parses to a known value.
                ChannelSupplyRelation channelSupplyRelation = ChannelSupplyRelation.parse(supplyRelation);
                if (channelSupplyRelation != null) {
                    param.setChannelSupplyRelation(channelSupplyRelation);
                }
            }
            //所有者id（销售渠道）
            param.setOwnerId(saleChannelId);
            //销售组织id
            param.setSaleorgId(saleOrgId);
            //客户id（定价渠道）
            param.setCustomerId(priceChannelId);
            //价格政策id
            param.setPolicyPriceId(0l);
            //币别
            param.setCurrencyId(currencyId);
            //单据日期
            param.setOrderDate(date);
            //数量
            param.setQty(qty);
            //商品id
            param.setItemId(itemId);
            //单位id
            param.setUnitId(isFirstFetch ? unitId : itemUnitId);
            //商品销售属性ID
            param.setItemSaleAttr(itemSaleAttr);
            //商品辅助属性ID
            param.setItemAssistattrId(0l);
            //物料辅助属性ID
            param.setMaterialAssistattrId(auxptyId);
            //库存属性ID
            param.setStoreTypeId(storeTypeId);
            //经营方式ID
            param.setBusinessType(businessType);
            //价格类型ID
            param.setPriceTypeId(priceTypeId);
            //分组号
            param.setGroupNo(1);
        }
        return param;
    }

    /**
     * 获取商品计价单位
     *
     * @param itemEntry 明细
     */
    private static final long getItemUnitId(DynamicObject itemEntry) {
        // Returns zero when the row or its loaded item is missing.
        long itemUnitId = 0L;
        if (itemEntry != null) {
            DynamicObject item = itemEntry.getDynamicObject("itemid");
            if (item != null) {
                itemUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(item, "orderunit");
            }
        }
        return itemUnitId;
    }

    /**
     * 计价单位不为空且不等于单位时，需要第二次取价
     *
     * @param itemEntry 明细
     */
    private static final boolean isNeed2FetchPrice(DynamicObject itemEntry) {
        long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "unit");
        long itemUnitId = getItemUnitId(itemEntry);
        // For example, unit 3 with order unit 4 gives true; an order unit of 0 or 3 gives false.
        return itemUnitId > 0L && unitId != itemUnitId;
    }

    /**
     * 获取取价参数在取价分组的key
     *
     * @param returnOrder 销售退单实体
     * @param itemEntry 明细
     * @param isFirstFetch 是否为第一次取价
     */
    private static final String getPriceFetchParamUniKey(DynamicObject returnOrder, DynamicObject itemEntry, boolean isFirstFetch) {
        // Rebuilds the parameter only to read its key. An empty string marks a row that is
        // excluded from pricing.
        PriceFetchParam param = builderPriceFetchParam(returnOrder, itemEntry, isFirstFetch);
        return param == null ? "" : param.getParamUniKey();
    }

    /**
     * 销售退单自动加载默认数据
     *
     * @param returnOrder 销售退单实体
     * @return DynamicObject 销售退单实体
     *
     */
    public static final DynamicObject autoLoadReturnOrderData(DynamicObject returnOrder) {
        // Wraps the order in a one-element array, runs the batch path without price fetching, and
        // returns the same order.
        return autoLoadReturnOrderData(new DynamicObject[]{returnOrder})[0];
    }

    /* 数据初始化 */

    /**
     * 根据库存事务方案为分录中为空的货主类型、保管者类型、库存状态与库存类型设置默认值
     *
     * @param entry 分录
     * @param invScheme 库存事务方案
     */
    public static final void initEntryByScheme(DynamicObject entry, DynamicObject invScheme) {
        // A null scheme leaves the entry untouched.
        if (invScheme == null) {
            return;
        }

        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

        String ownerType = null;
        String keeperType = null;
        DynamicObject invStatus = null;
        DynamicObject invType = null;

        // The inbound defaults are read only when the scheme updates inbound; otherwise they stay
        // null.
        if (isInUpdate) {
            ownerType = invScheme.getString("ownertype");
            keeperType = invScheme.getString("keepertype");
            invStatus = getDefaltInvStatus(invScheme);
            invType = getDefaltInvtype(invScheme);
        }

        String outOwnerType = null;
        String outKeeperType = null;
        DynamicObject outInvTtatus = null;
        DynamicObject outInvType = null;

        // The outbound defaults follow the same rule, using the out-side fields and entries.
        if (isOutUpdate) {
            outOwnerType = invScheme.getString("outownertype");
            outKeeperType = invScheme.getString("outkeepertype");
            outInvTtatus = getDefaltOutInvStatus(invScheme);
            outInvType = getDefaltOutInvtype(invScheme);
        }

        // Each of the eight fields is written only when empty. When the matching side is not
        // updated, the value written is null, so the field stays empty.
        if (CommonUtils.isNull(entry.get("ownertype"))) {
            entry.set("ownertype", ownerType);
        }

        if (CommonUtils.isNull(entry.get("keepertype"))) {
            entry.set("keepertype", keeperType);
        }

        if (CommonUtils.isNull(entry.get("outownertype"))) {
            entry.set("outownertype", outOwnerType);
        }

        if (CommonUtils.isNull(entry.get("outkeepertype"))) {
            entry.set("outkeepertype", outKeeperType);
        }

        if (CommonUtils.isNull(entry.get("invstatus"))) {
            entry.set("invstatus", invStatus);
        }

        if (CommonUtils.isNull(entry.get("invtype"))) {
            entry.set("invtype", invType);
        }

        if (CommonUtils.isNull(entry.get("outinvstatus"))) {
            entry.set("outinvstatus", outInvTtatus);
        }

        if (CommonUtils.isNull(entry.get("outinvtype"))) {
            entry.set("outinvtype", outInvType);
        }

    }

    /**
     * 根据调度方案获取默认库存状态，逻辑为：获取是否默认=是的分录的库存状态，如果没有，取第一行库存状态
     *
     * @param invScheme 调度方案
     * @return 默认库存状态
     */
    private static final DynamicObject getDefaltInvStatus(DynamicObject invScheme) {

        return getDefaltInvStatus(invScheme, "invstatusentry", "invstatusisdefault", "invstatus");
    }

    /**
     * 根据调度方案获取默认出库库存状态，逻辑为：获取是否默认=是的分录的库存状态，如果没有，取第一行库存状态
     *
     * @param invScheme 调度方案
     * @return 默认库存状态
     */

    private static final DynamicObject getDefaltOutInvStatus(DynamicObject invScheme) {
        return getDefaltInvStatus(invScheme, "outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
    }

    private static final DynamicObject getDefaltInvStatus(DynamicObject invScheme, String invStatusEntry,
                                                          String invStatusIsDefault, String invStatus) {

        // The value on the default row wins. If no row is default, or the default row's value is
        // null, the first row's value is used. A missing or empty collection gives null. For
        // example, rows [A, B] with B default give B; with neither default they give A.
        DynamicObjectCollection invStatusEntrys = invScheme.getDynamicObjectCollection(invStatusEntry);
        DynamicObject defaltInvStatus = null;

        if (invStatusEntrys == null || invStatusEntrys.size() <= 0) {
            return defaltInvStatus;
        }

        for (DynamicObject invtypeEntry : invStatusEntrys) {
            if (invtypeEntry.getBoolean(invStatusIsDefault)) {
                defaltInvStatus = invtypeEntry.getDynamicObject(invStatus);
                break;
            }
        }
        if (defaltInvStatus == null) {
            defaltInvStatus = invStatusEntrys.get(0);
            defaltInvStatus = defaltInvStatus.getDynamicObject(invStatus);
        }
        return defaltInvStatus;
    }

    /**
     * 根据调度方案获取默认库存类型，逻辑为：获取是否默认=是的分录的库存类型，如果没有，取第一行库存类型
     *
     * @param invScheme 调度方案
     * @return 默认库存类型
     */
    private static final DynamicObject getDefaltInvtype(DynamicObject invScheme) {
        return getDefaultInvType(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }

    private static final DynamicObject getDefaultInvType(DynamicObject invScheme, String invTypeEntry,
                                                         String invTypeIsDefault, String invType) {

        // Uses the same selection rule as the inventory status lookup, applied to inventory type
        // rows.
        DynamicObjectCollection invtypeEntrys =
                invScheme.getDynamicObjectCollection(invTypeEntry);
        DynamicObject defaltInvtype = null;

        if (invtypeEntrys == null || invtypeEntrys.size() <= 0) {
            return defaltInvtype;
        }

        for (DynamicObject invtypeEntry : invtypeEntrys) {
            if (invtypeEntry.getBoolean(invTypeIsDefault)) {
                defaltInvtype = invtypeEntry.getDynamicObject(invType);
                break;
            }
        }
        if (defaltInvtype == null) {
            defaltInvtype = invtypeEntrys.get(0);
            defaltInvtype = defaltInvtype.getDynamicObject(invType);
        }
        return defaltInvtype;
    }

    /**
     * 根据调度方案获取默认出库库存类型，逻辑为：获取是否默认=是的分录的库存类型，如果没有，取第一行库存类型
     *
     * @param invScheme 调度方案
     * @return 默认库存类型
     */
    private static final DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
        return getDefaultInvType(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");

    }

    /**
     * 根据收款折扣分录中参与分摊的单位收款折扣，按基本数量计算明细的收款折扣
     *
     * @param returnOrder 销售退单实体
     * @param isAlgoCal 是否调算法
     */
    private static void calRecDiscountByRecDiscountEntry(DynamicObject returnOrder, boolean isAlgoCal) {
        // Does nothing when there are no discount rows. Amount precision comes from the settle
        // currency and defaults to 2.
        if (!CollectionUtils.isEmpty(returnOrder.getDynamicObjectCollection("recdiscountentry"))) {
            B2BReturnAlgorithmForBotp algo = isAlgoCal ? new B2BReturnAlgorithmForBotp(returnOrder) : null;
            int amountPrecision = 2;
            DynamicObject currency = returnOrder.getDynamicObject("settlecurrencyid");
            if (currency != null) {
                amountPrecision = currency.getInt("amtprecision");
            }

            //遍历明细
            for (DynamicObject itemEntry : returnOrder.getDynamicObjectCollection("itementry")) {
                //基本数量
                BigDecimal baseQty = itemEntry.getBigDecimal("baseqty");
                //跳过基本数量为0
                if (baseQty != null
                        && BigDecimal.ZERO.compareTo(baseQty) != 0) {
                    //上层单据分录id
                    long srcItemEntryId = itemEntry.getLong("srcitementryid");
                    //折扣总额
                    BigDecimal recDiscount = BigDecimal.ZERO;
                    // Rows with a null or zero base quantity, or without a positive source id,
                    // keep their existing recdiscount.
                    if (srcItemEntryId > 0) {
                        //继续遍历收款折扣分录，找出该行明细对应的分录
                        for (DynamicObject recDiscountEntry : returnOrder.getDynamicObjectCollection("recdiscountentry")) {
                            //明细分录id
                            long itemEntryId = recDiscountEntry.getLong("itementryid");
                            //单位收款折扣
                            BigDecimal unitRecDiscount = recDiscountEntry.getBigDecimal("unitrecdiscount");
                            //分摊参与
                            boolean isShareOffset1 = recDiscountEntry.getBoolean("isshareoffset1");

                            //找出本行来源且参与分摊的收款折扣分录
                            if (itemEntryId == srcItemEntryId && isShareOffset1) {
                                // Only discount rows for this row's source that are flagged
                                // isshareoffset1 count. For example, base quantity 4 with unit
                                // discounts 1.255 and 0.5 gives 5.020 + 2.0 = 7.020, stored as
                                // 7.02.
                                recDiscount = recDiscount.add(baseQty.multiply(unitRecDiscount));
                            }
                        }
                        //精度处理
                        itemEntry.set("recdiscount", recDiscount.setScale(amountPrecision, RoundingMode.HALF_UP));
                        if (isAlgoCal && algo != null) {
                            int seq = itemEntry.getInt("seq");
                            // The algorithm index is seq − 1, so seq must match the row position.
                            // autoLoadReturnOrderData ensures this by renumbering the rows.
                            int index = seq - 1;
                            algo.calByEntryChange("recdiscount", index);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据收款折扣分录中参与分摊的单位收款折扣，按基本数量计算明细的收款折扣
     *
     * @param returnOrder 销售退单实体
     */
    public static final void calRecDiscountByRecDiscountEntry(DynamicObject returnOrder) {
        // The public form always runs the per-row algorithm recalculation after setting each
        // recdiscount.
        calRecDiscountByRecDiscountEntry(returnOrder, true);
    }

    /**
     * 不做任何处理
     *
     * @param returnOrderArray 销售退单实体数组
     */
    @Deprecated
    public static final void calRecDiscount(DynamicObject[] returnOrderArray) {
    }

}
