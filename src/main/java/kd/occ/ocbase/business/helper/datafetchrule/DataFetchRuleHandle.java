/*
 * Builds and removes target documents from source documents according to configured data-fetch
 * rules (ocdbd_datafetchrule). For saving, an AlgoX job reads each rule's source entity with
 * columns derived from its mapping entries, aligns every rule's block to one shared column set,
 * unions them and passes rows through ColumnMapFunc. The result is left-joined with
 * already-created targets so rows either update a loaded target or fill a new one, saved in
 * batches inside new transactions. Failed sources are written to ocdbd_billoperatelog as
 * "exception", and each rule's latest compare-field date is kept in ocdbd_excutefetchrule to bound
 * the next incremental read. Deleting joins existing targets with logged source deletions and
 * removes both.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DataSetDataType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Paren;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.datafetchrule.datasetx.ColumnMapFunc;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.pagemodel.ocmem.OcmemBudgetdatapool;
import kd.occ.ocbase.common.util.ColMapUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FilterConditionUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.TransformUtil;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * @description: 自动化拉取规则业务处理类
 */
public class DataFetchRuleHandle {

	/**
	 * Private constructor: every member is static and reached through the class.
	 */
	private DataFetchRuleHandle() {
	}

	/**
	 * 获取批量保存单据数量配置
	 * 
	 * @return
	 */
	private static int getBillCountParam() {
		// Batch size comes from the JVM system property datafetchrulebillcount, default 50000; it
		// serves as list capacity and as the modulo divisor for flushing batches, so it must be a
		// positive number.
		String countStr = System.getProperty("datafetchrulebillcount", String.valueOf(50000));
		return Convert.toInt(countStr);
	}

	/**
	 * 根据源单变化实体更新同步执行单据
	 * 
	 * @param srcBillEntityMap
	 *            key：源单实体 value：更新的源单数据行
	 * @param isByRebate
	 *            是否只含返利单据的拉取数据规则
	 */
	public static void saveExcuteFetchRuleBillBySrcBill(Map<String, List<DynamicObject>> srcBillEntityMap, boolean isByRebate) {
		// A null or empty map ends the call before any rule is loaded or any checkpoint is
		// written.
		if (CommonUtils.isNull(srcBillEntityMap)) {
			return;
		}
		// Rebate-only runs match rules with datatype "B", all others "A"; only rules whose source
		// entity appears among the changed entities are loaded, and only id, billentity and
		// comparefield are read.
		QFilter filter = new QFilter("datatype", "=", isByRebate ? "B" : "A");
		filter.and(new QFilter("billentity", "in", srcBillEntityMap.keySet()));
		DynamicObject[] fetchRuleDynObjs = BusinessDataServiceHelper.load(
				"ocdbd_datafetchrule", String.join(",", "id", "billentity",
						"comparefield"),
				filter.toArray());
		List<SrcBillMapCol> srcBillIdList = new ArrayList<>(getBillCountParam());
		for (Entry<String, List<DynamicObject>> mapEntry : srcBillEntityMap.entrySet()) {
			// The break below stops at the first rule matching the entity, so with several
			// matching rules only the first one gets checkpoint records.
			for (DynamicObject fetchRuleDynObj : fetchRuleDynObjs) {
				if (mapEntry.getKey().equals(DynamicObjectUtils.getStrPkValue(fetchRuleDynObj, "billentity"))) {
					for (DynamicObject billDynObj : mapEntry.getValue()) {
						// The bill's compare-field date is moved back five minutes, e.g. 10:30
						// becomes 10:25; with the minimum kept below, the rule's checkpoint drops
						// before the earliest changed bill and the next modify-date pass (strict
						// "greater than") reads those bills again.
						Date date = DateUtil.minuteAdd(billDynObj.getDate(fetchRuleDynObj.getString("comparefield")), -5);
						// No target-side source id key is needed here because nothing is built;
						// only rule id, bill id, entity and date feed the checkpoint.
						SrcBillMapCol mapCol = new SrcBillMapCol(fetchRuleDynObj.getLong("id"), billDynObj.getLong("id"),
								null, mapEntry.getKey(), date);
						srcBillIdList.add(mapCol);
					}
					break;
				}
			}
		}
		// isMax false stores the earliest date per rule rather than the latest.
		saveExcuteFetchRuleBill(srcBillIdList, false);
	}

	/**
	 * 批量删除拉取规则的目标单
	 * 
	 * @param fetchRuleDynObjList
	 * @return
	 */
	public static String batchDeleteDestBillData(List<DynamicObject> fetchRuleDynObjList) {
		// Returns accumulated error text; an empty string means no input, nothing to delete, or no
		// error reported.
		StringBuilder sbStr = new StringBuilder();
		if (CommonUtils.isNull(fetchRuleDynObjList)) {
			return sbStr.toString();
		}
		Set<String> destEntitySet = fetchRuleDynObjList.stream()
				.map(obj -> DynamicObjectUtils.getStrPkValue(obj.getDynamicObject("destbillentity"))).collect(Collectors.toSet());
		// All rules must share one target entity, because batchDeleteBill takes the target entity
		// and datatype from the first rule only.
		if (destEntitySet.size() > 1) {
			return ResManager.loadKDString("不支持多个目标数据配置同时删除目标单。", "DataFetchRuleHandle_0", "occ-ocbase-business");
		}
		// 获取已经生成的目标单
		DataSet destBillDataSet = getDestBillDataSetByFetchRule(fetchRuleDynObjList);
		DataSet srcBillDataSet = null;
		if (destBillDataSet != null) {
			// 获取已删除的源单数据
			QFilter operateFilter = new QFilter("datatype", "=", fetchRuleDynObjList.get(0).getString("datatype"));
			operateFilter.and(new QFilter("operation", "=", "delete"));
			String selectors = String.join(",", "srcbillid", "srcbillentity");
			DataSet deleteBillDataSet = QueryServiceHelper.queryDataSet(DataFetchRuleHandle.class.getName(), "ocdbd_billoperatelog",
					selectors, operateFilter.toArray(), null);
			// Each existing target is joined to the deletion log on source id and source entity;
			// the right side contributes only the constant flag column algox_iscreatedestbill, and
			// batchDeleteBill acts only on rows where that flag reads "1".
			srcBillDataSet = destBillDataSet.leftJoin(deleteBillDataSet).on("algox_srcbillid", "srcbillid") // NOSONAR
					.on("algox_srcbillentity", "srcbillentity").select(destBillDataSet.getRowMeta().getFieldNames(), // NOSONAR
							new String[] { String.join(" ", "1", "algox_iscreatedestbill") })
					.finish();
		}
		if (srcBillDataSet != null) {
			sbStr.append(batchDeleteBill(srcBillDataSet, fetchRuleDynObjList));
		}
		return sbStr.toString();
	}

	/**
	 * 批量保存拉取规则的目标单
	 * 
	 * @param fetchRuleDynObjList
	 *            单据数据规则集合
	 * @return 错误信息
	 */
	public static String batchSaveDestBillData(List<DynamicObject> fetchRuleDynObjList) {
		// Returns concatenated error text from both passes; empty means nothing failed or nothing
		// was read.
		StringBuilder sbStr = new StringBuilder();
		if (CommonUtils.isNull(fetchRuleDynObjList)) {
			return sbStr.toString();
		}
		Set<String> destEntitySet = fetchRuleDynObjList.stream()
				.map(obj -> DynamicObjectUtils.getStrPkValue(obj.getDynamicObject("destbillentity"))).collect(Collectors.toSet());
		// One target entity per call, since each save batch runs a single save operation against
		// one entity.
		if (destEntitySet.size() > 1) {
			return ResManager.loadKDString("不支持多个目标数据配置同时生成目标单。", "DataFetchRuleHandle_1", "occ-ocbase-business");
		}
		// 获取源单中已生成的目标单
		DataSet srcBillDataSet = getLeftJoinBillDataSet(fetchRuleDynObjList, true);
		if (srcBillDataSet != null) {
			sbStr.append(batchSaveBill(srcBillDataSet, fetchRuleDynObjList, true));
		}
		// Second pass (false): source ids logged as "exception" are read again so earlier failed
		// saves are retried.
		srcBillDataSet = getLeftJoinBillDataSet(fetchRuleDynObjList, false);
		if (srcBillDataSet != null) {
			sbStr.append(batchSaveBill(srcBillDataSet, fetchRuleDynObjList, false));
		}
		return sbStr.toString();
	}

	/**
	 * 获取源单关联目标单信息
	 * 
	 * @param fetchRuleDynObjList
	 * @param isByModifyDate
	 * @return
	 */
	private static DataSet getLeftJoinBillDataSet(List<DynamicObject> fetchRuleDynObjList, boolean isByModifyDate) {
		// Null when no rule produced a source block, which the caller treats as nothing to save.
		DataSet allSrcDataSet = getAllSrcBillDataSet(fetchRuleDynObjList, isByModifyDate);
		if (allSrcDataSet != null) {
			// 获取已经生成的目标单
			DataSet destBillDataSet = getDestBillDataSetByFetchRule(fetchRuleDynObjList);
			// Without existing targets the plain source set is returned, lacking the join columns,
			// and batchSaveBill then treats every row as new. Otherwise matches on source id,
			// entry id and entity add the target ids and the "1" flag, and rows are ordered by
			// rule id then modify date so each rule's rows arrive oldest first.
			return destBillDataSet == null ? allSrcDataSet : allSrcDataSet.leftJoin(destBillDataSet).on("algox_srcbillid", "algox_srcbillid")
					.on("algox_srcbillentryid", "algox_srcbillentryid").on("algox_srcbillentity", "algox_srcbillentity")
					.select(allSrcDataSet.getRowMeta().getFieldNames(), // NOSONAR
							new String[] { "algox_destbillid", "algox_destbillentryid", String.join(" ", "1", "algox_iscreatedestbill") })
					.finish().orderBy(new String[] { "algox_ruleid", "algox_srcbillmodifydate" });
		}
		return null;
	}

	/**
	 * 获取源单数据信息
	 * 
	 * @param fetchRuleDynObjList
	 * @param isByModifyDate
	 * @return
	 */
	private static DataSet getAllSrcBillDataSet(List<DynamicObject> fetchRuleDynObjList, boolean isByModifyDate) {
		// The column list is computed once over all rules, so every per-rule block can be aligned
		// to the same columns before the union.
		List<Field> fieldList = getAlinedColList(fetchRuleDynObjList);
		JobSession job = AlgoX.createSession("datafetch_ocdbd_datafetchrule"); // NOSONAR
		DataSetX allData = null;
		int size = fetchRuleDynObjList.size();
		// Per-rule formula and condition maps, keyed by rule id, are handed to ColumnMapFunc after
		// the union so each row can be mapped with its own rule's settings.
		Map<Long, Map<String, String>> formulaMap = new HashMap<>(size);
		Map<Long, Map<String, String>> conditionMap = new HashMap<>(size);
		for (DynamicObject fetchRuleDynObj : fetchRuleDynObjList) {
			// 根据字段关系获取需要查询的字段
			String selectFields = getSelectFieldByFieldMapEntry(fetchRuleDynObj);
			if (selectFields.length() == 0) {
				continue;
			}
			String srcBillEntity = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj.getDynamicObject("billentity"));
			QFilter qFilter = getSrcBillQFilter(fetchRuleDynObj, srcBillEntity, isByModifyDate);
			// A null filter array makes OrmInput read the entity without a where clause.
			QFilter[] filters = qFilter != null ? qFilter.toArray() : null;
			// 使用核心库api引入数据模型表的数据：源单
			DataSetX blockData = job.fromInput(new OrmInput("srcparseInput", srcBillEntity, selectFields, // NOSONAR
					filters));
			// 其它字段
			List<Field> otherFieldList = new ArrayList<>(2);
			// Adds the four constant algox_ columns and records them in otherFieldList so
			// alignment keeps them.
			blockData = addOtherField(blockData, fetchRuleDynObj, otherFieldList);
			// 字段对齐
			blockData = alineCols(blockData, fieldList, otherFieldList);
			// 合并为一张表
			allData = allData == null ? blockData : allData.union(blockData);
			DynamicObjectCollection mapEntryColl = fetchRuleDynObj.getDynamicObjectCollection("mapentry");
			long fetchRuleId = fetchRuleDynObj.getLong("id");
			MainEntityType mainEntityType = MetadataServiceHelper
					.getDataEntityType(DynamicObjectUtils.getStrPkValue(fetchRuleDynObj, "billentity"));
			// With true, formulas that are not a single property keep their raw expression text,
			// and conditions keep their JSON, so they can be evaluated row by row.
			formulaMap.put(fetchRuleId, getFormulaSelectFieldMap(mapEntryColl, mainEntityType, true));
			conditionMap.put(fetchRuleId, getConditionSelectFieldMap(mapEntryColl, mainEntityType, true));
		}
		if (allData != null) {
			ColumnMapParam columnParam = new ColumnMapParam(formulaMap, conditionMap);
			// Every row is passed through ColumnMapFunc together with the unioned row meta and the
			// per-rule maps.
			allData = allData.map(new ColumnMapFunc(allData.getRowMeta(), columnParam)); // NOSONAR
		}
		// Returns null without committing when no rule produced a block.
		return jobSessionCommit(job, allData);
	}

	/**
	 * 获取源单查询过滤条件
	 * 
	 * @param fetchRuleDynObj
	 * @param srcBillEntity
	 * @param isByModifyDate
	 * @return
	 */
	private static QFilter getSrcBillQFilter(DynamicObject fetchRuleDynObj, String srcBillEntity, boolean isByModifyDate) {
		// Modify-date mode ANDs the translated filter scheme with the checkpoint filter; either
		// may be null, and when both are null no filter is applied.
		if (isByModifyDate) {
			QFilter qFilter = FilterConditionUtil.translateInfoSqlFilter(srcBillEntity, fetchRuleDynObj.getString("filterscheme"));
			QFilter dateFilter = getSrcBillModifyDateFilter(fetchRuleDynObj);
			if (qFilter != null && dateFilter != null) {
				qFilter.and(dateFilter);
			}
			return qFilter != null ? qFilter : dateFilter;
		}
		// Retry mode takes source ids from exception logs matching this source entity, the rule's
		// datatype and operation "exception".
		QFilter operateFilter = new QFilter(String.join(".", "ocdbd_billoperatelog",
				"srcbillentity"), "=", srcBillEntity);
		operateFilter.and(new QFilter(String.join(".", "ocdbd_billoperatelog", "datatype"), "=",
				fetchRuleDynObj.getString("datatype")));
		operateFilter.and(new QFilter(String.join(".", "ocdbd_billoperatelog", "operation"), "=",
				"exception"));
		DynamicObjectCollection dynObjColl = QueryServiceHelper.query("ocdbd_billoperatelog", "srcbillid",
				operateFilter.toArray());
		// The initial set is replaced by the collected ids whenever logs exist; with no logs the
		// filter asks for id in an empty set.
		Set<Long> billIdSet = new HashSet<>(1000);
		if (!CommonUtils.isNull(dynObjColl)) {
			billIdSet = dynObjColl.stream().map(obj -> obj.getLong("srcbillid")).collect(Collectors.toSet());
		}
		return new QFilter("id", "in", billIdSet);
	}

	/**
	 * 获取已生成的目标单信息
	 * 
	 * @param fetchRuleDynObjList
	 * @return
	 */
	private static DataSet getDestBillDataSetByFetchRule(List<DynamicObject> fetchRuleDynObjList) {
		// Produces existing target rows for the rules, each reduced to the same five algox_
		// columns so the unions and the later join line up.
		JobSession job = AlgoX.createSession("datafetch_ocdbd_datafetchrule"); // NOSONAR
		DataSetX allData = null;
		for (DynamicObject fetchRuleDynObj : fetchRuleDynObjList) {
			String selectFields = "";
			QFilter qFilter = null;
			String srcBillEntity = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj.getDynamicObject("billentity"));
			String destBillEntity = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj.getDynamicObject("destbillentity"));
			// The rebate table keeps the source link on its header, so the target entry id is a
			// constant 0.
			if ("occpibc_rebatebasetab".equals(destBillEntity)) {
				selectFields = String.join(",",
						new String[] { "srcbillid algox_srcbillid", "srcbillentryid algox_srcbillentryid", "srcbillentity algox_srcbillentity",
								"id algox_destbillid", " 0 algox_destbillentryid" });
				qFilter = new QFilter("srcbillentity", "=", srcBillEntity);
			} else if ("ocmem_budgetdatapool".equals(destBillEntity)) {
				// The budget pool keeps the source link on entry fields named by
				// OcmemBudgetdatapool; billstatus is also read for the delete path's status check.
				qFilter = new QFilter(OcmemBudgetdatapool.EF_srcbillentity_query, "=", srcBillEntity);
				selectFields = String.join(",", new String[] { "billstatus",
						OcmemBudgetdatapool.EF_srcbillid_query + " " + "algox_srcbillid",
						OcmemBudgetdatapool.EF_srcbillentryid_query + " " + "algox_srcbillentryid",
						OcmemBudgetdatapool.EF_srcbillentity_query + " " + "algox_srcbillentity", "id algox_destbillid",
						OcmemBudgetdatapool.E_entryentity_id + " " + "algox_destbillentryid" });
			} else if ("ocbsoc_exceptionorder".equals(destBillEntity)) {
				// The condition 1 = 0 selects no rows, so the constants only give the block its
				// schema; the exception order contributes no existing targets.
				qFilter = new QFilter("1", "=", 0);
				selectFields = String.join(",",
						new String[] { "0 algox_srcbillid", "0 algox_srcbillentryid", "'ocbsoc_exceptionorder' algox_srcbillentity",
								"0 algox_destbillid", "0 algox_destbillentryid" });
			}
			// Any other target entity contributes nothing; if no rule qualifies the method returns
			// null.
			if (selectFields.length() == 0) {
				continue;
			}
			QFilter[] filters = qFilter != null ? qFilter.toArray() : null;
			// 核心库API引入数据模型表的数据：目标单
			DataSetX blockData = job.fromInput(new OrmInput("destparseInput", destBillEntity, selectFields, filters)); // NOSONAR
			RowMeta rowMeta = blockData.getRowMeta();
			// Types are forced so these columns compare with the source columns of the same names
			// in the join.
			rowMeta.getField("algox_srcbillid").setDataType(DataType.LongType);
			rowMeta.getField("algox_srcbillentryid").setDataType(DataType.LongType);
			rowMeta.getField("algox_srcbillentity").setDataType(DataType.StringType);
			rowMeta.getField("algox_destbillid").setDataType(DataType.LongType);
			rowMeta.getField("algox_destbillentryid").setDataType(DataType.LongType);
			allData = allData == null ? blockData : allData.union(blockData);
		}
		return jobSessionCommit(job, allData);
	}

	/**
	 * 批量保存单据，用于生成目标单
	 * 
	 * @param srcBillDataSet
	 *            查询的字段
	 * @param fetchRuleDynObjList
	 *            单据数据规则集合
	 * @return 错误信息
	 */
	private static String batchSaveBill(DataSet srcBillDataSet, List<DynamicObject> fetchRuleDynObjList, boolean isByModifyDate) {
		StringBuilder sbStr = new StringBuilder();
		try {
			int billCount = getBillCountParam();
			// Collectors.toMap throws on a duplicate id, so the rule list must hold distinct
			// rules.
			Map<Long, DynamicObject> fetchRuleMap = fetchRuleDynObjList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), // NOSONAR
					obj -> obj));
			List<DynamicObject> dynObjList = new ArrayList<>(billCount);
			// billMap lives for the whole call across batches and caches targets by source key,
			// entry rows, sign entities and channels.
			Map<String, DynamicObject> billMap = new HashMap<>(billCount);
			List<SrcBillMapCol> srcBillIdList = new ArrayList<>(billCount);
			while (srcBillDataSet.hasNext()) {
				Row dataRow = srcBillDataSet.next();
				// The flag column exists only when the join ran; without it every row builds a new
				// target.
				boolean isCreateBill = srcBillDataSet.getRowMeta().getField("algox_iscreatedestbill") != null // NOSONAR
						&& "1".equals(dataRow.getString("algox_iscreatedestbill")); // NOSONAR
				// 获取源单目标单关系配置
				DynamicObject fetchRuleDynObj = fetchRuleMap.get(dataRow.getLong("algox_ruleid")); // NOSONAR
				// Rows whose rule id is not in the passed list are skipped.
				if (fetchRuleDynObj == null) {
					continue;
				}
				// The target entity is read per row from the constant column, and selects the
				// builder.
				String destBillEntity = dataRow.getString("algox_destbillentity");
				if ("ocmem_budgetdatapool".equals(destBillEntity)) {
					createPoolBillDynObj(dataRow, dynObjList, billMap, fetchRuleDynObj, isCreateBill);
				} else if ("occpibc_rebatebasetab".equals(destBillEntity)) {
					createRebageTabBillDynObj(dataRow, dynObjList, billMap, fetchRuleDynObj, isCreateBill);
				} else if ("ocbsoc_exceptionorder".equals(destBillEntity)) {
					// 生成异常单不需要记录执行拉取规则单据
					createDestBillDynObj(dataRow, dynObjList, billMap, fetchRuleDynObj, isCreateBill);
				} else {
					createDestBillDynObj(dataRow, dynObjList, billMap, fetchRuleDynObj, isCreateBill);
				}
				// Exception-order rows record no source mapping, so they move neither the
				// checkpoint nor the exception log.
				if (!"ocbsoc_exceptionorder".equals(destBillEntity)) {
					// Records rule id, source header id, the target field holding the source id,
					// source entity and modify date, used for checkpoints and failure logging.
					SrcBillMapCol mapCol = new SrcBillMapCol(fetchRuleDynObj.getLong("id"), dataRow.getLong(// NOSONAR
							"algox_srcbillid"), dataRow.getString("algox_destbill_srcbillidkey"), dataRow.getString("algox_srcbillentity"), // NOSONAR
							dataRow.getDate("algox_srcbillmodifydate"));
					srcBillIdList.add(mapCol);
				}
				// Flushes whenever the list size is a multiple of the batch size, e.g. after 50000
				// targets with the default; the current row's target entity is the save entity,
				// valid because one call has one target entity.
				if (dynObjList.size() % billCount == 0) {
					sbStr.append(executeSaveOperate(dynObjList, srcBillIdList, destBillEntity, isByModifyDate));
					dynObjList.clear();
					srcBillIdList.clear();
				}
			}
			// Remaining targets are saved using the entity name of the first object's type.
			if (!CommonUtils.isNull(dynObjList)) {
				sbStr.append(
						executeSaveOperate(dynObjList, srcBillIdList, dynObjList.get(0).getDynamicObjectType().getName(), isByModifyDate));
			}
		} finally {
			// 关流
			srcBillDataSet.close();
		}
		return sbStr.toString();
	}

	/**
	 * 保存目标单
	 * 
	 * @param dynObjList
	 * @param srcBillIdList
	 * @param destBillEntity
	 * @param isByModifyDate
	 * @return
	 */
	private static String executeSaveOperate(List<DynamicObject> dynObjList, List<SrcBillMapCol> srcBillIdList, String destBillEntity,
			boolean isByModifyDate) {
		StringBuilder sbStr = new StringBuilder();
		// 启用事务
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// In retry mode the old exception logs of these sources are deleted first, so only
				// sources that fail again are logged once more below in the same transaction.
				if (!isByModifyDate) {
					// 删除源单的异常日志
					Map<String, List<SrcBillMapCol>> failSrcBillIdMap = srcBillIdList.stream()
							.collect(Collectors.groupingBy(SrcBillMapCol::getBillEntityId));
					for (Entry<String, List<SrcBillMapCol>> mapEntry : failSrcBillIdMap.entrySet()) {
						Set<Long> set = mapEntry.getValue().stream().map(SrcBillMapCol::getBillId).collect(Collectors.toSet());
						BillOperateLogHelper.batchDeleteBillOperateLog(set.toArray(new Long[set.size()]), mapEntry.getKey(), "exception");
					}
				}
				// Every target of the batch goes through the "save" operation with the options
				// from CommonUtils.getOperateOption(false).
				OperationResult saveResult = OperationServiceHelper.executeOperate("save", destBillEntity,
						dynObjList.toArray(new DynamicObject[dynObjList.size()]), CommonUtils.getOperateOption(false));
				List<Long> successIdList = saveResult.getSuccessPkIds().stream().map(obj -> Convert.toLong(obj)).collect(Collectors.toList());
				// An object counts as failed when its id is not among the returned success ids.
				List<DynamicObject> failDynObjList = dynObjList.stream().filter(obj -> !successIdList.contains(obj.getLong("id")))
						.collect(Collectors.toList());
				// 保存操作失败记录日志
				String logMsg = saveBillOperateLog(srcBillIdList, failDynObjList, destBillEntity);
				if (StringUtils.isNotEmpty(logMsg)) {
					sbStr.append(MessageFormat.format(ResManager.loadKDString("保存失败：{0}", "DataFetchRuleHandle_2", "occ-ocbase-business"), logMsg));
				}
				// 保存执行拉取数据规则
				if (!CommonUtils.isNull(successIdList)) {
					saveExcuteFetchRuleBill(srcBillIdList, true);
				}
			} catch (Exception error) {
				// After marking the rollback the exception propagates, ending batchSaveBill's
				// loop; its finally block still closes the DataSet.
				txHandle.markRollback();
				sbStr.append(error.getMessage());
				throw error;
			}
		}
		return sbStr.toString();
	}

	/**
	 * 保存操作失败日志
	 * 
	 * @param srcBillIdList
	 *            源单ID集合
	 * @param failDynObjList
	 *            失败的目标单数据
	 * @param destBillEntity
	 *            目标实体
	 */
	private static String saveBillOperateLog(List<SrcBillMapCol> srcBillIdList, List<DynamicObject> failDynObjList, String destBillEntity) {
		// No failures or no records gives an empty message and writes no log.
		if (CommonUtils.isNull(failDynObjList) || CommonUtils.isNull(srcBillIdList)) {
			return "";
		}
		// All records of a batch share one target entity, so the first record's key names the
		// target field holding the source id.
		String srcIdKey = srcBillIdList.get(0).getBillIdKey();
		Set<Long> failSrcBillIdSet = new HashSet<>(100);
		for (DynamicObject dynObj : failDynObjList) {
			if ("ocmem_budgetdatapool".equals(destBillEntity)) {
				// Budget pool targets carry source ids on entry rows, so each failed target may
				// map back to several source bills.
				failSrcBillIdSet.addAll(dynObj.getDynamicObjectCollection("entryentity").stream()
						.map(obj -> obj.getLong(srcIdKey)).collect(Collectors.toList()));
			} else {
				failSrcBillIdSet.add(dynObj.getLong(srcIdKey));
			}
		}
		// Only records whose source id appears on a failed target are kept, grouped by source
		// entity so one log call per entity writes all of its ids.
		Map<String, List<SrcBillMapCol>> failSrcBillIdMap = srcBillIdList.stream()
				.filter(obj -> failSrcBillIdSet.contains(obj.getBillId())).collect(Collectors.groupingBy(SrcBillMapCol::getBillEntityId));
		StringBuilder logMsg = new StringBuilder();
		for (Entry<String, List<SrcBillMapCol>> mapEntry : failSrcBillIdMap.entrySet()) {
			Set<Long> set = mapEntry.getValue().stream().map(SrcBillMapCol::getBillId).collect(Collectors.toSet());
			logMsg.append(BillOperateLogHelper.batchSaveBillOperateLog(set.toArray(new Long[set.size()]), mapEntry.getKey(), "exception"));
		}
		return logMsg.toString();
	}

	/**
	 * 保存执行的拉取数据规则
	 * 
	 * @param srcBillIdList
	 *            执行记录数据
	 * @param isMax
	 *            是否获取最大记录
	 */
	private static void saveExcuteFetchRuleBill(List<SrcBillMapCol> srcBillIdList, boolean isMax) {
		int billCount = getBillCountParam();
		// One checkpoint record per rule: the existing ocdbd_excutefetchrule row is loaded, or a
		// new one is created for that rule id.
		Map<Long, List<SrcBillMapCol>> map = srcBillIdList.stream().collect(Collectors.groupingBy(SrcBillMapCol::getFetchRuleId));
		List<DynamicObject> dynList = new ArrayList<>(billCount);
		for (Entry<Long, List<SrcBillMapCol>> mapEntry : map.entrySet()) {
			long fetchRuleId = mapEntry.getKey();
			QFilter filter = new QFilter("fetchruleid", "=", fetchRuleId);
			DynamicObject dynObj = QueryUtil.loadSingle("ocdbd_excutefetchrule", filter.toArray()); // NOSONAR
			if (dynObj == null) {
				dynObj = BusinessDataServiceHelper.newDynamicObject("ocdbd_excutefetchrule");
				dynObj.set("fetchruleid", fetchRuleId);
			}
			// With isMax the latest non-null date wins, otherwise the earliest, e.g. dates 10:00
			// and 10:20 store 10:20 or 10:00; the max branch needs at least one non-null date and
			// the min branch needs every date non-null, or get() or the comparator throws.
			SrcBillMapCol maxCol = isMax ? mapEntry.getValue().stream().filter(obj -> obj.getModifyDate() != null) // NOSONAR
					.max(Comparator.comparing(SrcBillMapCol::getModifyDate)).get()
					: mapEntry.getValue().stream().min(Comparator.comparing(SrcBillMapCol::getModifyDate)).get();
			dynObj.set("lastmodifydate", maxCol.getModifyDate());
			dynList.add(dynObj);
			if (dynList.size() % billCount == 0) {
				SaveServiceHelper.save(dynList.toArray(new DynamicObject[dynList.size()]));
			}
		}
		// Saves the checkpoint records collected over all rules.
		if (!CommonUtils.isNull(dynList)) {
			SaveServiceHelper.save(dynList.toArray(new DynamicObject[dynList.size()]));
		}
	}

	/**
	 * 批量删除目标单
	 * 
	 * @param srcBillDataSet
	 *            要同步的源单据
	 * @param fetchRuleDynObjList
	 *            数据规则
	 */
	private static String batchDeleteBill(DataSet srcBillDataSet, List<DynamicObject> fetchRuleDynObjList) {
		StringBuilder sbStr = new StringBuilder();
		try {
			int billCount = getBillCountParam();
			// Target entity and datatype come from the first rule; the caller has already required
			// one target entity.
			String destBillEntity = DynamicObjectUtils.getStrPkValue(fetchRuleDynObjList.get(0).getDynamicObject("destbillentity"));
			String dataType = fetchRuleDynObjList.get(0).getString("datatype");
			Set<Long> destBillIdSet = new HashSet<>(billCount);
			List<SrcBillMapCol> srcBillIdList = new ArrayList<>(billCount);
			while (srcBillDataSet.hasNext()) {
				Row dataRow = srcBillDataSet.next();
				boolean isExistBill = srcBillDataSet.getRowMeta().getField("algox_iscreatedestbill") != null // NOSONAR
						&& "1".equals(dataRow.getString("algox_iscreatedestbill")); // NOSONAR
				// 只能删除已创建的目标单
				if (isExistBill) {
					// Budget pool targets whose billstatus is "B" stay in place; the existing
					// comment marks that status as already in effect.
					if (isExistBill && "ocmem_budgetdatapool".equals(destBillEntity)
							&& "B".equals(dataRow.getString("billstatus"))) {
						// 虚占已生效不能删除
					} else {
						// Rule id and date are unused here; only the source entity and id are
						// needed to clear the deletion logs afterwards.
						SrcBillMapCol mapCol = new SrcBillMapCol(0L, dataRow.getLong("algox_srcbillid"), null, // NOSONAR
								dataRow.getString("algox_srcbillentity"), null);
						srcBillIdList.add(mapCol);
						destBillIdSet.add(dataRow.getLong("algox_destbillid"));
						// Flushes on set size multiples; repeated target ids do not grow the set,
						// so many entry rows of one target count once.
						if (destBillIdSet.size() % billCount == 0) {
							sbStr.append(executeDeleteOperate(destBillIdSet, srcBillIdList, destBillEntity, dataType));
							destBillIdSet.clear();
							srcBillIdList.clear();
						}
					}
				}
			}
			// Deletes the remaining targets after the loop.
			if (!CommonUtils.isNull(destBillIdSet)) {
				sbStr.append(executeDeleteOperate(destBillIdSet, srcBillIdList, destBillEntity, dataType));
			}
		} finally {
			// 关流
			srcBillDataSet.close();
		}
		return sbStr.toString();
	}

	/**
	 * 执行删除目标单
	 * 
	 * @param billIdSet
	 * @param srcBillIdList
	 * @param destBillEntity
	 * @param dataType
	 * @return
	 */
	private static String executeDeleteOperate(Set<Long> billIdSet, List<SrcBillMapCol> srcBillIdList, String destBillEntity, String dataType) {
		StringBuilder sbStr = new StringBuilder();
		// 启用事务
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				DeleteServiceHelper.delete(destBillEntity, new QFilter("id", "in", billIdSet).toArray());
				// 删除日志
				Map<String, List<SrcBillMapCol>> deleteMap = srcBillIdList.stream()
						.collect(Collectors.groupingBy(SrcBillMapCol::getBillEntityId));
				if (!deleteMap.isEmpty()) {
					QFilter filter = new QFilter("operation", "=", "delete");
					filter.and(new QFilter("datatype", "=", dataType));
					// 各源单实体的条件之间为或关系
					QFilter entityFilter = null;
					for (Entry<String, List<SrcBillMapCol>> mapEntry : deleteMap.entrySet()) {
						Set<Long> set = mapEntry.getValue().stream().map(SrcBillMapCol::getBillId).collect(Collectors.toSet());
						QFilter billFilter = new QFilter("srcbillentity", "=", mapEntry.getKey());
						billFilter.and(new QFilter("srcbillid", "in", set));
						entityFilter = entityFilter == null ? billFilter : entityFilter.or(billFilter);
					}
					filter.and(entityFilter);
					DeleteServiceHelper.delete("ocdbd_billoperatelog", filter.toArray());
				}
			} catch (Exception error) {
				txHandle.markRollback();
				sbStr.append(error.getMessage());
			}
		}
		return sbStr.toString();
	}

	/**
	 * 构造目标单实体
	 * 
	 * @param dataRow
	 *            查询的字段
	 * @param dynObjList
	 *            最终保存的目标单
	 * @param billMap
	 *            记录单据
	 * @param fetchRuleDynObj
	 *            单据数据规则集合
	 * @param isCreateBill
	 *            是否是已存在单据
	 */
	private static DynamicObject createDestBillDynObj(Row dataRow, List<DynamicObject> dynObjList, Map<String, DynamicObject> billMap,
			DynamicObject fetchRuleDynObj, boolean isCreateBill) {
		// 构造目标单实体
		DynamicObject billDynObj = null;

		// Targets are keyed by source entity plus source header id (algox_srcbillid2), so several
		// entry rows of one source bill merge into one target, e.g. key "ocbsoc_saleorder_1001";
		// the rebate table is keyed by source entry id instead, giving one target per entry row.
		String destBillEntity = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj, "destbillentity");
		String keyStr = StringUtils.join("_", dataRow.getString("algox_srcbillentity"), dataRow.getLong("algox_srcbillid2")); // NOSONAR
		if ("occpibc_rebatebasetab".equals(destBillEntity)) {
			keyStr = StringUtils.join("_", dataRow.getString("algox_srcbillentity"), dataRow.getLong("srcbillentryid"));
		}
		// A cached target is reused, and if an earlier batch saved and cleared it, it is added
		// again so the new row's changes are saved too.
		if (billMap.containsKey(keyStr)) {
			billDynObj = billMap.get(keyStr);
			// 已随上一批保存的单据，加入本批再次保存
			if (dynObjList.lastIndexOf(billDynObj) < 0) {
				dynObjList.add(billDynObj);
			}
		} else {
			// Rows flagged as already created load the stored target by algox_destbillid; others
			// start a new object of the target entity.
			billDynObj = isCreateBill ? BusinessDataServiceHelper.loadSingle(dataRow.getLong("algox_destbillid"), destBillEntity) // NOSONAR
					: BusinessDataServiceHelper.newDynamicObject(destBillEntity);
			billMap.put(keyStr, billDynObj);
			dynObjList.add(billDynObj);
		}
		// 根据字段对应关系构造目标单
		DynamicObjectCollection mapEntryColl = fetchRuleDynObj.getDynamicObjectCollection("mapentry");
		// fulldestcol serves as both property path and row column name, since selects alias source
		// fields to the target column names.
		for (DynamicObject mapEntryDynObj : mapEntryColl) {
			String propertyName = mapEntryDynObj.getString("fulldestcol");
			setDestBillDynObj(billDynObj, billMap, dataRow, propertyName, propertyName); // NOSONAR
		}
		return billDynObj;
	}

	/**
	 * 根据字段名称set值
	 * 
	 * @param dynObj
	 * @param billEntryMap
	 * @param dataRow
	 * @param propertyName
	 * @param rowFieldName
	 */
	private static void setDestBillDynObj(DynamicObject dynObj, Map<String, DynamicObject> billEntryMap, Row dataRow, String propertyName,
			String rowFieldName) {
		// Paths of one, two or three dot-separated parts are handled; longer paths set nothing.
		String[] fieldKeys = propertyName.split("\\.");
		if (fieldKeys.length == 1) {
			DynamicProperty property = dynObj.getDynamicObjectType().getProperty(propertyName);
			// Base-data fields take the row value as their id; multi-base-data fields expect a
			// List in the row, clear the collection and add one fbasedataid_id per value; any
			// other field gets the raw value.
			if (property instanceof BasedataProp) {
				dynObj.set(propertyName + "_id", dataRow.get(rowFieldName));
			} else if (property instanceof MulBasedataProp) {
				List<Object> list = (List<Object>) dataRow.get(rowFieldName);
				DynamicObjectCollection dynColl = dynObj.getDynamicObjectCollection(propertyName);
				dynColl.clear();
				for (Object pkValue : list) {
					DynamicObject dataDynObj = dynColl.addNew();
					dataDynObj.set("fbasedataid_id", pkValue);
				}
			} else {
				dynObj.set(propertyName, dataRow.get(rowFieldName));
			}
		} else if (fieldKeys.length == 2) {
			String filedKey1 = fieldKeys[0];
			String filedKey2 = fieldKeys[1];
			DynamicProperty propertity = dynObj.getDynamicObjectType().getProperty(filedKey1);
			if (propertity instanceof EntryProp) {
				// The source entry id is read from the column "<entry>.id", which
				// getSrcEntityIdFieldSet adds to the select; ids of zero or less set nothing.
				long srcEntryId = Convert.toLong(dataRow.get(String.join(".", filedKey1, "id")));
				if (srcEntryId > 0L) {
					DynamicObjectCollection entryDynColl = DynamicObjectUtils.getDynamicObjectCollection(dynObj, filedKey1);
					DynamicObject entryDynObj = null;
					// Entry rows are cached in the same map as targets under
					// "<entry>_<sourceEntryId>", e.g. "entryentity_5001", so every mapped field of
					// one source entry fills the same target row.
					String keyStr = StringUtils.join("_", filedKey1, srcEntryId);
					if (billEntryMap.containsKey(keyStr)) {
						entryDynObj = billEntryMap.get(keyStr);
					} else {
						// Without a cached row, an existing entry whose id equals the source entry
						// id is reused, otherwise a new row is appended.
						entryDynObj = entryDynColl.stream().filter(obj -> obj.getLong("id") == srcEntryId).findFirst().orElseGet(entryDynColl::addNew);
						billEntryMap.put(keyStr, entryDynObj);
					}
					if (entryDynObj != null) {
						// Recurses on the entry row with the child field name while keeping the
						// original row column name for the value.
						setDestBillDynObj(entryDynObj, billEntryMap, dataRow, filedKey2, rowFieldName);
					}
				}
			}
		} else if (fieldKeys.length == 3) {
			String filedKey1 = fieldKeys[0];
			String filedKey2 = fieldKeys[1];
			String filedKey3 = fieldKeys[2];
			DynamicProperty propertity = dynObj.getDynamicObjectType().getProperty(filedKey1);
			if (propertity instanceof EntryProp) {
				// Three-part paths read the id from "<entry>.<subentry>.id" and always append a
				// new row when not cached; the recursion then runs the two-part branch on that
				// row.
				long srcEntryId = Convert.toLong(dataRow.get(String.join(".", filedKey1, filedKey2, "id")));
				if (srcEntryId > 0L) {
					DynamicObjectCollection entryDynColl = DynamicObjectUtils.getDynamicObjectCollection(dynObj, filedKey1);
					DynamicObject entryDynObj = null;
					String keyStr = StringUtils.join("_", filedKey1, filedKey2, srcEntryId);
					if (billEntryMap.containsKey(keyStr)) {
						entryDynObj = billEntryMap.get(keyStr);
					} else {
						entryDynObj = entryDynColl.addNew();
						billEntryMap.put(keyStr, entryDynObj);
					}
					if (entryDynObj != null) {
						setDestBillDynObj(entryDynObj, billEntryMap, dataRow, String.join(".", filedKey2, filedKey3), rowFieldName);
					}
				}
			}
		}
	}

	/**
	 * 构造虚占单
	 * 
	 * @param dataRow
	 * @param dynObjList
	 * @param billMap
	 * @param fetchRuleDynObj
	 * @param isCreateBill
	 */
	private static void createPoolBillDynObj(Row dataRow, List<DynamicObject> dynObjList, Map<String, DynamicObject> billMap,
			DynamicObject fetchRuleDynObj, boolean isCreateBill) {
		// Fills the pool target through the generic builder, then sets creator and header totals
		// on the same object.
		DynamicObject billDynObj = createDestBillDynObj(dataRow, dynObjList, billMap, fetchRuleDynObj, isCreateBill);
		if (billDynObj != null) {
			// 创建人
			billDynObj.set("creator_id", UserUtil.getCurrUserId());
			DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection mapEntryColl = fetchRuleDynObj.getDynamicObjectCollection("mapentry");
			// Mapping entries with a sumcol name a header field to hold the sum of an entry field;
			// duplicate target columns keep the first entry.
			Map<String, String> fieldMap = mapEntryColl.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("sumcol")))
					.collect(Collectors.toMap(obj -> obj.getString("fulldestcol"), obj -> obj.getString("sumcol"), (r1, r2) -> r1));
			for (Entry<String, String> mapEntry : fieldMap.entrySet()) {
				String[] strs = mapEntry.getKey().split("\\.");
				if (strs.length > 1) {
					// The entry field is the second path part, summed over all current entry rows,
					// e.g. 100 and 50 give 150; it is recomputed on every row so the header
					// matches the rows merged so far.
					BigDecimal sumAmount = entryColl.stream().map(obj -> obj.getBigDecimal(strs[1])).reduce(BigDecimal.ZERO, BigDecimal::add);
					billDynObj.set(mapEntry.getValue(), sumAmount);
				}
			}
		}
	}

	/**
	 * 构造返利信息匹配表
	 * 
	 * @param dataRow
	 * @param dynObjList
	 * @param billMap
	 * @param fetchRuleDynObj
	 * @param isCreateBill
	 */
	private static DynamicObject createRebageTabBillDynObj(Row dataRow, List<DynamicObject> dynObjList, Map<String, DynamicObject> billMap,
			DynamicObject fetchRuleDynObj, boolean isCreateBill) {
		// Builds the rebate target generically, then fills defaults for fields the mapping left
		// empty.
		DynamicObject billDynObj = createDestBillDynObj(dataRow, dynObjList, billMap, fetchRuleDynObj, isCreateBill);
		if (billDynObj != null) {
			String enable = DynamicObjectUtils.getString(billDynObj, "enable");
			if (StringUtils.isEmpty(enable)) {
				billDynObj.set("enable", EnableStatusEnum.ENABLE.getValue());
			}
			// With no sign entity, the enabled ocdbd_contparties record for the sale org and
			// settle org pair is used; the lookup result, null included, is cached per pair in
			// billMap so later rows skip the query.
			long signEntityId = billDynObj.getLong("signentity_id");
			if (signEntityId == 0L) {
				long saleOrgId = billDynObj.getLong("saleorgid_id");
				long settleOrgId = billDynObj.getLong("settleorgid_id");
				QFilter qFilter = new QFilter("org", "=", saleOrgId);
				qFilter.and(new QFilter("frepresentativeorg", "=", settleOrgId));
				qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
				DynamicObject signEntityDynObj = null;
				String keyStr = StringUtils.join("_", "ocdbd_contparties", saleOrgId, settleOrgId);
				if (billMap.containsKey(keyStr)) {
					signEntityDynObj = billMap.get(keyStr);
				} else {
					signEntityDynObj = BusinessDataServiceHelper.loadSingle("ocdbd_contparties",
							String.join(",", "id", // NOSONAR
									"number", "name"),
							qFilter.toArray());
					// 获取默认签约方
					billMap.put(keyStr, signEntityDynObj);
				}
				DynamicObjectUtils.setDynamicObjectLPkValue(billDynObj, "signentity", DynamicObjectUtils.getPkValue(signEntityDynObj));
				billDynObj.set("signentity", signEntityDynObj);
			}
			long channelId = billDynObj.getLong("channel_id");
			long settleCustomerId = billDynObj.getLong("settlecustomerid_id");
			// The channel is filled from the settle customer only when a customer is present and
			// no channel is set; lookups are cached per customer id.
			if (settleCustomerId > 0L && channelId == 0L) {
				DynamicObject channelDynObj = null;
				String keyStr = StringUtils.join("_", "ocdbd_channel", settleCustomerId);
				if (billMap.containsKey(keyStr)) {
					channelDynObj = billMap.get(keyStr);
				} else {
					channelDynObj = ChannelHelper.getChannelByCustomerId(settleCustomerId); // NOSONAR
					billMap.put(keyStr, channelDynObj);
				}
				long rebateChannelId = DynamicObjectUtils.getPkValue(channelDynObj);
				DynamicObjectUtils.setDynamicObjectLPkValue(billDynObj, "channel", rebateChannelId);
			}
			if (DynamicObjectUtils.getPkValue(billDynObj, "operator") == 0L) {
				DynamicObjectUtils.setDynamicObjectLPkValue(billDynObj, "operator", UserUtil.getCurrUserId());
			}
			// A missing business data type is chosen from the source entity; other source entities
			// leave the id at 0.
			long bizDataTypeId = billDynObj.getLong("bizdatatypeid_id");
			if (bizDataTypeId == 0L) {
				String srcBillEntity = DynamicObjectUtils.getStrPkValue(billDynObj, "srcbillentity");
				switch (srcBillEntity) {
				case "ocbsoc_saleorder":
					bizDataTypeId = 1574645471434365952L;
					break;
				case "im_saloutbill":
					bizDataTypeId = 1574645580972809216L;
					break;
				case "ar_finarbill":
					bizDataTypeId = 1574645689579994112L;
					break;
				default:
					break;
				}
				DynamicObjectUtils.setDynamicObjectLPkValue(billDynObj, "bizdatatypeid", bizDataTypeId);
			}

		}
		return billDynObj;
	}

	/**
	 * 获取字段对齐集合
	 * 
	 * @param fetchRuleDynObjList
	 * @return
	 */
	private static List<Field> getAlinedColList(List<DynamicObject> fetchRuleDynObjList) {
		// Collects, per rule, fields used by conditions and formulas (typed on the source entity),
		// target columns (typed on the target entity) and source entry id columns (long).
		List<Field> fieldList = new ArrayList<>(50);
		for (DynamicObject fetchRuleDynObj : fetchRuleDynObjList) {
			String destBillEntity = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj.getDynamicObject("destbillentity"));
			DynamicObjectCollection fieldMapEntryColl = fetchRuleDynObj.getDynamicObjectCollection("mapentry");
			MainEntityType destMainEntityType = MetadataServiceHelper.getDataEntityType(destBillEntity);
			String srcBillEntity = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj.getDynamicObject("billentity"));
			MainEntityType srcMainEntityType = MetadataServiceHelper.getDataEntityType(srcBillEntity);
			// 根据条件得到的字段
			fieldList.addAll(getAlinedColListByCondition(fieldMapEntryColl, srcMainEntityType));
			// 目标字段的类型
			Set<String> fieldSet = fieldMapEntryColl.stream().map(obj -> obj.getString("fulldestcol")).collect(Collectors.toSet()); // NOSONAR
			Map<String, DataType> fieldMap = splitColField(fieldSet, destMainEntityType);
			for (Entry<String, DataType> mapEntry : fieldMap.entrySet()) {
				fieldList.add(new Field(mapEntry.getKey(), mapEntry.getValue()));
			}
			// 源单分录id字段的类型
			Set<String> entityFieldSet = getSrcEntityIdFieldSet(fieldMapEntryColl, srcMainEntityType);
			for (String idStr : entityFieldSet) {
				fieldList.add(new Field(idStr, DataType.LongType));
			}
		}
		// 去除重复字段
		Map<String, List<Field>> map = fieldList.stream().collect(Collectors.groupingBy(Field::getName));
		fieldList.clear();
		for (Entry<String, List<Field>> mapEntry : map.entrySet()) {
			fieldList.add(mapEntry.getValue().get(0));
		}
		// 数据来源字段
		fieldList.add(new Field("algox_srcbillid", DataType.LongType));
		fieldList.add(new Field("algox_srcbillid2", DataType.LongType));
		fieldList.add(new Field("algox_srcbillentryid", DataType.LongType));
		fieldList.add(new Field("algox_srcbillmodifydate", DataType.DateType));
		return fieldList;
	}

	/**
	 * 根据条件设置字段对齐集合
	 * 
	 * @param fieldMapEntryColl
	 * @param mainEntityType
	 */
	private static List<Field> getAlinedColListByCondition(DynamicObjectCollection fieldMapEntryColl, MainEntityType mainEntityType) {
		// Converttype "2" adds every field named in its condition JSON; converttype "1" adds
		// dependency fields only when the formula is not a single property, because
		// single-property formulas are selected under the target column name.
		List<Field> fieldList = new ArrayList<>(fieldMapEntryColl.size());
		for (DynamicObject mapDynObj : fieldMapEntryColl) {
			if ("2".equals(mapDynObj.getString("converttype"))) {
				// 查询条件—根据filter得到所有的字段
				Map<String, DataType> conditionFieldMap = getConditionFieldDataTypeMap(mapDynObj.getString("conditionformula"),
						mainEntityType);
				for (Entry<String, DataType> mapEntry : conditionFieldMap.entrySet()) {
					fieldList.add(new Field(mapEntry.getKey(), mapEntry.getValue()));
				}
			} else if ("1".equals(mapDynObj.getString("converttype"))) {
				// 公式转换
				CRFormula formula = SerializationUtils.fromJsonString(mapDynObj.getString("fieldformula"), CRFormula.class);
				String fullPropName = ColMapUtil.getFullPropName(mainEntityType, formula.getExpression());
				boolean isFoumula = StringUtils.isEmpty(fullPropName);
				// 对于组合字段（orgid.number）、单据类型（0~biztype）无法解析成单个，请对依赖单独的字段名称、公式定义值（0~xx）
				if (isFoumula) {
					// 公式的依赖字段
					Map<String, DataType> srcBillFiledMap = getSrcBillFieldByFormula(formula.getExpression(), mainEntityType);
					for (Entry<String, DataType> mapEntry : srcBillFiledMap.entrySet()) {
						fieldList.add(new Field(mapEntry.getKey(), mapEntry.getValue()));
					}
				}
			}
		}
		// 去除重复字段
		Map<String, List<Field>> map = fieldList.stream().collect(Collectors.groupingBy(Field::getName));
		fieldList.clear();
		for (Entry<String, List<Field>> mapEntry : map.entrySet()) {
			fieldList.add(mapEntry.getValue().get(0));
		}
		return fieldList;
	}

	/**
	 * 字段对齐
	 * 
	 * @param blockData
	 *            引子
	 * @param fieldList
	 *            字段对齐集合
	 */
	private static DataSetX alineCols(DataSetX blockData, List<Field> fieldList, List<Field> otherFieldList) {
		// Columns already present get their type set to the aligned type; missing ones are added
		// with TransformUtil's default for their type; the final select keeps only aligned names,
		// dropping extra columns.
		RowMeta rowMeta = blockData.getRowMeta();
		Set<String> dataCols = Arrays.asList(rowMeta.getFieldNames()).stream().collect(Collectors.toSet());
		Set<String> tbColSet = new HashSet<>(fieldList.size());
		List<Field> allFieldList = new ArrayList<>(fieldList);
		allFieldList.addAll(otherFieldList);
		List<Field> addFields = new ArrayList<>();
		List<Object> addVals = new ArrayList<>();
		String name = null;
		for (Field field : allFieldList) {
			name = field.getName();
			if (dataCols.contains(name)) {
				rowMeta.getField(name).setDataType(field.getDataType());
			} else {
				addFields.add(field);
				addVals.add(TransformUtil.getDefVal(field.getDataType()));
			}
			tbColSet.add(name);
		}
		if (!addFields.isEmpty()) {
			blockData = blockData.addFields(addFields.toArray(new Field[] {}), addVals.toArray());
		}
		tbColSet = tbColSet.stream().sorted(Comparator.comparing(obj -> obj)).collect(Collectors.toSet());
		return blockData.select(tbColSet.toArray(new String[] {}));
	}

	/*
	 * 增加其它字段
	 */
	private static DataSetX addOtherField(DataSetX blockData, DynamicObject fetchRuleDynObj, List<Field> fieldList) {
		// Four constant columns: rule id, source entity, target entity and the target field that
		// stores the source id, read later by batchSaveBill and saveBillOperateLog.
		int size = 4;
		Field[] fields = new Field[size];
		Object[] vals = new Object[size];
		fields[0] = new Field("algox_ruleid", DataType.LongType);
		vals[0] = fetchRuleDynObj.getLong("id");
		fields[1] = new Field("algox_srcbillentity", DataType.StringType);
		vals[1] = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj.getDynamicObject("billentity"));
		fields[2] = new Field("algox_destbillentity", DataType.StringType);
		vals[2] = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj.getDynamicObject("destbillentity"));
		fields[3] = new Field("algox_destbill_srcbillidkey", DataType.StringType);
		String destBillEntity = DynamicObjectUtils.getStrPkValue(fetchRuleDynObj.getDynamicObject("destbillentity"));
		// Budget pool targets hold the source id in the field named by OcmemBudgetdatapool; other
		// targets use "srcbillid".
		vals[3] = "ocmem_budgetdatapool".equals(destBillEntity) ? OcmemBudgetdatapool.EF_srcbillid_query : "srcbillid";
		fieldList.addAll(Arrays.asList(fields));
		return blockData.addFields(fields, vals);
	}

	/**
	 * 获取字段映射中的拉取字段（源单字段名、公式中的依赖字段）
	 * 
	 * @param fetchRuleDynObj
	 *            数据规则配置数据
	 * @return 逗号分隔字段
	 */
	private static String getSelectFieldByFieldMapEntry(DynamicObject fetchRuleDynObj) {
		// Builds one comma-separated select list in which each entry reads as "source alias", e.g.
		// fullsrccol "billno" mapped to fulldestcol "srcbillno" gives "billno srcbillno,".
		StringBuilder selectFieldBuilder = new StringBuilder();
		MainEntityType srcMainEntityType = MetadataServiceHelper
				.getDataEntityType(DynamicObjectUtils.getStrPkValue(fetchRuleDynObj, "billentity"));
		DynamicObjectCollection fieldMapEntryColl = fetchRuleDynObj.getDynamicObjectCollection("mapentry");
		// 直接映射的源单字段
		Map<String, String> srcColMap = fieldMapEntryColl.stream()
				.filter(obj -> "0".equals(obj.getString("converttype")) && StringUtils.isNotEmpty(obj.getString("fullsrccol"))) // NOSONAR
				.collect(Collectors.toMap(obj -> obj.getString("fulldestcol"), obj -> obj.getString("fullsrccol"), (r1, r2) -> r1));
		for (Entry<String, String> mapEntry : srcColMap.entrySet()) {
			selectFieldBuilder.append(mapEntry.getValue()).append(" ").append(mapEntry.getKey()).append(",");// NOSONAR
		}
		// 公式：查询公式对应的字段名
		Map<String, String> formulaMap = getFormulaSelectFieldMap(fieldMapEntryColl, srcMainEntityType, false);
		for (Entry<String, String> mapEntry : formulaMap.entrySet()) {
			selectFieldBuilder.append(mapEntry.getValue()).append(" ").append(mapEntry.getKey()).append(",");// NOSONAR
		}
		// 源单条件字段
		Map<String, String> conditionFieldMap = getConditionSelectFieldMap(fieldMapEntryColl, srcMainEntityType, false);
		// 去除已选择的字段
		conditionFieldMap.keySet().removeAll(formulaMap.values());
		for (Entry<String, String> mapEntry : conditionFieldMap.entrySet()) {
			selectFieldBuilder.append(mapEntry.getKey()).append(",");// NOSONAR
		}
		// 常量字段
		Map<String, String> constantMap = fieldMapEntryColl.stream()
				.filter(obj -> "3".equals(obj.getString("converttype")) && StringUtils.isNotEmpty(obj.getString("fieldformula"))) // NOSONAR
				.collect(Collectors.toMap(obj -> obj.getString("fulldestcol"), obj -> obj.getString("fieldformula"), (r1, r2) -> r1));
		for (Entry<String, String> mapEntry : constantMap.entrySet()) {
			selectFieldBuilder.append("'").append(mapEntry.getValue()).append("' ").append(mapEntry.getKey()).append(",");// NOSONAR
		}
		// The compare field becomes algox_srcbillmodifydate, which drives ordering and the
		// checkpoint.
		String dateFieldStr = fetchRuleDynObj.getString("comparefield");
		if (StringUtils.isNotEmpty(dateFieldStr)) {
			selectFieldBuilder.append(dateFieldStr).append(" ").append("algox_srcbillmodifydate").append(",");
		}
		// 源单id
		selectFieldBuilder.append(" id ").append("algox_srcbillid2").append(",");
		// 分录id字段
		Set<String> fieldSet = getSrcEntityIdFieldSet(fieldMapEntryColl, srcMainEntityType);
		if (!fieldSet.isEmpty()) {
			selectFieldBuilder.append(String.join(",", fieldSet)).append(",");
		}
		if (selectFieldBuilder.length() == 0) {
			return "";
		}
		// 去掉最后一个逗号
		selectFieldBuilder = selectFieldBuilder.deleteCharAt(selectFieldBuilder.length() - 1);
		return selectFieldBuilder.toString();
	}

	/**
	 * 查询源单分录字段对应的分录id
	 * 
	 * @param fieldMapEntryColl
	 *            映射集合
	 * @param mainEntityType
	 *            实体类型
	 * @return 字段id集合
	 */
	private static Set<String> getSrcEntityIdFieldSet(DynamicObjectCollection fieldMapEntryColl, MainEntityType mainEntityType) {
		// Maps source paths starting at an entry property to entry id columns: two-part paths give
		// "<entry>.id", three-part paths "<entry>.<sub>.id".
		Set<String> fieldSet = new HashSet<>(16);
		for (DynamicObject fieldEntry : fieldMapEntryColl) {
			String propertyName = fieldEntry.getString("fullsrccol");
			String[] fieldKeys = propertyName.split("\\.");
			IDataEntityProperty propertity = mainEntityType.findProperty(fieldKeys[0]);
			if (propertity instanceof EntryProp) {
				EntryProp entryProp = (EntryProp) propertity;
				// Entry properties whose name contains "_lk" are skipped.
				if (entryProp.getName().contains("_lk")) {
					continue;
				}
				// 分录有别名时才取分录id
				if (StringUtils.isNotEmpty(entryProp.getDynamicCollectionItemPropertyType().getAlias())) {
					if (fieldKeys.length == 2) {
						fieldSet.add(String.join(".", propertity.getName(), "id"));
					} else if (fieldKeys.length == 3) {
						fieldSet.add(String.join(".", propertity.getName(), fieldKeys[1], "id"));
					}
				}
			}
		}
		return fieldSet;
	}

	/**
	 * 获取公式配置字段映射
	 * 
	 * @param fieldMapEntryColl
	 * @return 目标字段名，公式
	 */
	private static Map<String, String> getFormulaFieldMap(DynamicObjectCollection fieldMapEntryColl) {
		// Converttype "1" entries with a non-empty fieldformula, keyed by target column;
		// duplicates keep the first.
		return fieldMapEntryColl.stream()
				.filter(obj -> "1".equals(obj.getString("converttype")) && StringUtils.isNotEmpty(obj.getString("fieldformula"))) // NOSONAR
				.collect(Collectors.toMap(obj -> obj.getString("fulldestcol"), obj -> obj.getString("fieldformula"), (r1, r2) -> r1));
	}

	/**
	 * 获取条件配置字段映射
	 * 
	 * @param fieldMapEntryColl
	 * @return 目标字段名，公式
	 */
	private static Map<String, String> getConditionFieldMap(DynamicObjectCollection fieldMapEntryColl) {
		// Converttype "2" entries with a non-empty conditionformula, keyed by target column;
		// duplicates keep the first.
		return fieldMapEntryColl.stream()
				.filter(obj -> "2".equals(obj.getString("converttype")) && StringUtils.isNotEmpty(obj.getString("conditionformula"))) // NOSONAR
				.collect(Collectors.toMap(obj -> obj.getString("fulldestcol"), obj -> obj.getString("conditionformula"),
						(r1, r2) -> r1));
	}

	/**
	 * 获取公式中的字段名称
	 * 
	 * @param fieldMapEntryColl
	 * @param mainEntityType
	 * @param isAllField
	 *            是否获取公式，公式需要提前计算
	 * @return
	 */
	private static Map<String, String> getFormulaSelectFieldMap(DynamicObjectCollection fieldMapEntryColl, MainEntityType mainEntityType,
			boolean isAllField) {
		// 公式转换
		Map<String, String> formulaMap = getFormulaFieldMap(fieldMapEntryColl);
		Map<String, String> formulaSelectMap = new HashMap<>(formulaMap.size());
		for (Entry<String, String> mapEntry : formulaMap.entrySet()) {
			CRFormula formula = SerializationUtils.fromJsonString(mapEntry.getValue(), CRFormula.class);
			String fullPropName = ColMapUtil.getFullPropName(mainEntityType, formula.getExpression());
			boolean isFoumula = StringUtils.isEmpty(fullPropName);
			// 对于组合字段（orgid.number）、单据类型（0~biztype）无法解析成单个，请依赖单独的字段名称、公式定义值（0~xx）、
			if (isAllField) {
				formulaSelectMap.put(mapEntry.getKey(), isFoumula ? formula.getExpression() : fullPropName);
			} else if (!isFoumula) {
				formulaSelectMap.put(mapEntry.getKey(), fullPropName);
			}
			// Dependencies map name to itself, e.g. "qty*price" adds qty→qty and price→price for
			// each name ColMapUtil resolves.
			if (isFoumula) {
				// 公式的依赖字段
				Map<String, DataType> srcBillFiledMap = getSrcBillFieldByFormula(formula.getExpression(), mainEntityType);
				for (Entry<String, DataType> srcMapEntry : srcBillFiledMap.entrySet()) {
					formulaSelectMap.put(srcMapEntry.getKey(), srcMapEntry.getKey());
				}
			}
		}
		return formulaSelectMap;
	}

	/**
	 * 获取公式中的字段名称
	 * 
	 * @param formualExpression
	 *            公式
	 * @return 字段名称
	 */
	private static Map<String, DataType> getSrcBillFieldByFormula(String formualExpression, MainEntityType mainEntityType) {
		// Only the top-level node kind is checked: binary expressions are walked, a single
		// identifier is resolved directly, and a function call uses all variables of the
		// expression; any other kind yields an empty map.
		Map<String, DataType> srcBillFiledMap = new HashMap<>(16);
		BOSExpression bosExpression = new BOSExpression(formualExpression);
		if (bosExpression.getExpr() instanceof BinaryExpr) { // NOSONAR
			BinaryExpr expr = (BinaryExpr) bosExpression.getExpr(); // NOSONAR
			addSrcBillFieldByBinaryExpr(expr, srcBillFiledMap, mainEntityType); // NOSONAR
		} else if (bosExpression.getExpr() instanceof CompoundId) { // NOSONAR
			addSrcBillFieldByCompoundId((CompoundId) bosExpression.getExpr(), srcBillFiledMap, mainEntityType); // NOSONAR
		} else if (bosExpression.getExpr() instanceof FunCall) { // NOSONAR
			addSrcBillFieldByExpression(bosExpression, srcBillFiledMap, mainEntityType); // NOSONAR
		}
		return srcBillFiledMap;
	}

	/*
	 * 获取字段：二元表达式
	 */
	private static void addSrcBillFieldByBinaryExpr(BinaryExpr expr, Map<String, DataType> srcBillFiledMap, MainEntityType mainEntityType) {
		// Both sides are walked; parentheses are unwrapped one level and only binary or identifier
		// content inside is followed; function calls take only their direct identifier parameters.
		if (expr.getLeft() instanceof BinaryExpr) { // NOSONAR
			addSrcBillFieldByBinaryExpr((BinaryExpr) expr.getLeft(), srcBillFiledMap, mainEntityType); // NOSONAR
		} else if (expr.getLeft() instanceof CompoundId) { // NOSONAR
			addSrcBillFieldByCompoundId((CompoundId) expr.getLeft(), srcBillFiledMap, mainEntityType); // NOSONAR
		} else if (expr.getLeft() instanceof Paren) { // NOSONAR
			Paren paren = (Paren) expr.getLeft(); // NOSONAR
			if (paren.getExpr() instanceof BinaryExpr) { // NOSONAR
				addSrcBillFieldByBinaryExpr((BinaryExpr) paren.getExpr(), srcBillFiledMap, mainEntityType); // NOSONAR
			} else if (paren.getExpr() instanceof CompoundId) { // NOSONAR
				addSrcBillFieldByCompoundId((CompoundId) paren.getExpr(), srcBillFiledMap, mainEntityType); // NOSONAR
			}
		} else if (expr.getLeft() instanceof FunCall) { // NOSONAR
			addSrcBillFieldByFunCall((FunCall) expr.getLeft(), srcBillFiledMap, mainEntityType); // NOSONAR
		}
		if (expr.getRight() instanceof BinaryExpr) {// NOSONAR
			addSrcBillFieldByBinaryExpr((BinaryExpr) expr.getRight(), srcBillFiledMap, mainEntityType); // NOSONAR
		} else if (expr.getRight() instanceof CompoundId) {// NOSONAR
			addSrcBillFieldByCompoundId((CompoundId) expr.getRight(), srcBillFiledMap, mainEntityType); // NOSONAR
		} else if (expr.getRight() instanceof Paren) {// NOSONAR
			Paren paren = (Paren) expr.getRight(); // NOSONAR
			if (paren.getExpr() instanceof BinaryExpr) { // NOSONAR
				addSrcBillFieldByBinaryExpr((BinaryExpr) paren.getExpr(), srcBillFiledMap, mainEntityType); // NOSONAR
			} else if (paren.getExpr() instanceof CompoundId) { // NOSONAR
				addSrcBillFieldByCompoundId((CompoundId) paren.getExpr(), srcBillFiledMap, mainEntityType); // NOSONAR
			}
		} else if (expr.getRight() instanceof FunCall) { // NOSONAR
			addSrcBillFieldByFunCall((FunCall) expr.getRight(), srcBillFiledMap, mainEntityType); // NOSONAR
		}
	}

	/*
	 * 添加字段：属性
	 */
	private static void addSrcBillFieldByCompoundId(CompoundId compoud, Map<String, DataType> srcBillFiledMap, MainEntityType mainEntityType) {
		// Each name is resolved with ColMapUtil; names that do not resolve, the existing comment's
		// composite and type cases, are dropped before typing.
		String[] strs = compoud.toStringArray(); // NOSONAR
		Set<String> conditionFieldSet = new HashSet<>(strs.length);
		for (String str : strs) {
			// 对于组合字段（orgid.number）、单据类型（0~biztype）无法解析成单个，请依赖单独的字段名称、公式定义值（0~xx）、
			String fullPropName = ColMapUtil.getFullPropName(mainEntityType, str);
			if (StringUtils.isNotEmpty(fullPropName)) {
				conditionFieldSet.add(fullPropName);
			}
		}
		srcBillFiledMap.putAll(splitColField(conditionFieldSet, mainEntityType));
	}

	/*
	 * 添加字段：函数
	 */
	private static void addSrcBillFieldByFunCall(FunCall funCall, Map<String, DataType> srcBillFiledMap, MainEntityType mainEntityType) {
		// Only direct identifier parameters are collected; nested calls or expressions inside the
		// parameters are not followed.
		Expr[] params = funCall.getParams(); // NOSONAR
		for (Expr expr : params) {
			if (expr instanceof CompoundId) { // NOSONAR
				addSrcBillFieldByCompoundId((CompoundId) expr, srcBillFiledMap, mainEntityType); // NOSONAR
			}
		}
	}

	/*
	 * 添加字段：函数vars
	 */
	private static void addSrcBillFieldByExpVar(String[] strs, Map<String, DataType> srcBillFiledMap, MainEntityType mainEntityType) {
		// Same resolution and typing as for identifiers, applied to an expression's variable
		// names.
		Set<String> conditionFieldSet = new HashSet<>(strs.length);
		for (String str : strs) {
			// 对于组合字段（orgid.number）、单据类型（0~biztype）无法解析成单个，请依赖单独的字段名称、公式定义值（0~xx）、
			String fullPropName = ColMapUtil.getFullPropName(mainEntityType, str);
			if (StringUtils.isNotEmpty(fullPropName)) {
				conditionFieldSet.add(fullPropName);
			}
		}
		srcBillFiledMap.putAll(splitColField(conditionFieldSet, mainEntityType));
	}

	/*
	 * 添加字段：表达式变量
	 */
	private static void addSrcBillFieldByExpression(BOSExpression bosExpression, Map<String, DataType> srcBillFiledMap, MainEntityType mainEntityType) {
		addSrcBillFieldByExpVar(bosExpression.getVars().toArray(new String[bosExpression.getVars().size()]), srcBillFiledMap, mainEntityType);
	}

	/**
	 * 获取条件中的字段名称
	 * 
	 * @param fieldMapEntryColl
	 * @param mainEntityType
	 * @param isFetchFormula
	 * @return 目标字段名，条件
	 */
	private static Map<String, String> getConditionSelectFieldMap(DynamicObjectCollection fieldMapEntryColl, MainEntityType mainEntityType,
			boolean isFetchFormula) {
		// 条件转换
		Map<String, String> conditionMap = getConditionFieldMap(fieldMapEntryColl);
		// With isFetchFormula the target column maps to the condition JSON for row evaluation;
		// dependency fields map to "" because callers use only their keys.
		Map<String, String> formulaSelectMap = new HashMap<>(conditionMap.size());
		for (Entry<String, String> mapEntry : conditionMap.entrySet()) {
			String conditionFormual = mapEntry.getValue();
			if (isFetchFormula) {
				// 公式广播变量
				formulaSelectMap.put(mapEntry.getKey(), mapEntry.getValue());
			}
			// 源单条件字段
			Map<String, DataType> conditionFieldMap = getConditionFieldDataTypeMap(conditionFormual, mainEntityType);
			for (Entry<String, DataType> conditionFieldEntry : conditionFieldMap.entrySet()) {
				formulaSelectMap.put(conditionFieldEntry.getKey(), "");
			}
		}
		return formulaSelectMap;
	}

	/**
	 * 获取条件中的字段类型
	 * 
	 * @param conditionFormual
	 *            条件配置
	 * @param mainEntityType
	 *            实体类型
	 * @return 字段名称，字段类型
	 */
	private static Map<String, DataType> getConditionFieldDataTypeMap(String conditionFormual, MainEntityType mainEntityType) {
		Map<String, DataType> conditionSelectFieldMap = new HashMap<>(16);
		// The condition is a JSON array whose elements carry a serialized QFilter, an ifconstant
		// flag and a formula; every property of the filter is collected.
		JSONArray jsonArray = JSON.parseArray(conditionFormual);
		for (Object obj : jsonArray) {
			JSONObject jsonObj = (JSONObject) obj;
			QFilter filter = SerializationUtils.fromJsonString(jsonObj.getString("qfilter"), QFilter.class);
			Set<String> conditionFieldSet = new HashSet<>(Arrays.asList(filter.getProperties()));
			// Each element needs ifconstant; a value of 0 means the compared value is a formula
			// whose dependency fields are collected too.
			int ifConstant = jsonObj.getInteger("ifconstant");
			if (ifConstant == 0) {
				String formualValue = jsonObj.getString("formula");
				// 组装公式值的依赖字段
				Map<String, DataType> srcBillFiledMap = getSrcBillFieldByFormula(formualValue, mainEntityType);
				conditionSelectFieldMap.putAll(srcBillFiledMap);
			}
			conditionSelectFieldMap.putAll(splitColField(conditionFieldSet, mainEntityType));
		}
		return conditionSelectFieldMap;
	}

	/**
	 * 通过实体，将字段全路径分拆成一层，获取类型
	 * 
	 * @param fieldSet
	 * @param mainEntityType
	 * @return
	 */
	private static Map<String, DataType> splitColField(Set<String> fieldSet, MainEntityType mainEntityType) {
		// Resolves a type for each dotted path, stopping once the path has a type; a complex
		// property stands for its referenced type's primary key.
		Map<String, DataType> fieldMap = new HashMap<>(fieldSet.size());
		for (String fieldKey : fieldSet) {
			String[] cols = fieldKey.split("\\.");
			for (String colField : cols) {
				// 计算出数据类型
				Object property = mainEntityType.findProperty(colField);
				if (property instanceof IComplexProperty) { // NOSONAR
					property = ((IComplexProperty) property).getComplexType().getPrimaryKey(); // NOSONAR
				}
				if (property == null || ((IDataEntityProperty) property).getPropertyType() == null || fieldMap.containsKey(fieldKey)) {// NOSONAR
					continue;
				}
				if (cols.length == 1) {
					fieldMap.put(fieldKey, DataSetDataType.getDataType(((IDataEntityProperty) property).getPropertyType()));// NOSONAR
				} else if (cols.length == 2) {
					IDataEntityType parentEntityType = ((IDataEntityProperty) property).getParent(); // NOSONAR
					// For "customer.number", the key's parent is a base-data type, so that
					// entity's metadata is loaded and "number" typed there; if not found, the
					// key's type is used.
					if (parentEntityType instanceof BasedataEntityType) {
						MainEntityType baseDataEntityType = MetadataServiceHelper.getDataEntityType(parentEntityType.getName());
						Object baseProperty = baseDataEntityType.findProperty(cols[1]);
						if (baseProperty instanceof IComplexProperty) { // NOSONAR
							baseProperty = ((IComplexProperty) baseProperty).getComplexType().getPrimaryKey(); // NOSONAR
						}
						if (baseProperty == null || ((IDataEntityProperty) baseProperty).getPropertyType() == null) {// NOSONAR
							fieldMap.put(fieldKey, DataSetDataType.getDataType(((IDataEntityProperty) property).getPropertyType()));// NOSONAR
						} else {
							fieldMap.put(fieldKey, DataSetDataType.getDataType(((IDataEntityProperty) baseProperty).getPropertyType()));// NOSONAR
						}
					} else {
						fieldMap.put(fieldKey, DataSetDataType.getDataType(((IDataEntityProperty) property).getPropertyType()));// NOSONAR
					}
				} else {
					// Three-part paths recurse on the last two parts inside the parent entity of
					// the first part's property.
					MainEntityType baseDataEntityType = MetadataServiceHelper.getDataEntityType(((IDataEntityProperty) property).getParent().getName());// NOSONAR
					Set<String> set = new HashSet<>(1);
					// 取后两级字段在父实体中递归计算
					String baseFieldKey = String.join(".", cols[1], cols[2]);
					set.add(baseFieldKey);
					Map<String, DataType> typeMap = splitColField(set, baseDataEntityType);
					fieldMap.put(fieldKey, typeMap.get(baseFieldKey));
				}
			}
		}
		return fieldMap;
	}

	/**
	 * 提交联接任务，保存临时结果集
	 * 
	 * @param job
	 * @param allData
	 * @return
	 */
	private static DataSet jobSessionCommit(JobSession job, DataSetX allData) {
		// Output must be registered before commit, and the result is read by the output's id only
		// after commit, which waits up to 30 minutes.
		if (allData == null) {
			return null;
		}
		RowMeta rowMeta = allData.getRowMeta();
		DataSetOutput out = new DataSetOutput(rowMeta); // NOSONAR
		String id = out.getId();
		allData.output(out);
		job.commit(30, TimeUnit.MINUTES);
		return job.readDataSet(id);
	}

	/**
	 * 根据最后修改时间获取源单过滤条件
	 * 
	 * @param fetchRuleDynObj
	 *            数据规则配置数据
	 * @return 过滤条件
	 */
	private static QFilter getSrcBillModifyDateFilter(DynamicObject fetchRuleDynObj) {
		// 源单修改日期
		String dateFieldStr = fetchRuleDynObj.getString("comparefield");
		// 获取拉取数据的最新修改日期
		DynamicObjectCollection dynObjColl = QueryServiceHelper.query("ocdbd_excutefetchrule", "lastmodifydate", // NOSONAR
				new QFilter("fetchruleid", "=", fetchRuleDynObj.getLong("id")).toArray(),
				"id desc", 1);
		// 条件的日期
		DynamicObject dynObj = CommonUtils.isNull(dynObjColl) ? null : dynObjColl.get(0);
		// A missing checkpoint record or date gives no date filter, so the first run reads every
		// row the filter scheme allows.
		Date date = DynamicObjectUtils.getDate(dynObj, "lastmodifydate");
		if (date != null) {
			// Strictly later than the checkpoint; saveExcuteFetchRuleBillBySrcBill moves the
			// checkpoint back so bills at its boundary are read again.
			return new QFilter(dateFieldStr, ">", date);
		}
		return null;
	}
}
