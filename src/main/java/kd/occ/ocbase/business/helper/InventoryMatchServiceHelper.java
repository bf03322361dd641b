/*
 * Checks whether stock at each supply point can cover grouped order lines, using either the allot
 * query service or the entity inventory service through BizServiceHelper. Each public method sends
 * one JSON request per group and supply point, wraps the deduplicated answers in a DataSet,
 * left-joins them onto a DataSet built from the input groups, and orders the rows by group number
 * and sortseq. The rows are then walked in that order to rebuild one InventoryMatchResultVO per
 * group. A map of remaining stock per supply-point key is shared across all groups of one call, so
 * earlier groups consume stock before later ones.
 */
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pojo.ocic.InventoryDetailInfoVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 用于提供查询库存服务和实体库存查询服务支持的帮助类
 *
 */
public class InventoryMatchServiceHelper {

    /**
     * 私有构造：不允许实例化
     */
    private InventoryMatchServiceHelper(){}

    /**
     * 调用查询库存服务，获取库存满足分组
     *
     * @param matchResultVOList InventoryMatchResultVO对象集合
     * @return List<InventoryMatchResultVO>
     */
    public static List<InventoryMatchResultVO> getMatchResultByQueryAllot(List<InventoryMatchResultVO> matchResultVOList) {
        // Input that CommonUtils.isNull rejects gets a fresh empty list, and no service is called.
        if(CommonUtils.isNull(matchResultVOList)){
            return new ArrayList<>(0);
        }
        // queryAllotResult always returns a built DataSet, possibly with no rows, so the join
        // branch runs and every group row is kept, with a null avbbaseqty where the service
        // returned nothing.
        DataSet queryAllotResultDataSet = queryAllotResult(matchResultVOList);

        return createMatchResultVOList(matchResultVOList, queryAllotResultDataSet, false);
    }

    /**
     * 调用实体库存查询服务（基础库存），获取库存满足分组
     *
     * @param matchResultVOList InventoryMatchResultVO对象集合
     * @return List<InventoryMatchResultVO>
     */
    public static List<InventoryMatchResultVO> getMatchResultByEntityInventory(List<InventoryMatchResultVO> matchResultVOList) {
        if(CommonUtils.isNull(matchResultVOList)){
            return new ArrayList<>(0);
        }
        // Same flow as the allot path, but the join matches on material and inventory type instead
        // of item, and statuses go to entityInvStatus.
        DataSet queryEntityInvResultDataSet = queryEntityInventory(matchResultVOList);

        return createMatchResultVOList(matchResultVOList, queryEntityInvResultDataSet, true);
    }

    /**
     * 创建“匹配结果”对象（用于按库存查询结果调整库存分组）
     *
     * @param matchResultVOList - 库存分组结果
     * @param queryInventoryDataSet – 调用库存查询服务返回的查询结果，如果为null表示库存查询服务查询结果为空
     * @param isEntityInventory – 是否是实体库存
     * @return List<InventoryMatchResultVO> – 更新了库存分组后的新结果
     */
    private static List<InventoryMatchResultVO> createMatchResultVOList(List<InventoryMatchResultVO> matchResultVOList, DataSet queryInventoryDataSet, boolean isEntityInventory) {
        // Results come from a HashMap keyed by group number, so the input order is not guaranteed;
        // a group whose detail list is empty produces no rows and therefore no entry here.
        List<InventoryMatchResultVO> matchInvResultVOList = new ArrayList<>(matchResultVOList.size());
        DataSet invMatchResultDataSet = getInventoryMatchResultVODataSet(matchResultVOList, queryInventoryDataSet, isEntityInventory);
        matchInvResultVOList.addAll(getInventoryMatchResultVO(invMatchResultDataSet, isEntityInventory).values());

        return matchInvResultVOList;
    }

    /**
     * 将“匹配库存分组结果”集合组装成DataSet（同时关联库存查询结果，得到“有效库存（基础单位）”）
     *
     * @param matchResultVOList - 库存分组结果
     * @param queryInventoryDataSet – 调用库存查询服务返回的查询结果，如果为null表示库存查询服务查询结果为空
     * @param isEntityInventory – 是否是实体库存
     * @return DataSet - 库存分组“有效库存（基础单位）”
     */
    private static DataSet getInventoryMatchResultVODataSet(List<InventoryMatchResultVO> matchResultVOList, DataSet queryInventoryDataSet, boolean isEntityInventory) {
        // 构建"匹配结果"的DataSet
        List<Field> fieldList = getInventoryMatchResultDataSetFieldList();
        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[fieldList.size()]));
        DataSetBuilder dataSetBuilder = Algo.create("matchResultData").createDataSetBuilder(rowMeta);

        // Group numbers start at 1 and are shared by every detail row of one input VO; they are
        // the only link used later to regroup rows into VOs.
        int seq = 1;//组号
        for(InventoryMatchResultVO invMatchResultVO : matchResultVOList) {
            for(InventoryDetailInfoVO invDetailInfo : invMatchResultVO.getInvDetailInfoList()) {
                // One row per supply point of the group. Values must stay in the same order as the
                // 21 fields of getInventoryMatchResultDataSetFieldList, and the two statuses are
                // stored as strings so setMatchResultVO can turn them back into enums.
                dataSetBuilder
                        .append(new Object[]{seq
                                , invMatchResultVO.getSaleOrgId()
                                , invMatchResultVO.getChannelId()
                                , invMatchResultVO.getAdminDivisionId()
                                , invMatchResultVO.getItemId()
                                , invMatchResultVO.getMaterialId()
                                , invMatchResultVO.getAuxPtyId()
                                , invMatchResultVO.getBaseUnitId()
                                , invMatchResultVO.getBaseUnitQty()
                                , invMatchResultVO.getUnitId()
                                , invMatchResultVO.getUnitQty()
                                , invDetailInfo.getDistributionModeId()
                                , invDetailInfo.getStockOrgId()
                                , invDetailInfo.getWarehouseId()
                                , invDetailInfo.getSortSeq()
                                , invMatchResultVO.getCustomerKey()
                                , invMatchResultVO.getQueryAllotStatus().getValue()
                                , invMatchResultVO.getEntityInvStatus().getValue()
                                , invMatchResultVO.getInvtypeId()
                                , invDetailInfo.getItemSumBaseQty()
                                , invMatchResultVO.isSelectInv()
                        });
            }
            // Incremented after the inner loop even when a VO has no details, so group numbers may
            // skip.
            seq ++;
        }
        DataSet invMatchResultDataSet = dataSetBuilder.build();

        // 左连接query，获取有效库存
        if(queryInventoryDataSet != null) {
            // Left join keeps every group row. For allot results the bill's itemid is matched
            // against the materialid column, which holds the service's itemId; for entity results
            // materialid is matched and the bill's inventory type is matched to invtypeid. In the
            // allot case the last condition repeats baseunitid and adds no restriction. Only
            // avbbaseqty is added from the service side.
            DataSet invTypeResultDataSet = invMatchResultDataSet.leftJoin(queryInventoryDataSet)
                    .on("stockorgid", "stockorgid")
                    .on("warehouseid", "warehouseid")
                    .on(isEntityInventory ? "materialid": "itemid", "materialid")
                    .on("auxptyid", "auxptyid")
                    .on("baseunitid", "baseunitid")
                    .on(isEntityInventory ? "invtypeid_bill":"baseunitid", isEntityInventory ? "invtypeid": "baseunitid")
                    .select(invMatchResultDataSet.getRowMeta().getFieldNames(),
                            new String[]{"avbbaseqty"})
                    .finish();

            // The greedy allocation in getInventoryMatchResultVO depends on this order: lower
            // groups, and lower sortseq within a group, draw stock first.
            return invTypeResultDataSet.orderBy(new String[]{"groupseq", "sortseq"});
        }
        return invMatchResultDataSet;
    }

    /**
     * 根据"库存符合分组"DataSet，封装并获取"库存符合分组结果集"。
     *
     * @param matchAvailableInvDataSet - "匹配结果"DataSet
     * @param isEntityInventory – 是否是实体库存
     * @return Map<Integer, InventoryMatchResultVO> - "库存符合分组结果集"。
     */
    private static Map<Integer, InventoryMatchResultVO> getInventoryMatchResultVO(DataSet matchAvailableInvDataSet, boolean isEntityInventory) {
        // Walks the ordered rows once, building each group's VO from its first row and appending
        // one detail per row, while tracking the stock left at each supply point.
        Map<Integer, InventoryMatchResultVO> matchResultVOMap = new HashMap<>(20);
        
        // 按供应点汇总可用库存，计算可用库存是否充足
        try {
            Row matchAvailableRow = null;
            BigDecimal avbBaseQty = BigDecimal.ZERO;
            // Remaining base quantity per key of item, aux property, base unit, stock org and
            // warehouse. It is shared across groups, so a second group at the same warehouse sees
            // only what the first group left.
            Map<String, BigDecimal> sumAvbBaseQtyMap = new HashMap<>(20);
            while (matchAvailableInvDataSet.hasNext()) {
                matchAvailableRow = matchAvailableInvDataSet.next();

                // 当前库存分组
                int groupSeq = matchAvailableRow.getInteger("groupseq");
                // 当前订单行的基础单位业务量
                BigDecimal billBaseQty = matchAvailableRow.getBigDecimal("baseunitqty");
                // 供应点汇总Key
                String key = StringUtils.join("_", new Object[]{matchAvailableRow.getLong("itemid"),
                    matchAvailableRow.getLong("auxptyid"),
                    matchAvailableRow.getLong("baseunitid"),
                    matchAvailableRow.getLong("stockorgid"),
                    matchAvailableRow.getLong("warehouseid")});
                // The first time a supply point is seen, its stock is the service quantity minus
                // the quantity already occupied by the row (itemstocksumbaseqty). For example, 10
                // available minus 4 occupied gives 6.
                if(!sumAvbBaseQtyMap.containsKey(key)) {
                    // 当前供应点，当前业务量可用库存（该组新的供应点）
                    avbBaseQty = BigDecimalUtil.toBigDecimal(matchAvailableRow.getBigDecimal("avbbaseqty"));
                    // 减去占用业务量（该条供应点已经有组被占用过了）
                    avbBaseQty = avbBaseQty.subtract(BigDecimalUtil.toBigDecimal(matchAvailableRow.getBigDecimal("itemstocksumbaseqty")));
                    // Negative results are floored at zero, so stock that is over-occupied counts
                    // as empty, not as a debt.
                    if (avbBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
                        avbBaseQty = BigDecimal.ZERO;
                    }
                    sumAvbBaseQtyMap.put(key, avbBaseQty);
                }

                // Read back from the map so that later rows see what earlier rows consumed.
                avbBaseQty = sumAvbBaseQtyMap.get(key);

                InventoryMatchResultVO matchResultVO;
                // 没有该分组则新建，已有该分组则将库存详情添加到已有的对象中
                if(!matchResultVOMap.containsKey(groupSeq)) {
                    matchResultVO = new InventoryMatchResultVO();
                    setMatchResultVO(matchResultVO, matchAvailableRow);
                    matchResultVOMap.put(groupSeq, matchResultVO);
                } else {
                    matchResultVO = matchResultVOMap.get(groupSeq);
                    // For a later supply point in the same group, only the part not yet covered is
                    // requested. For example, an order of 10 with 6 already covered leaves 4, and
                    // the result never drops below zero.
                    billBaseQty = billBaseQty.subtract(matchResultVO.getSumAvbBaseQty()).max(BigDecimal.ZERO);
                }

                // Example: a group needs 10 at A (6 left) then B (20 left). At A, 10 > 6, so A
                // gives 6 and A's stock becomes 0. At B, the remainder of 4 fits, B gives 4 and
                // B's stock becomes 16, and the group ends as enough.
                boolean isEnough = setMatchInvDetailInfoList(matchResultVO, matchAvailableRow, billBaseQty, avbBaseQty);

                if(isEnough) {
                    // On success only the requested quantity is deducted; on shortage the supply
                    // point gave everything it had, so its stock becomes zero.
                    sumAvbBaseQtyMap.put(key, avbBaseQty.subtract(billBaseQty));
                } else {
                    sumAvbBaseQtyMap.put(key, BigDecimal.ZERO);
                }

                // Overwritten on every row, so the status left on the VO is the one from the
                // group's last row in sortseq order.
                InventoryMatchStatusEnum statusEnum = isEnough ? InventoryMatchStatusEnum.ENOUGH : InventoryMatchStatusEnum.NO_ENOUGH;
                if(isEntityInventory) {
                    // A group already marked as having no distribution rule keeps that status
                    // whatever the stock is.
                    if(InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE != matchResultVO.getEntityInvStatus()) {
                        matchResultVO.setEntityInvStatus(statusEnum);
                    }
                } else {
                    if(InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE != matchResultVO.getQueryAllotStatus()) {
                        matchResultVO.setQueryAllotStatus(statusEnum);
                    }
                }
            }
        } finally {
            // Closed in finally so the DataSet is released even if reading a row or converting
            // units throws.
            matchAvailableInvDataSet.close();
        }

        return matchResultVOMap;
    }

    /**
     * 封装InventoryDetailInfoVO对象，并设置到InventoryMatchResultVO对象中
     *
     * @param matchResultVO - “匹配结果”对象
     * @param matchAvailableRow - 分组库存DataSet行数据
     * @param billBaseQty 订单行基本单位业务量
     * @param avbBaseQty 当前供应点可用库存基本数量
     * @return - <p>true 可用库存足够</p>
     *           <p>false 可用库存不足</p>
     */
    private static boolean setMatchInvDetailInfoList(InventoryMatchResultVO matchResultVO, Row matchAvailableRow, BigDecimal billBaseQty, BigDecimal avbBaseQty) {
        // Appends a new detail for this row to the group's list and adds its available base
        // quantity to the group's running sum, which the caller uses to compute the next
        // remainder.
        List<InventoryDetailInfoVO> invDetailInfoList = matchResultVO.getInvDetailInfoList();

        InventoryDetailInfoVO invyDetailInfoVO = new InventoryDetailInfoVO();
        invyDetailInfoVO.setDistributionModeId(matchAvailableRow.getLong("distributionmodeid"));
        invyDetailInfoVO.setStockOrgId(matchAvailableRow.getLong("stockorgid"));
        invyDetailInfoVO.setWarehouseId(matchAvailableRow.getLong("warehouseid"));
        invyDetailInfoVO.setSortSeq(matchAvailableRow.getInteger("sortseq"));
        // The occupied quantity is carried through unchanged so the rebuilt detail keeps the value
        // it was sent with.
        invyDetailInfoVO.setItemSumBaseQty(matchAvailableRow.getBigDecimal("itemstocksumbaseqty"));

        // 可用库存充足
        boolean isEnough = false;
        // 当前供应点（仓库）的“当前行有效库存”，大于等于“当前行业务量”
        if (billBaseQty.compareTo(avbBaseQty) <= 0){
            // Enough case: the detail takes exactly the requested base quantity. Its quantity in
            // the order unit is zero when nothing was requested. It is the row's own unitqty when
            // the full order base quantity was requested, which avoids a conversion. Otherwise it
            // is converted from base unit to unit for the material by UnitConvertHelper.
            isEnough = true;
            invyDetailInfoVO.setAvailableBaseQty(billBaseQty);
            // 当前业务量需要使用的可用库存数量
            invyDetailInfoVO.setAvailableQty(billBaseQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : billBaseQty.compareTo(matchAvailableRow.getBigDecimal("baseunitqty")) == 0 ? matchAvailableRow.getBigDecimal("unitqty")
                : UnitConvertHelper.calculateDestQty(billBaseQty, matchAvailableRow.getLong("materialid"),
                    matchAvailableRow.getLong("baseunitid"), matchAvailableRow.getLong("unitid")));
        } else {
            // Shortage case: the detail takes all remaining stock, converted into the order unit.
            invyDetailInfoVO.setAvailableBaseQty(avbBaseQty);
            BigDecimal availableQty = UnitConvertHelper.calculateDestQty(avbBaseQty,
                matchAvailableRow.getLong("materialid"),
                matchAvailableRow.getLong("baseunitid"),
                matchAvailableRow.getLong("unitid"));
            invyDetailInfoVO.setAvailableQty(availableQty);
        }

        //查询可用库存，如果是选品，将当前分组，设置为可用库存
        if(matchAvailableRow.getBoolean("selectinv")){
            // For a row flagged selectinv, the available base quantity is replaced by the raw
            // service quantity, without the occupied deduction. This also changes what is added to
            // the group's running sum below; the stock map is still updated from the requested
            // quantity.
            invyDetailInfoVO.setAvailableBaseQty(BigDecimalUtil.toBigDecimal(matchAvailableRow.getBigDecimal("avbbaseqty")));
        }

        // 累加当前可用库存基本数量
        matchResultVO.setSumAvbBaseQty(matchResultVO.getSumAvbBaseQty().add(invyDetailInfoVO.getAvailableBaseQty()));
        // Only the list and sum are changed here; the caller decides the status and updates the
        // stock map from the returned flag.
        invDetailInfoList.add(invyDetailInfoVO);

        matchResultVO.setInvDetailInfoList(invDetailInfoList);

        return isEnough;
    }
    /**
     * 设置“匹配结果”VO的通用部分（非库存详情部分）
     *
     * @param matchResultVO - “匹配结果”VO
     * @param matchAvailableRow - “匹配结果” dataSet某行数据
     */
    private static void setMatchResultVO(InventoryMatchResultVO matchResultVO, Row matchAvailableRow) {
        // Called only for a group's first row. Column names read here, including the mixed-case
        // customerKey, queryAllotStatus and entityInvStatus, must match
        // getInventoryMatchResultDataSetFieldList exactly.
        matchResultVO.setSaleOrgId(matchAvailableRow.getLong("saleorgid"));
        matchResultVO.setChannelId(matchAvailableRow.getLong("channelid"));
        matchResultVO.setAdminDivisionId(matchAvailableRow.getLong("admindivisionid"));
        matchResultVO.setItemId(matchAvailableRow.getLong("itemid"));
        matchResultVO.setMaterialId(matchAvailableRow.getLong("materialid"));
        matchResultVO.setAuxPtyId(matchAvailableRow.getLong("auxptyid"));
        matchResultVO.setBaseUnitId(matchAvailableRow.getLong("baseunitid"));
        matchResultVO.setBaseUnitQty(matchAvailableRow.getBigDecimal("baseunitqty"));
        matchResultVO.setInvtypeId(matchAvailableRow.getLong("invtypeid_bill"));
        matchResultVO.setCustomerKey(matchAvailableRow.getString("customerKey"));
        matchResultVO.setQueryAllotStatus(InventoryMatchStatusEnum.getInventoryMatchStatusEnum(matchAvailableRow.getString("queryAllotStatus")));
        matchResultVO.setEntityInvStatus(InventoryMatchStatusEnum.getInventoryMatchStatusEnum(matchAvailableRow.getString("entityInvStatus")));
    }

    /**
     * 调用查询库存服务
     *
     * @param matchResultVOList - 库存满足分组
     * @return DataSet - "查询库存"服务查询的库存结果
     */
    private static DataSet queryAllotResult(List<InventoryMatchResultVO> matchResultVOList) {
        // Builds one request per group and supply point. The same item can be sent several times
        // when groups share a warehouse.
        List<JSONObject> paramList = new ArrayList<>(matchResultVOList.size());
        for(InventoryMatchResultVO matchResultVO : matchResultVOList) {
            for(InventoryDetailInfoVO invDetailInfoVO : matchResultVO.getInvDetailInfoList()) {
                JSONObject jsonObj = new JSONObject();
                // The request key is customaryKey, filled from the VO's customer key; requestTime
                // carries the bill date and time.
                jsonObj.put("customaryKey", matchResultVO.getCustomerKey());
                jsonObj.put("requestTime", matchResultVO.getBillDateTime());
                jsonObj.put("channelId", matchResultVO.getChannelId());
                jsonObj.put("itemId", matchResultVO.getItemId());
                jsonObj.put("baseUnitId", matchResultVO.getBaseUnitId());
                jsonObj.put("auxptyId", matchResultVO.getAuxPtyId());
                jsonObj.put("stockOrgId", invDetailInfoVO.getStockOrgId());
                jsonObj.put("warehouseId", invDetailInfoVO.getWarehouseId());
                paramList.add(jsonObj);
            }
        }

        // distinct() relies on JSONObject equality, so only results identical in every field are
        // removed; this keeps one stock row per supply point, which the left join would otherwise
        // multiply.
        List<JSONObject> resultJsonList = BizServiceHelper.queryAllotResult(paramList);
        // 去除重复数据
        resultJsonList = resultJsonList.stream().distinct().collect(Collectors.toList());

        return getQueryAllotResultDataSet(resultJsonList);
    }

    /**
     * 调用实体库存查询服务
     *
     * @param matchResultVOList - 库存满足分组
     * @return DataSet - "实体库存"查询的库存结果
     */
    private static DataSet queryEntityInventory(List<InventoryMatchResultVO> matchResultVOList) {
        // Same shape as queryAllotResult, but it sends material and inventory type and omits the
        // request time and channel.
        List<JSONObject> paramList = new ArrayList<>(matchResultVOList.size());
        for(InventoryMatchResultVO matchResultVO : matchResultVOList) {
            for(InventoryDetailInfoVO invDetailInfoVO : matchResultVO.getInvDetailInfoList()) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("customaryKey", matchResultVO.getCustomerKey());
                jsonObj.put("itemId", matchResultVO.getItemId());
                jsonObj.put("materialId", matchResultVO.getMaterialId());
                jsonObj.put("baseUnitId", matchResultVO.getBaseUnitId());
                jsonObj.put("auxptyId", matchResultVO.getAuxPtyId());
                jsonObj.put("stockOrgId", invDetailInfoVO.getStockOrgId());
                jsonObj.put("warehouseId", invDetailInfoVO.getWarehouseId());
                jsonObj.put("invTypeId", matchResultVO.getInvtypeId());
                paramList.add(jsonObj);
            }
        }

        // Duplicates are removed for the same reason as in queryAllotResult, before the DataSet is
        // built.
        List<JSONObject> resultJsonList = BizServiceHelper.queryEntityInventory(paramList);
        // 去除重复数据
        resultJsonList = resultJsonList.stream().distinct().collect(Collectors.toList());
        return getEntityInventoryResultDataSet(resultJsonList);
    }

    /**
     * 包装库存查询结果到DataSet中
     *
     * @param resultJsonList - 库存查询结果
     * @return DataSet - 库存查询结果DataSet
     */
    private static DataSet getQueryAllotResultDataSet(List<JSONObject> resultJsonList) {
        List<Field> fieldList = getQueryInventoryDataSetFieldList();
        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[fieldList.size()]));
        DataSetBuilder dataSetBuilder = Algo.create("queryAllotResult").createDataSetBuilder(rowMeta);
        for(JSONObject resultJson : resultJsonList) {
            // Values follow the 7 fields of getQueryInventoryDataSetFieldList. The service's
            // itemId goes into the materialid column, and invtypeid is fixed to 0 because the
            // allot join does not use it. The quantity is read from the result key avbbBaseQty.
            dataSetBuilder.append(new Object[]{resultJson.getLong("stockOrgId")
                    , resultJson.getLong("warehouseId")
                    , resultJson.getLong("itemId")
                    , resultJson.getLong("auxptyId")
                    , resultJson.getLong("baseUnitId")
                    , resultJson.getBigDecimal("avbbBaseQty")
                    ,0});
        }
        return dataSetBuilder.build();
    }

    /**
     * 包装实体库存查询结果到DataSet中
     *
     * @param resultJsonList - 实体库存查询结果
     * @return DataSet - 实体库存查询结果DataSet
     */
    private static DataSet getEntityInventoryResultDataSet(List<JSONObject> resultJsonList) {
        List<Field> fieldList = getQueryInventoryDataSetFieldList();
        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[fieldList.size()]));
        DataSetBuilder dataSetBuilder = Algo.create("queryEntityInventoryResult").createDataSetBuilder(rowMeta);
        for(JSONObject resultJson : resultJsonList) {
            // Here the materialid and invtypeid columns hold the service's real materialId and
            // invTypeId, which the entity-inventory join matches on.
            dataSetBuilder.append(new Object[]{resultJson.getLong("stockOrgId")
                    , resultJson.getLong("warehouseId")
                    , resultJson.getLong("materialId")
                    , resultJson.getLong("auxptyId")
                    , resultJson.getLong("baseUnitId")
                    , resultJson.getBigDecimal("avbbBaseQty")
                    , resultJson.getLong("invTypeId")});
        }
        return dataSetBuilder.build();
    }

    /**
     * 库存查询结果DataSet的字段信息
     *
     * @return List<Field> - 库存查询结果DataSet的字段信息
     */
    private static List<Field> getQueryInventoryDataSetFieldList() {
        // Shared by both service result DataSets; column order must match their append arrays.
        List<Field> fieldList = new ArrayList<>(7);
        fieldList.add(new Field("stockorgid", DataType.LongType));
        fieldList.add(new Field("warehouseid", DataType.LongType));
        fieldList.add(new Field("materialid", DataType.LongType));
        fieldList.add(new Field("auxptyid", DataType.LongType));
        fieldList.add(new Field("baseunitid", DataType.LongType));
        fieldList.add(new Field("avbbaseqty", DataType.BigDecimalType));
        fieldList.add(new Field("invtypeid", DataType.LongType));
        return fieldList;
    }

    /**
     * “库存匹配供货点结果”DataSet的字段信息
     *
     * @return List<Field> - “库存匹配供货点结果”DataSet的字段信息
     */
    private static List<Field> getInventoryMatchResultDataSetFieldList() {
        // Defines 21 columns whose order must match the append array in
        // getInventoryMatchResultVODataSet and whose names are read back by the row-reading
        // methods.
        List<Field> fieldList = new ArrayList<>(30);
        fieldList.add(new Field("groupseq", DataType.IntegerType));
        fieldList.add(new Field("saleorgid", DataType.LongType));
        fieldList.add(new Field("channelid", DataType.LongType));
        fieldList.add(new Field("admindivisionid", DataType.LongType));
        fieldList.add(new Field("itemid", DataType.LongType));
        fieldList.add(new Field("materialid", DataType.LongType));
        fieldList.add(new Field("auxptyid", DataType.LongType));
        fieldList.add(new Field("baseunitid", DataType.LongType));
        fieldList.add(new Field("baseunitqty", DataType.BigDecimalType));
        fieldList.add(new Field("unitid", DataType.LongType));
        fieldList.add(new Field("unitqty", DataType.BigDecimalType));
        fieldList.add(new Field("distributionmodeid", DataType.LongType));
        fieldList.add(new Field("stockorgid", DataType.LongType));
        fieldList.add(new Field("warehouseid", DataType.LongType));
        fieldList.add(new Field("sortseq", DataType.IntegerType));
        fieldList.add(new Field("customerKey", DataType.StringType));
        fieldList.add(new Field("queryAllotStatus", DataType.StringType));
        fieldList.add(new Field("entityInvStatus", DataType.StringType));
        fieldList.add(new Field("invtypeid_bill", DataType.LongType));
        fieldList.add(new Field("itemstocksumbaseqty", DataType.BigDecimalType));
        fieldList.add(new Field("selectinv", DataType.BooleanType));

        return fieldList;
    }
}
