/*
 * Drives the data fetch rules stored in ocdbd_datafetchrule. The batch methods load every enabled
 * rule with createtype "1" for one data type ("D", "B" or "A") and hand that list to
 * DataFetchRuleHandle to save or delete destination bills. The two re-run methods group records by
 * source entity, load those source bills and pass them to DataFetchRuleHandle.
 * getTargetBillDynObjColl takes one rule and reads its source filter and conversion rule. It
 * left-joins the source rows against destination records already made from that source to drop
 * converted rows, then pushes the rest through ConvertServiceHelper in batches of 10,000 and
 * returns the target objects.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.pagemodel.occba.OccbaChlreconciliation;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FilterConditionUtil;

/**
 * Description: 取数规则助手类 <br>
 */
public class DataFetchRuleHelper {

    /**
     * Only static methods are offered; the private constructor blocks instantiation.
     */
    private DataFetchRuleHelper() {

    }

    /**
     * 按指定单据Id重新执行异常单据的取数规则
     * @param orderIdList 单据Id集合
     * @return String 执行结果
     */
    public static String batchSaveExceptionOrder(List<Long> orderIdList) {
        // An id list that CommonUtils.isNull flags returns an empty result before any rule is
        // loaded.
        if (CommonUtils.isNull(orderIdList)) {
            return "";
        }
        // 1. 获取所有启用的数据表取数规则
        Map<Object, DynamicObject> dataRuleMap = getDataFetchRuleMap("D");
        if (CommonUtils.isNull(dataRuleMap)) {
            return "";
        }

        // 2. 构造异常单据过滤条件
        List<DynamicObject> fetchRuleDynObjList = dataRuleMap.values().stream().collect(Collectors.toList());
        // Each rule's stored filterscheme is overwritten in memory with a single condition "id IN
        // (the given ids)", so the rules run against only those bills instead of their configured
        // filter.
        for (DynamicObject fetchRuleDynObj : fetchRuleDynObjList) {
            SimpleFilterRow filterRow = new SimpleFilterRow();
            filterRow.setFieldName("id");
            filterRow.setCompareType(CompareTypeEnum.IN.getId());
            filterRow.setLogic("0");
            ArrayList<FilterValue> list = new ArrayList();
            // Ids are stored as strings; 101 and 102 become two FilterValue entries, "101" and
            // "102", in one IN row.
            for (Long orderId : orderIdList) {
                FilterValue value = new FilterValue();
                value.setValue(orderId.toString());
                list.add(value);
            }
            filterRow.setValue(list);
            FilterCondition filterCondition = new FilterCondition();
            filterCondition.setForList(false);
            filterCondition.getFilterRow().add(filterRow);
            // The condition is serialized to JSON, the form in which filterscheme is stored and is
            // read back by translateInfoSqlFilter in this class.
            fetchRuleDynObj.set("filterscheme", SerializationUtils.toJsonString(filterCondition));
        }

        // 保存目标单据
        return DataFetchRuleHandle.batchSaveDestBillData(fetchRuleDynObjList);
    }

    /**
     * 保存返利计提对象
     * @return String 执行结果
     */
    public static String batchSaveRebateBaseTabBill() {
        // 1. 获取所有启用的数据表取数规则
        Map<Object, DynamicObject> dataRuleMap = getDataFetchRuleMap("B");
        // With no enabled "B" rules there is nothing to process, and an empty string is returned.
        if (CommonUtils.isNull(dataRuleMap)) {
            return "";
        }

        List<DynamicObject> fetchRuleDynObjList = dataRuleMap.values().stream().collect(Collectors.toList());
        // 保存返利池 或返利计提对象
        return DataFetchRuleHandle.batchSaveDestBillData(fetchRuleDynObjList);
    }

    /**
     * 删除返利计提对象
     * @return String 执行结果
     */
    public static String batchDeleteRebateBaseTabBill() {
        // 1. 获取所有启用的数据表取数规则
        Map<Object, DynamicObject> dataRuleMap = getDataFetchRuleMap("B");
        // Uses the same "B" rule set as batchSaveRebateBaseTabBill, so the save and delete paths
        // act on identical rules.
        if (CommonUtils.isNull(dataRuleMap)) {
            return "";
        }

        List<DynamicObject> fetchRuleDynObjList = dataRuleMap.values().stream().collect(Collectors.toList());
        // 删除返利池或返利计提对象
        return DataFetchRuleHandle.batchDeleteDestBillData(fetchRuleDynObjList);
    }

    /**
     * 保存返利池
     * @return String 执行结果
     */
    public static String batchSaveBudgetDataPoolBill() {
        // 1. 获取所有启用的数据表取数规则
        Map<Object, DynamicObject> dataRuleMap = getDataFetchRuleMap("A");
        if (CommonUtils.isNull(dataRuleMap)) {
            return "";
        }

        List<DynamicObject> fetchRuleDynObjList = dataRuleMap.values().stream().collect(Collectors.toList());
        // 保存返利池 或返利计提对象
        return DataFetchRuleHandle.batchSaveDestBillData(fetchRuleDynObjList);
    }

    /**
     * 删除返利池
     * @return String 执行结果
     */
    public static String batchDeleteBudgetDataPoolBill() {
        // 1. 获取所有启用的数据表取数规则
        Map<Object, DynamicObject> dataRuleMap = getDataFetchRuleMap("A");
        // Mirrors batchSaveBudgetDataPoolBill for the "A" rules, deleting instead of saving.
        if (CommonUtils.isNull(dataRuleMap)) {
            return "";
        }

        List<DynamicObject> fetchRuleDynObjList = dataRuleMap.values().stream().collect(Collectors.toList());
        // 删除返利池或返利计提对象
        return DataFetchRuleHandle.batchDeleteDestBillData(fetchRuleDynObjList);
    }

    /**
     * 根据取数规则返利重新执行标准规则
     * @param billDynObjList 源单集合
     */
    public static void saveExcuteFetchRuleBillByRebate(List<DynamicObject> billDynObjList) {
        if (CommonUtils.isNull(billDynObjList)) {
            return;
        }

        // 根据源单标识分类
        Map<String, List<DynamicObject>> billDynObjMap = billDynObjList.stream().collect(Collectors.groupingBy(obj -> DynamicObjectUtils.getStrPkValue(obj, "srcbillentity")));

        // 源单据标识:源单据动态对象集合
        Map<String, List<DynamicObject>> srcBillDynObjMap = new HashMap(1000);
        // Records are grouped by the primary key of their srcbillentity reference, so each group
        // belongs to one source entity and its source bills load in one call.
        for (Map.Entry<String, List<DynamicObject>> mapEntry : billDynObjMap.entrySet()) {
            // The set removes duplicate ids when several records point to the same source bill.
            Set<Long> srcBillIdSet = mapEntry.getValue().stream().map(obj -> obj.getLong("srcbillid")).collect(Collectors.toSet());
            // A group with an empty entity key is skipped because there is no entity to load from.
            if (!CommonUtils.isNull(mapEntry.getKey())) {
                Map<Object, DynamicObject> srcBillMap = BusinessDataServiceHelper.loadFromCache(srcBillIdSet.toArray(), mapEntry.getKey());
                // An entity whose ids load nothing is left out of srcBillDynObjMap rather than
                // mapped to an empty list.
                if (!CommonUtils.isNull(srcBillMap)) {
                    srcBillDynObjMap.put(mapEntry.getKey(), srcBillMap.values().stream().collect(Collectors.toList()));
                }
            }
        }

        // 通过源单重新执行取数规则
        DataFetchRuleHandle.saveExcuteFetchRuleBillBySrcBill(srcBillDynObjMap, true);
    }

    /**
     * 根据取数规则返利池重新执行标准规则
     * @param billDynObjList 源单集合
     */
    public static void saveExcuteFetchRuleBillByBgPool(List<DynamicObject> billDynObjList) {
        if (CommonUtils.isNull(billDynObjList)) {
            return;
        }

        // 根据源单标识分类
        Map<String, List<DynamicObject>> billDynObjMap = new HashMap<>(billDynObjList.size());
        List<DynamicObject> dynObjList = null;
        for (DynamicObject billDynObj : billDynObjList) {
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            if (!CommonUtils.isNull(entryColl)) {
                // The whole bill is filed under the source entity of its first entry row; bills
                // without entry rows are skipped.
                String srcEntityId = DynamicObjectUtils.getStrPkValue(entryColl.get(0), "srcbillentity");
                // Reuses the list already held for that entity or starts a new one; put stores it
                // in either case.
                if (billDynObjMap.containsKey(srcEntityId)) {
                    dynObjList = billDynObjMap.get(srcEntityId);
                } else {
                    dynObjList = new ArrayList<>(billDynObjList.size());
                }
                dynObjList.add(billDynObj);
                billDynObjMap.put(srcEntityId, dynObjList);
            }
        }

        // 源单据标识:源单据动态对象集合
        Map<String, List<DynamicObject>> srcBillDynObjMap = new HashMap(1000);
        for (Map.Entry<String, List<DynamicObject>> mapEntry : billDynObjMap.entrySet()) {
            // 源单分录主键
            Set<Long> srcBillIdSet = new HashSet<>(1000);
            // Source ids come from every entry row of every bill in the group, not only from the
            // first row used for grouping.
            for (DynamicObject dynObj : mapEntry.getValue()) {
                DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection("entryentity");
                srcBillIdSet.addAll(entryColl.stream().map(obj -> obj.getLong("srcbillid")).collect(Collectors.toSet()));
            }
            // Loads each entity's source bills in one cached call keyed by the collected ids, and
            // omits entities for which nothing loads.
            Map<Object, DynamicObject> srcBillMap = BusinessDataServiceHelper.loadFromCache(srcBillIdSet.toArray(), mapEntry.getKey());
            if (!CommonUtils.isNull(srcBillMap)) {
                srcBillDynObjMap.put(mapEntry.getKey(), srcBillMap.values().stream().collect(Collectors.toList()));
            }
        }

        // 通过源单重新执行取数规则
        DataFetchRuleHandle.saveExcuteFetchRuleBillBySrcBill(srcBillDynObjMap, false);
    }

    /**
     * 返回所有启用的数据表取数规则
     * @param dataTypeStr 数据类型
     * @return Map<Object, DynamicObject> 取数规则Map
     */
    private static Map<Object, DynamicObject> getDataFetchRuleMap(String dataTypeStr) {
        // Rules are selected by data type, enabled status and createtype "1"; the map comes from
        // loadFromCache keyed by each rule's primary key.
        QFilter filter = new QFilter("datatype", "=", dataTypeStr);
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        filter.and(new QFilter("createtype", "=", "1"));
        return BusinessDataServiceHelper.loadFromCache("ocdbd_datafetchrule", filter.toArray());
    }

    /**
     * Description: 根据取数规则获取源单过滤条件
     * @param dataFetchRuleId 取数规则Id
     * @return QFilter 源单过滤条件
     */
    public static QFilter getSrcBillFilter(long dataFetchRuleId) {
        // Returns null when no rule with that id is found; otherwise the stored filterscheme is
        // translated against the number of the rule's source entity.
        DynamicObject fetchRuleDynObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dataFetchRuleId), "ocdbd_datafetchrule");
        if (fetchRuleDynObj == null) {
            return null;
        }
        String srcBillEntity = DynamicObjectUtils.getString(fetchRuleDynObj.getDynamicObject("billentity"), "number");
        return FilterConditionUtil.translateInfoSqlFilter(srcBillEntity, fetchRuleDynObj.getString("filterscheme"));
    }

    /**
     * Description: 根据取数规则获取转换过后源单据
     * @param dataFetchRuleId 取数规则Id
     */
    public static List<DynamicObject> getTargetBillDynObjColl(long dataFetchRuleId) {
        // 1.根据取数规则Id,获取转换规则Id，源单类型，目标单类型
        DynamicObject fetchRuleDynObj = getFetchRuleDynObj(dataFetchRuleId);
        // A missing or disabled rule, an id of 0 or a rule without a conversion rule yields an
        // empty list rather than null.
        if (fetchRuleDynObj == null || fetchRuleDynObj.getDynamicObject("convertruleid") == null) {
            return new ArrayList<>(0);
        }
        String ruleId = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj, "convertruleid");
        ConvertRuleElement convertRule = ConvertRuleCache.loadRule(ruleId);
        // A conversion rule that cannot be loaded or is disabled also yields an empty list.
        if (convertRule == null || !convertRule.isEnabled()) {
            return new ArrayList<>(0);
        }
        String srcBillEntity = DynamicObjectUtils.getString(fetchRuleDynObj.getDynamicObject("billentity"), "number");
        String destBillEntity = DynamicObjectUtils.getString(fetchRuleDynObj.getDynamicObject("destbillentity"), "number");

        // 2.获取目标单据
        DataSet destBillDataSet = getDestBillDataSetByDestEntity(srcBillEntity, destBillEntity);
        // 3.获取源单据
        String srcEntryKey = convertRule.getLinkEntityPolicy().getSourceEntryKey();
        // The source entry key from the conversion rule's link policy sets the entry column
        // selected. When that key is a real entry of the source entity, it also makes matching go
        // by entry id.
        DataSet srcBillDataSet = getSrcBillDataSet(fetchRuleDynObj, destBillDataSet, srcEntryKey, destBillEntity);

        // 4.获取转换且过滤过后的动态对象集合
        return getConvertResultBill(srcBillDataSet, srcEntryKey, ruleId, srcBillEntity, destBillEntity);
    }

    /**
     * Description: 通过数据集合获取单据转换结果
     * @param srcBillDataSet 源单据数据集合
     * @param srcEntryKey 源单据分录标识
     * @param ruleId 转换规则Id
     * @param srcBillEntity 源单据标识
     * @param destBillEntity 目标单据标识
     */
    private static List<DynamicObject> getConvertResultBill(DataSet srcBillDataSet, String srcEntryKey, String ruleId, String srcBillEntity, String destBillEntity) {
        // Holds the target objects from every batch; if any batch throws, none of them is
        // returned.
        List<DynamicObject> dynObjList = new ArrayList<>(10000);
        try {
            List<ListSelectedRow> needPushRowList = new ArrayList<>(10000);
            // 遍历源单据
            while (srcBillDataSet.hasNext()) {
                Row billRow = srcBillDataSet.next();
                // The masterid field exists only when a join with destination records took place.
                // A value of "1" marks a source row that already has a destination record, so that
                // row is not pushed again.
                if (srcBillDataSet.getRowMeta().getField("masterid") != null && "1".equals(billRow.getString("masterid"))) {
                    continue;
                }
                long entryId = billRow.getLong("entryid");
                // Each row becomes one selected row, identified by its bill id plus its entry id
                // under srcEntryKey.
                ListSelectedRow srcBill = new ListSelectedRow(billRow.getLong("id"));
                srcBill.setEntryEntityKey(srcEntryKey);
                srcBill.setEntryPrimaryKeyValue(entryId);
                needPushRowList.add(srcBill);
                // A row is added before the check, so the size reaches a multiple of 10,000 only
                // at a full batch. For example, 25,000 rows push at 10,000 and 20,000, then the
                // last 5,000 after the loop.
                if (needPushRowList.size() % 10000 == 0) {
                    dynObjList.addAll(getConvertResultBill(needPushRowList, ruleId, srcBillEntity, destBillEntity));
                    needPushRowList.clear();
                }
            }

            // Pushes the final partial batch.
            if (!CommonUtils.isNull(needPushRowList)) {
                dynObjList.addAll(getConvertResultBill(needPushRowList, ruleId, srcBillEntity, destBillEntity));
            }
        } finally {
            // The data set is closed even when a push throws.
            srcBillDataSet.close();
        }
        return dynObjList;
    }

    private static DynamicObject getFetchRuleDynObj(long dataFetchRuleId) {
        // An id of 0 returns null without querying.
        if (dataFetchRuleId == 0) {
            return null;
        }
        // Only the four properties read by getTargetBillDynObjColl and getSrcBillDataSet are
        // loaded, and only an enabled rule matches.
        final String selectProperty = String.join(",", "filterscheme", "convertruleid", "billentity", "destbillentity");
        QFilter filter = new QFilter("id", "=", dataFetchRuleId);
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        return BusinessDataServiceHelper.loadSingleFromCache("ocdbd_datafetchrule", selectProperty, filter.toArray());
    }

    /**
     * Description: 获取源单数据集合，主要是对目标单据的分录进行处理
     * @param fetchRuleDynObj 取数规则信息
     * @param destBillDataSet 目标单据
     * @param srcEntryKey 源单据分录标识
     * @param destBillEntity 目标单据标识
     */
    private static DataSet getSrcBillDataSet(DynamicObject fetchRuleDynObj, DataSet destBillDataSet, String srcEntryKey, String destBillEntity) {
        String srcBillEntity = DynamicObjectUtils.getString(fetchRuleDynObj.getDynamicObject("billentity"), "number");

        // 构造源单据的过滤条件
        QFilter qFilter = FilterConditionUtil.translateInfoSqlFilter(srcBillEntity, fetchRuleDynObj.getString("filterscheme"));
        // 判断是否包含分录
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(srcBillEntity);
        // Scans the source entity's top-level properties for an entry property named srcEntryKey;
        // isEntry ends up true only when one exists.
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        boolean isEntry = false;
        for (IDataEntityProperty pro : properties) {
            if (pro instanceof EntryProp) {
                isEntry = srcEntryKey.equals(pro.getName());
                if (isEntry) {
                    break;
                }
            }
        }

        // If the rule's filter translates to null, the source query runs without filters.
        QFilter[] filters = qFilter != null ? qFilter.toArray() : null;
        // Builds a select list such as "id,entryentity.id entryid" for srcEntryKey "entryentity",
        // giving each row its bill id and its entry id.
        final String selectFields = String.join(",", "id", String.join(" ", String.join(".", srcEntryKey, "id"), "entryid"));
        DataSet srcBillDataSet = QueryServiceHelper.queryDataSet(DataFetchRuleHelper.class.getName(), srcBillEntity, selectFields, filters, null);

        // 过滤已转换分录
        return getSrcBillDataSetByDestBillEntity(srcBillDataSet, destBillDataSet, destBillEntity, isEntry);
    }

    /**
     * Description: 通过目标单据来获取过滤过后的源单据
     * @param srcBillDataSet 源单数据集合
     * @param destBillDataSet 目标单据数据集合
     * @param destBillEntity 目标单据标识
     * @param isEntry 是否按分录关联
     */
    private static DataSet getSrcBillDataSetByDestBillEntity(DataSet srcBillDataSet, DataSet destBillDataSet, String destBillEntity, boolean isEntry) {
        // Without destination data nothing can be excluded, so every source row is returned.
        if (destBillDataSet == null) {
            return srcBillDataSet;
        }

        switch (destBillEntity) {
            case "occpibc_rebatebasetab":
                // Matches source entry ids to srcbillentryid when linking by entry, and bill ids
                // to srcbillid otherwise. The joined side adds the constant column masterid with
                // value 1.
                return srcBillDataSet.leftJoin(destBillDataSet).on(isEntry ? "entryid" :
                    "id", isEntry ? "srcbillentryid" : "srcbillid")
                    .select(srcBillDataSet.getRowMeta().getFieldNames(), new String[] {String.join(" ", "1", "masterid")})
                    .finish();
            case "occba_chlreconciliation":
                // Works like the rebate case, but the entry link column comes from
                // OccbaChlreconciliation.EF_srcbillentryid_query.
                return srcBillDataSet.leftJoin(destBillDataSet).on(isEntry ? "entryid" :
                    "id", isEntry ? OccbaChlreconciliation.EF_srcbillentryid_query : "srcbillid")
                    .select(srcBillDataSet.getRowMeta().getFieldNames(), new String[] {String.join(" ", "1", "masterid")})
                    .finish();
        }

        // Any other destination entity is returned unjoined, so no masterid column exists and no
        // row is skipped.
        return srcBillDataSet;
    }

    /**
     * Description: 创建PushArgs对象
     * @param ruleId 转换规则
     * @param srcBillEntity 源单标识
     * @param destBillEntity 目标单据标识
     */
    private static PushArgs createPushArgs(String ruleId, String srcBillEntity, String destBillEntity) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcBillEntity);
        pushArgs.setTargetEntityNumber(destBillEntity);
        pushArgs.setHasRight(true);
        // The conversion report is requested because getConvertResultBill reads the per-bill
        // reports to build its error message.
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(ruleId);
        return pushArgs;
    }

    /**
     * Description: 获取过滤过后的源单据
     * @param needPushRowList 需要下推的源单据
     * @param ruleId 转换规则
     * @param srcBillEntity 源单标识
     * @param destBillEntity 目标单据标识
     */
    private static List<DynamicObject> getConvertResultBill(List<ListSelectedRow> needPushRowList, String ruleId, String srcBillEntity, String destBillEntity) {
        PushArgs pushArgs = createPushArgs(ruleId, srcBillEntity, destBillEntity);
        pushArgs.setSelectedRows(needPushRowList);

        // Pushes one batch of selected rows through the conversion rule ruleId.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // On failure, the overall message is followed by the fail message of every unsuccessful
        // source bill report. The whole run then stops with a KDBizException.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                }
            }
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("自动生成返利数据底表出现异常:{0}", "DataFetchRuleHelper_0", "occ-ocbase-business", new Object[] {}), errMessage));
        }

        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(destBillEntity);
        // Target objects are loaded against the destination entity's metadata, with references
        // resolved through BusinessDataReader.loadRefence.
        return pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
    }

    /**
     * Description: 通过目标单据类型获取目标单据数据集合
     */
    private static DataSet getDestBillDataSetByDestEntity(String srcBillEntity, String destBillEntity) {
        // Returns the destination records generated from this source entity, with their source
        // bill and entry ids, for the join that excludes converted rows.
        if ("occpibc_rebatebasetab".equals(destBillEntity)) {
            // 获取返利计提对象的源单据集合, 用于判断源单是否已经生成返利计提对象
            QFilter rebateBasetTabFilter = new QFilter("srcbillentity", "=", srcBillEntity);
            return QueryServiceHelper.queryDataSet(DataFetchRuleHelper.class.getName(), "occpibc_rebatebasetab", String.join(",", "srcbillid", "srcbillentryid"), rebateBasetTabFilter.toArray(), null);
        } else if ("occba_chlreconciliation".equals(destBillEntity)) {
            // 获取对账单据的源单据集合, 用于判断源单是否已经生成对账单
            QFilter filter = new QFilter("srcbillentity", "=", srcBillEntity);
            return QueryServiceHelper.queryDataSet(DataFetchRuleHelper.class.getName(), "occba_chlreconciliation", String.join(",", "srcbillid", OccbaChlreconciliation.EF_srcbillentryid_query), filter.toArray(),
                null);
        }
        // Any other destination entity returns null, which makes getSrcBillDataSetByDestBillEntity
        // skip the join.
        return null;
    }
}
