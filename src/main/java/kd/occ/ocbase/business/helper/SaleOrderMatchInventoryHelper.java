/*
 * Matches sales-order lines against stock and wraps the shared-inventory calls that reserve and
 * release it. Each order line becomes an InventoryMatchParamVO through getInventoryMatchParamVO.
 * buildInventoryMatchResultVO then turns these params into InventoryMatchResultVO candidates, each
 * holding ranked stock-org/warehouse rows taken from distribution-rule results, from sub-entry
 * rows, or from a default org. Those candidates pass through InventoryMatchServiceHelper's allot
 * and entity-inventory steps, depending on per-sales-org switches read from CustomerParamsUtil.
 * The available-stock queries total ledger rows matched on underscore-joined composite keys,
 * subtract open order demand or add entity results, and convert base quantity into the caller's
 * unit. All methods are static and share no mutable state.
 */
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pagemodel.OcbsocSaleorder;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockResultVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockDetailInfoVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockResultVO;
import kd.occ.ocbase.common.pojo.ocic.BillItemQtyVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryDetailInfoVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchParamVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;

public class SaleOrderMatchInventoryHelper {

	/**
	 * The private constructor keeps this static-only helper from being instantiated.
	 */
	private SaleOrderMatchInventoryHelper() {
	}

	/**
	 * 订单预分配库存
	 *
	 * @param billDynObjList 单据对象
	 */
	public static List<JSONObject> reserveAllotResultByBill(List<DynamicObject> billDynObjList) {
		List<JSONObject> resultJsonList = new ArrayList<>(20);
		// A null or empty bill list returns an empty mutable list without calling any service.
		if (CommonUtils.isNull(billDynObjList)) {
			return resultJsonList;
		}
		// Only bills whose sales org enables allot stock and that carry both a sales org and an
		// order channel get a parameter object, so the list passed on can be empty even when bills
		// were given.
		List<JSONObject> paramJsonList = buildAllotParamJsonListByBill(billDynObjList);
		return BizServiceHelper.reserveAllotResult(paramJsonList);
	}

	/**
	 * 释放预分配库存
	 *
	 * @param billDynObjList 单据对象
	 */
	public static List<JSONObject> releaseAllotResultByBill(List<DynamicObject> billDynObjList) {
		List<JSONObject> resultJsonList = new ArrayList<>(20);
		if (CommonUtils.isNull(billDynObjList)) {
			return resultJsonList;
		}
		// Uses the same parameter builder as reserveAllotResultByBill, so a release covers exactly
		// the bills and sub-entries that a reserve would have covered.
		List<JSONObject> paramJsonList = buildAllotParamJsonListByBill(billDynObjList);
		return BizServiceHelper.releaseAllotResult(paramJsonList);
	}

	/**
	 * 订单预留实体库存
	 *
	 * @param billDynObjList 单据对象
	 */
	public static List<JSONObject> reserveEntityInventoryByBill(List<DynamicObject> billDynObjList) {
		List<JSONObject> resultJsonList = new ArrayList<>(20);
		if (CommonUtils.isNull(billDynObjList)) {
			return resultJsonList;
		}
		/**
		 * 每次按销售组织取参数
		 */
		Set<Long> saleOrgIdSet = billDynObjList.stream().map(r -> r.getLong("saleorgid_id")).collect(Collectors.toSet());
		// Both parameter maps are loaded once for the distinct sales orgs, so the loop below does
		// map lookups instead of one parameter query per bill.
		Map<Long, Boolean> isInvReserveMap = CustomerParamsUtil.isInvReserve(saleOrgIdSet);
		Map<Long, InventoryMatchType> entityInvControlTypeMap = CustomerParamsUtil.getInventoryMatch(saleOrgIdSet);
		/**
		 * 循环订单，单独占用实体库存
		 */
		for (DynamicObject billDynObj : billDynObjList) {
			long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
			// 是否启用实体库存
			boolean isInvReserve = isInvReserveMap.get(saleOrgId);
			// Bills whose sales org does not enable entity reservation are skipped and add nothing
			// to the returned list.
			if (isInvReserve) {
				// Each bill runs in its own new transaction, so the reservation of one bill
				// commits or rolls back independently of the bills already processed.
				try ( TXHandle txHandle = TX.requiresNew()) {
					try {
						// 调共享库存占用接口
						List<JSONObject> jsonList = sharedInventoryService(billDynObj);
						if (!CommonUtils.isNull(jsonList)) {
							// Only the first returned object's issuccess flag is read; a null or
							// empty service result counts as neither success nor failure and adds
							// nothing.
							boolean isSuccess = jsonList.get(0).getBoolean("issuccess");
							if (!isSuccess) {
								/**
								 * 失败记录
								 */
								// 强管控时返回错误信息
								InventoryMatchType entityInvControlType = entityInvControlTypeMap.get(saleOrgId);
								// A failed reservation is reported only when the org's inventory
								// match type is ERROR; under any other type the failure is
								// dropped. Each returned entry therefore carries a billId and a
								// localized errorMessage for a blocking failure.
								if (InventoryMatchType.ERROR == entityInvControlType) {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("billId", billDynObj.getLong("id"));
									// 单据{0}：商品即时库存预留失败
									String errorMsg = MessageFormat.format(
											ResManager.loadKDString("{0}：商品即时库存预留失败。", "SaleOrderMatchInventoryHelper_0",
													"occ-ocbase-business", new Object[0]),
											billDynObj.getString("billno"));
									jsonObject.put("errorMessage", errorMsg);
									resultJsonList.add(jsonObject);
								}
							}
						}
					} catch (Exception error) {
						// Marking rollback before rethrowing makes the try-with-resources close
						// undo this bill's transaction, and the rethrow stops the loop, so later
						// bills are not reserved.
						txHandle.markRollback();
						throw error;
					}
				}
			}
		}
		return resultJsonList;
	}

	/**
	 * 共享库存暂估占用库存
	 * 
	 * @param billDynObj 单据对象
	 * @return
	 */
	private static List<JSONObject> sharedInventoryService(DynamicObject billDynObj) {
		// Hands the whole bill object to the ococic SharedInventoryService reserve operation and
		// casts its result to a list of JSON objects without a type check.
		return (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic",
				"SharedInventoryService", "reserve", new Object[] { billDynObj });
	}

	/**
	 * 释放暂占实体库存
	 *
	 * @param billDynObjList 单据对象
	 */
	public static void releaseEntityInventoryByBill(List<DynamicObject> billDynObjList) {
		// A null or empty list returns at once and releases nothing.
		if (CommonUtils.isNull(billDynObjList)) {
			return;
		}
		Set<Long> saleOrgIdSet = billDynObjList.stream().map(r -> r.getLong("saleorgid_id")).collect(Collectors.toSet());
		Map<Long, Boolean> isInvReserveMap = CustomerParamsUtil.isInvReserve(saleOrgIdSet);
		for (DynamicObject billDynObj : billDynObjList) {
			// 组织启用实体库存
			boolean isInvReserve = isInvReserveMap.get(DynamicObjectUtils.getPkValue(billDynObj, "saleorgid"));
			// Mirrors the reservation switch: release is requested only for orgs with entity
			// reservation enabled. There is no transaction and no result check here, and the
			// service receives only the bill's primary key.
			if (isInvReserve) {
				// 调释放暂估实体库存
				releaseEntityInvService(billDynObj);
			}
		}
	}

	/**
	 * 取消暂占实体库存
	 *
	 * @param billDynObj 单据对象
	 */
	private static void releaseEntityInvService(DynamicObject billDynObj) {
		// 调共享库存释放接口
		DispatchServiceHelper.invokeBizService("occ", "ococic", "SharedInventoryService", "reserveRemove",
				new Object[] { billDynObj.getPkValue() });
	}

	/**
	 * 根据明细匹配好的分仓规则或默认配置，然后按照先调拨库存后实体库存来获取库存
	 * 
	 * @param billDynObj  销售订单单据对象
	 * @param entryDynObj 单据明细对象
	 * @return
	 */
	public static InventoryMatchResultVO matchInventoryByEntry(DynamicObject billDynObj, DynamicObject entryDynObj) {
		// The empty result VO is returned unchanged when the bill or entry is null, or when the
		// entry yields no match parameter.
		InventoryMatchResultVO matchInvResultVO = new InventoryMatchResultVO();
		if (!((billDynObj == null) || (entryDynObj == null))) {
			/**
			 * 1、获取当前单据明细的库存匹配参数
			 */
			InventoryMatchParamVO invMatchParamVO = getInventoryMatchParamVO(billDynObj, entryDynObj);
			// A null parameter means the sales org, item or base unit is missing or the approved
			// base quantity is zero, so no matching is attempted.
			if (invMatchParamVO != null) {
				/**
				 * 2、是否启用分仓规则，若启用则按照分仓规则来匹配库存，如果未启用使用默认组织仓库进行匹配
				 */
				long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
				/**
				 * 2、-1 分仓方案匹配
				 */
				// 是否启用了分仓规则
				List<InventoryMatchParamVO> invMatchParamVOList = new ArrayList<>(1);
				// The single parameter is wrapped in a list so the batch helpers can be reused;
				// because each helper returns one result per parameter, element 0 below belongs to
				// this entry.
				invMatchParamVOList.add(invMatchParamVO);
				boolean isInventoryMatch = CustomerParamsUtil.isInventoryMatch(saleOrgId);
				/**
				 *  存在配送渠道则不启用分仓规则
				 */
				if(DynamicObjectUtils.getPkValue(billDynObj, "distributionchannelid")>0) {
					// A bill with a distribution channel always takes the default-warehouse path,
					// even when its sales org enables distribution rules.
					isInventoryMatch=false;
				}
				// 分配规则（分单引擎）
				List<InventoryMatchResultVO> matchDistributionRulesList = buildInventoryMatchResultVO(
						invMatchParamVOList, isInventoryMatch, false);
				/**
				 * 2、-2 调拨库存匹配
				 */
				if (CustomerParamsUtil.isAllot(saleOrgId)) {
					// Allot matching runs before entity matching and each step replaces the list,
					// so the entity step works on the allot step's output; reordering them changes
					// the results.
					matchDistributionRulesList = InventoryMatchServiceHelper
							.getMatchResultByQueryAllot(matchDistributionRulesList);
				}
				/**
				 * 2、-3 实体库存匹配
				 */
				if (CustomerParamsUtil.isInvReserve(saleOrgId)) {
					matchDistributionRulesList = InventoryMatchServiceHelper
							.getMatchResultByEntityInventory(matchDistributionRulesList);
				}
				matchInvResultVO = matchDistributionRulesList.get(0);
			}
			return matchInvResultVO;
		} else {
			return matchInvResultVO;
		}
	}

	/**
	 * 调共享库存-获取渠道可用库存 外部调用参数availableParamList
	 * 
	 * @param availableParamList
	 * @return Map<String, AvailableChannelStockResultVO>
	 */
	public static Map<String, AvailableChannelStockResultVO> queryAvailableChannelStock(
			List<AvailableChannelStockParamVO> availableParamList) {
		// An empty request returns an empty map without running either query.
		if (CommonUtils.isNull(availableParamList)) {
			return new HashMap<>(0);
		}
		// 查询渠道实时库存
		DynamicObjectCollection channelInvColl = getChannelInvColl(availableParamList);

		// 获取销售单
		Set<Long> channelIdSet = availableParamList.stream().map(AvailableChannelStockParamVO::getChannelId)
				.collect(Collectors.toSet());
		// Open demand is read from sales orders on the requested channels with bill status B, C or
		// D whose entry is not closed.
		QFilter billFilter = new QFilter("salechannelid", "in", channelIdSet);
		billFilter.and(new QFilter("billstatus", "in", new String[] { "B", "C", "D" }));
		billFilter.and(new QFilter(OcbsocSaleorder.EF_entryclosestatus_query, "!=", CloseStatus.CLOSED.toString()));

		String billFields = String.join(",", "salechannelid", OcbsocSaleorder.EF_itemid_query,
				OcbsocSaleorder.EF_auxptyid_query, OcbsocSaleorder.EF_baseunit_query,
				OcbsocSaleorder.EF_approvebaseqty_query, OcbsocSaleorder.EF_totaloutstockbaseqty_query);

		// The selected fields are entry-level, so each returned row is one order entry rather than
		// one order.
		DynamicObjectCollection saleOrderColl = QueryServiceHelper.query("ocbsoc_saleorder", billFields,
				billFilter.toArray());
		// 按渠道+商品+辅助属性+基本单位分组
		Map<String, List<DynamicObject>> saleOrderMap = saleOrderColl.stream().collect(Collectors
				.groupingBy(o -> StringUtils.join("_", o.getLong("salechannelid"), o.getLong(OcbsocSaleorder.EF_itemid_query),
						o.getLong(OcbsocSaleorder.EF_auxptyid_query), o.getLong(OcbsocSaleorder.EF_baseunit_query))));
		// The map is keyed by each request's customerKey; a repeated key keeps only the last
		// request's result.
		Map<String, AvailableChannelStockResultVO> availableStockMap = new HashMap<>(availableParamList.size());
		for (AvailableChannelStockParamVO availableParamVO : availableParamList) {
			AvailableChannelStockResultVO resultVO = new AvailableChannelStockResultVO(availableParamVO.getChannelId(),
					availableParamVO.getItemId(), availableParamVO.getMaterialId(), availableParamVO.getAuxPtyId(),
					availableParamVO.getBaseUnitId(), availableParamVO.getUnitId());
			// 比较key字符串
			String keyStr1 = StringUtils.join("_", availableParamVO.getChannelId(), availableParamVO.getItemId(),
					availableParamVO.getAuxPtyId(), availableParamVO.getBaseUnitId());
			// Every ledger row is scanned for every request, and the baseqty of each row whose
			// channel, item, aux property and base unit key matches is added. For example, two
			// matching rows of 10 and 5 give an available base quantity of 15.
			for (DynamicObject channelInvDynObj : channelInvColl) {
				String keyStr2 = StringUtils.join("_", channelInvDynObj.getLong("channelid"),
						channelInvDynObj.getLong("itemid"), channelInvDynObj.getLong("auxptyid"),
						channelInvDynObj.getLong("baseunitid"));
				if (keyStr1.equals(keyStr2)) {
					BigDecimal sumBaseQty = resultVO.getAvailableBaseQty().add(channelInvDynObj.getBigDecimal("baseqty"));
					resultVO.setAvailableBaseQty(sumBaseQty);
				}
			}
			List<DynamicObject> billList = saleOrderMap.get(keyStr1);
			// Open demand (approved minus outstocked base quantity) is subtracted only when some
			// stock was found. Example: stock 15 with open entries 8-3 and 4-0 gives 15-(5+4)=6. A
			// zero stock stays zero, while demand larger than stock leaves a negative value.
			if (resultVO.getAvailableBaseQty().compareTo(BigDecimal.ZERO) != 0 && !CommonUtils.isNull(billList)) {
				BigDecimal sumBillBaseQty = billList.stream().map(o -> o.getBigDecimal(OcbsocSaleorder.EF_approvebaseqty_query)
						.subtract(o.getBigDecimal(OcbsocSaleorder.EF_totaloutstockbaseqty_query))).reduce(BigDecimal.ZERO, BigDecimal::add);
				resultVO.setAvailableBaseQty(resultVO.getAvailableBaseQty().subtract(sumBillBaseQty));
			}
			// Unit conversion is skipped for a zero base quantity, so availableQty keeps the VO's
			// default.
			if (resultVO.getAvailableBaseQty().compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal qty = UnitConvertHelper.calculateDestQty(resultVO.getAvailableBaseQty(),
						resultVO.getMaterialId(), resultVO.getBaseUnitId(), resultVO.getUnitId());
				resultVO.setAvailableQty(qty);
			}

			// Results are keyed by the caller's customerKey so callers can look them up by their
			// own request id.
			availableStockMap.put(availableParamVO.getCustomerKey(), resultVO);
		}
		return availableStockMap;
	}
	
	/**
	 * 调共享库存-获取渠道可用库存 外部调用参数availableParamList
	 * 
	 * @param availableParamList
	 * @return Map<String, AvailableChannelStockResultVO>
	 */
	public static Map<String, AvailableChannelStockResultVO> newQueryAvailableChannelStock(
			List<AvailableChannelStockParamVO> availableParamList) {
		// Same flow as queryAvailableChannelStock, but each request is matched at stock-location
		// level, with warehouse, location, status, type, owner, keeper, dates, lot and project.
		if (CommonUtils.isNull(availableParamList)) {
			return new HashMap<>(0);
		}
		// 查询渠道实时库存
		DynamicObjectCollection channelInvColl = getChannelInvColl(availableParamList);

		// 获取销售单
		Set<Long> channelIdSet = availableParamList.stream().map(AvailableChannelStockParamVO::getChannelId)
				.collect(Collectors.toSet());
		QFilter billFilter = new QFilter("salechannelid", "in", channelIdSet);
		billFilter.and(new QFilter("billstatus", "in", new String[] { "B", "C", "D" }));
		billFilter.and(new QFilter(OcbsocSaleorder.EF_entryclosestatus_query, "!=", CloseStatus.CLOSED.toString()));

		String billFields = String.join(",", "salechannelid", OcbsocSaleorder.EF_itemid_query,
				OcbsocSaleorder.EF_auxptyid_query, OcbsocSaleorder.EF_baseunit_query,
				OcbsocSaleorder.EF_approvebaseqty_query, OcbsocSaleorder.EF_totaloutstockbaseqty_query);

		DynamicObjectCollection saleOrderColl = QueryServiceHelper.query("ocbsoc_saleorder", billFields,
				billFilter.toArray());
		// 按渠道+商品+辅助属性+基本单位分组
		Map<String, List<DynamicObject>> saleOrderMap = saleOrderColl.stream().collect(Collectors
				.groupingBy(o -> StringUtils.join("_", o.getLong("salechannelid"), o.getLong(OcbsocSaleorder.EF_itemid_query),
						o.getLong(OcbsocSaleorder.EF_auxptyid_query), o.getLong(OcbsocSaleorder.EF_baseunit_query))));
		Map<String, AvailableChannelStockResultVO> availableStockMap = new HashMap<>(availableParamList.size());
		for (AvailableChannelStockParamVO availableParamVO : availableParamList) {
			// The result VO also carries the location dimensions, so each answer describes one
			// finer-grained stock bucket.
			AvailableChannelStockResultVO resultVO = new AvailableChannelStockResultVO(availableParamVO.getChannelId(),
					availableParamVO.getItemId(), availableParamVO.getMaterialId(), availableParamVO.getAuxPtyId(),
					availableParamVO.getBaseUnitId(), availableParamVO.getUnitId(),availableParamVO.getStockId(),availableParamVO.getStockAddrId(),
					availableParamVO.getStockStatusId(),availableParamVO.getStockTypeId(),availableParamVO.getOwnerType(),availableParamVO.getOwnerId(),
					availableParamVO.getKeeperType(),availableParamVO.getKeeperId(),availableParamVO.getProductDate(),availableParamVO.getExpireDate(),
					availableParamVO.getLotNum(),availableParamVO.getProjectId());
			// 比较key字符串
			String keyStr1 = StringUtils.join("_", availableParamVO.getChannelId(), availableParamVO.getItemId(),
					availableParamVO.getAuxPtyId(), availableParamVO.getBaseUnitId(),
					
					availableParamVO.getStockId(),availableParamVO.getStockAddrId(),
					availableParamVO.getStockStatusId(),availableParamVO.getStockTypeId(),
					availableParamVO.getOwnerType(),availableParamVO.getOwnerId(),
					availableParamVO.getKeeperType(),availableParamVO.getKeeperId(),
					availableParamVO.getProductDate()==null?"":DateUtil.getDateFormat(availableParamVO.getProductDate()),
					availableParamVO.getExpireDate()==null?"":DateUtil.getDateFormat(availableParamVO.getExpireDate()),
					availableParamVO.getLotNum(),availableParamVO.getProjectId()	
					);
			// The ledger key is built in the same field order as the request key, and a null date
			// becomes an empty string on both sides, so a row matches only when date presence
			// agrees too; the ledger's effectivedate is compared with the request's expire date.
			for (DynamicObject channelInvDynObj : channelInvColl) {
				String keyStr2 = StringUtils.join("_", channelInvDynObj.getLong("channelid"),
						channelInvDynObj.getLong("itemid"), channelInvDynObj.getLong("auxptyid"),
						channelInvDynObj.getLong("baseunitid"),
						channelInvDynObj.getLong("channelstockid"),channelInvDynObj.getLong("channellocationid"),
						channelInvDynObj.getLong("channelstockstatusid"),channelInvDynObj.getLong("channelstocktypeid"),
						channelInvDynObj.getString("ownertype"),channelInvDynObj.getLong("ownerid"),
						channelInvDynObj.getString("keepertype"),channelInvDynObj.getLong("keeperid"),
						channelInvDynObj.getDate("productdate")==null?"":DateUtil.getDateFormat(channelInvDynObj.getDate("productdate")),
								channelInvDynObj.get("effectivedate")==null?"":DateUtil.getDateFormat(channelInvDynObj.getDate("effectivedate")),
						channelInvDynObj.getString("lotnum"),channelInvDynObj.getLong("projectid")
						);
				if (keyStr1.equals(keyStr2)) {
					BigDecimal sumBaseQty = resultVO.getAvailableBaseQty().add(channelInvDynObj.getBigDecimal("baseqty"));
					resultVO.setAvailableBaseQty(sumBaseQty);
				}
			}
			// Open orders are grouped only by channel, item, aux property and base unit, so the
			// request key is split on "_" and its first four parts are rejoined. The whole demand
			// for that four-part key is subtracted from each location-level bucket that shares it.
			List<DynamicObject> billList = saleOrderMap.get(String.join("_", java.util.Arrays.copyOf(keyStr1.split("_"), 4)));
			if (resultVO.getAvailableBaseQty().compareTo(BigDecimal.ZERO) != 0 && !CommonUtils.isNull(billList)) {
				BigDecimal sumBillBaseQty = billList.stream().map(o -> o.getBigDecimal(OcbsocSaleorder.EF_approvebaseqty_query)
						.subtract(o.getBigDecimal(OcbsocSaleorder.EF_totaloutstockbaseqty_query))).reduce(BigDecimal.ZERO, BigDecimal::add);
				resultVO.setAvailableBaseQty(resultVO.getAvailableBaseQty().subtract(sumBillBaseQty));
			}
			if (resultVO.getAvailableBaseQty().compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal qty = UnitConvertHelper.calculateDestQty(resultVO.getAvailableBaseQty(),
						resultVO.getMaterialId(), resultVO.getBaseUnitId(), resultVO.getUnitId());
				resultVO.setAvailableQty(qty);
			}

			// Keyed by getCustomerNewKey rather than getCustomerKey, which lets callers tell apart
			// requests that differ only in location dimensions.
			availableStockMap.put(availableParamVO.getCustomerNewKey(), resultVO);
		}
		return availableStockMap;
	}

	/**
	 * Reads channel ledger rows for the requested channels, restricted to warehouses that the same
	 * channels own and that are audited and enabled.
	 */
	private static DynamicObjectCollection getChannelInvColl(List<AvailableChannelStockParamVO> availableParamList) {
		// 获取渠道仓库
		Set<Long> channelIdSet = availableParamList.stream().map(AvailableChannelStockParamVO::getChannelId)
				.collect(Collectors.toSet());
		QFilter qFilter = new QFilter("channelid", "in", channelIdSet);
		// A separate filter finds the warehouses; their ids then narrow the ledger filter built on
		// the line above.
		QFilter filter = new QFilter("ownerchannelid", "in", channelIdSet);
		filter.and("status", "=", Status.AUDITED.toString());
		// 启用
		filter.and("enable", "=", Checked.YES.toString());
		DynamicObjectCollection warehouseColl = QueryServiceHelper.query("ococic_warehouse", "id", filter.toArray());
		if (!CommonUtils.isNull(warehouseColl)) {
			Set<Long> channelStockIdSet = warehouseColl.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
			qFilter.and(new QFilter("channelstockid", "in", channelStockIdSet));
		} else {
			// With no qualifying warehouse, the always-false 1=0 condition makes the ledger query
			// return no rows instead of dropping the warehouse restriction.
			qFilter.and(new QFilter("1", "=", 0));
		}
		Set<Long> itemIdSet = availableParamList.stream().map(AvailableChannelStockParamVO::getItemId)
				.collect(Collectors.toSet());
		// Item, aux property and base unit are each filtered by an independent set, so cross
		// combinations from different requests can come back; both callers keep only rows whose
		// full key equals a request key.
		qFilter.and(new QFilter("itemid", "in", itemIdSet));
		Set<Long> auxptyIdSet = availableParamList.stream().map(AvailableChannelStockParamVO::getAuxPtyId)
				.collect(Collectors.toSet());
		qFilter.and(new QFilter("auxptyid", "in", auxptyIdSet));
		Set<Long> baseUnitIdSet = availableParamList.stream().map(AvailableChannelStockParamVO::getBaseUnitId)
				.collect(Collectors.toSet());
		qFilter.and(new QFilter("baseunitid", "in", baseUnitIdSet));
		// The field list covers both the four-part key and the location dimensions, so both
		// channel-stock queries can share this one loader.
		String selectFields = String.join(",", "channelid", "channelstockid", "itemid", "auxptyid", "baseunitid",
				"baseqty", "lotid", "lotnum","channellocationid","channelstockstatusid","channelstocktypeid","ownerid","ownertype","keeperid","keepertype","projectid","productdate","effectivedate");
		return QueryServiceHelper.query("ococic_channelinvacc", selectFields, qFilter.toArray());
	}

	/**
	 * 调共享库存-获取组织可用库存
	 * 
	 * @param availableParamList
	 * @return
	 */
	public static Map<String, AvailableOrgStockResultVO> queryAvailableOrgStock(
			List<AvailableOrgStockParamVO> availableParamList) {
		// An empty request returns an empty map and queries nothing.
		if (CommonUtils.isNull(availableParamList)) {
			return new HashMap<>(0);
		}
		Map<String, AvailableOrgStockResultVO> availableStockMap = new HashMap<>(availableParamList.size());
		/**
		 * 1、获取基本单位数量的实体库存
		 */
		Set<Long> saleOrgIdSet = availableParamList.stream().map(AvailableOrgStockParamVO::getSaleOrgId)
				.collect(Collectors.toSet());
		// The distribution-rule switch is loaded once per distinct sales org and later decides how
		// each org's candidates get their warehouse rows.
		Map<Long, Boolean> inventoryMatchMap = CustomerParamsUtil.isInventoryMatch(saleOrgIdSet);
		// Requests are grouped by sales org so each group is matched with its own org's switch.
		Map<Long, List<AvailableOrgStockParamVO>> availableParamMap = availableParamList.stream()
				.collect(Collectors.groupingBy(AvailableOrgStockParamVO::getSaleOrgId));

		// 使用基本单位数量
		List<InventoryMatchResultVO> invResultVOList = queryOrgEntityInventory(availableParamMap, inventoryMatchMap);
		for (AvailableOrgStockParamVO availableParamVO : availableParamList) {
			AvailableOrgStockResultVO resultVO = new AvailableOrgStockResultVO(availableParamVO.getSaleOrgId(),
					availableParamVO.getAdminDivisionId(), availableParamVO.getItemId(),
					availableParamVO.getMaterialId(), availableParamVO.getAuxPtyId(), availableParamVO.getInvtypeId());
			resultVO.setUnitId(availableParamVO.getUnitId());
			resultVO.setBaseUnitId(availableParamVO.getBaseUnitId());
			// The match key is item, material, aux property and base unit. The inventory type is
			// appended only when the request has a positive type, and then on both sides, so a
			// request without a type totals across all types.
			String keyStr1 = StringUtils.join("_", availableParamVO.getItemId(), availableParamVO.getMaterialId(),
					availableParamVO.getAuxPtyId(), availableParamVO.getBaseUnitId());
			if (availableParamVO.getInvtypeId() > 0) {
				keyStr1 = StringUtils.join("_", keyStr1, availableParamVO.getInvtypeId());
			}
			for (InventoryMatchResultVO invResultVO : invResultVOList) {
				String keyStr2 = StringUtils.join("_", invResultVO.getItemId(), invResultVO.getMaterialId(),
						invResultVO.getAuxPtyId(), invResultVO.getBaseUnitId());
				if (availableParamVO.getInvtypeId() > 0) {
					keyStr2 = StringUtils.join("_", keyStr2, invResultVO.getInvtypeId());
				}
				if (keyStr1.equals(keyStr2)) {
					// Matching uses the key alone, not the sales org, and every matching result
					// adds its total available base quantity and copies each of its
					// stock-org/warehouse detail rows into the answer.
					resultVO.setAvailableBaseQty(resultVO.getAvailableBaseQty().add(invResultVO.getSumAvbBaseQty()));
					// 各库存组织
					for (InventoryDetailInfoVO invDetailInfoVO : invResultVO.getInvDetailInfoList()) {
						AvailableOrgStockDetailInfoVO detailInfoVO = new AvailableOrgStockDetailInfoVO(
								invDetailInfoVO.getStockOrgId(), invDetailInfoVO.getWarehouseId(),
								invDetailInfoVO.getAvailableBaseQty());
						resultVO.getInvDetailInfoList().add(detailInfoVO);
					}
				}
			}

			// 将基本单位数量转换为标准单位数量
			if (resultVO.getAvailableBaseQty().compareTo(BigDecimal.ZERO) != 0) {
				// The base-unit total is converted to the request's unit only when it is non-zero.
				BigDecimal qty = UnitConvertHelper.calculateDestQty(resultVO.getAvailableBaseQty(),
						resultVO.getMaterialId(), resultVO.getBaseUnitId(), resultVO.getUnitId());
				resultVO.setAvailableQty(qty);
			}
			// One result per request, keyed by customerKey; a repeated key keeps the last one.
			availableStockMap.put(availableParamVO.getCustomerKey(), resultVO);
		}
		return availableStockMap;
	}

	/**
	 * 根据销售组织查询组织下的实体库存
	 * 
	 * @param availableParamMap 按销售组织分组的查询参数
	 * @param inventoryMatchMap 各销售组织是否启用分仓方案
	 * @return List<InventoryMatchResultVO>
	 */
	private static List<InventoryMatchResultVO> queryOrgEntityInventory(
			Map<Long, List<AvailableOrgStockParamVO>> availableParamMap, Map<Long, Boolean> inventoryMatchMap) {
		// Collects candidate results for every sales-org group and then resolves entity inventory
		// for all of them in a single call.
		List<InventoryMatchResultVO> resultVOList = new ArrayList<>(30);
		for (Map.Entry<Long, List<AvailableOrgStockParamVO>> mapEntry : availableParamMap.entrySet()) {
			List<AvailableOrgStockParamVO> availableList = mapEntry.getValue();
			Long saleOrgId = mapEntry.getKey();
			// The Boolean from the map is unboxed here, so the map must hold an entry for each
			// grouped sales org.
			boolean isInventoryMatch = inventoryMatchMap.get(saleOrgId);
			List<InventoryMatchParamVO> invMatchParamVOList = getInvMatchParamVOList(availableList);
			// Distribution rules are consulted only when the org enables them; otherwise each
			// result comes back with a single default detail row.
			List<InventoryMatchResultVO> matchResultVOList = buildInventoryMatchResultVO(invMatchParamVOList,
					isInventoryMatch, false);
			resultVOList.addAll(matchResultVOList);
			for (InventoryMatchResultVO inventoryMatchResultVO : matchResultVOList) {
				// Every candidate is flagged with setSelectInv(true) before the entity inventory
				// lookup.
				inventoryMatchResultVO.setSelectInv(true);
				// 处理分仓方案
				if (!isInventoryMatch) {
					// For orgs without distribution rules, the default row is discarded and
					// replaced with one row for each warehouse of each org returned by getAllToOrg
					// for the sales org, so stock is read from all of those warehouses.
					inventoryMatchResultVO.getInvDetailInfoList().clear();
					// 获取销售组织对应的库存组织
					List<Long> orgIdList = OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId);
					// When no org is returned, the result keeps an empty detail list.
					if (!CommonUtils.isNull(orgIdList)) {
						for (Long stockOrgId : orgIdList) {
							// 获取库存组织下的仓库
							Set<Long> warehouseIdSet = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgId);
							for (Long warehouseId : warehouseIdSet) {
								InventoryDetailInfoVO detailInfoVO = new InventoryDetailInfoVO();
								detailInfoVO.setStockOrgId(stockOrgId);
								detailInfoVO.setWarehouseId(warehouseId);
								inventoryMatchResultVO.getInvDetailInfoList().add(detailInfoVO);
							}
						}
					}
				}
			}
		}
		// One call covers all orgs' candidates, and its returned list is what
		// queryAvailableOrgStock aggregates.
		return InventoryMatchServiceHelper.getMatchResultByEntityInventory(resultVOList);
	}

	/**
	 * 根据可用库存查询参数构建库存匹配参数
	 * 
	 * @param availableParamList 参数
	 * @return invMatchParamVOList
	 */
	private static List<InventoryMatchParamVO> getInvMatchParamVOList(
			List<AvailableOrgStockParamVO> availableParamList) {
		// Copies only org, division, item, material, aux property, units and inventory type.
		// Quantities, customerKey and bill date keep the VO's defaults because only availability
		// is asked here.
		List<InventoryMatchParamVO> invMatchParamVOList = new ArrayList<>(availableParamList.size());
		for (AvailableOrgStockParamVO paramVO : availableParamList) {
			InventoryMatchParamVO invParamVo = new InventoryMatchParamVO();
			invParamVo.setSaleOrgId(paramVO.getSaleOrgId());
			invParamVo.setAdminDivisionId(paramVO.getAdminDivisionId());
			invParamVo.setItemId(paramVO.getItemId());
			invParamVo.setMaterialId(paramVO.getMaterialId());
			invParamVo.setAuxPtyId(paramVO.getAuxPtyId());
			invParamVo.setBaseUnitId(paramVO.getBaseUnitId());
			invParamVo.setUnitId(paramVO.getUnitId());
			invParamVo.setInvtypeId(paramVO.getInvtypeId());
			invMatchParamVOList.add(invParamVo);
		}
		return invMatchParamVOList;
	}

	/**
	 * 全模式匹配分仓库存
	 *
	 * @param billDynObjs 单据对象集合
	 * @return 单据循环|明细循环|子单据体数组(有序的，按优先级排序)
	 */
	public static List<InventoryMatchResultVO> matchInventoryByBill(DynamicObject[] billDynObjs) {
		// A null or empty array returns an empty list.
		if (billDynObjs == null || billDynObjs.length == 0) {
			return new ArrayList<>(0);
		}
		// Capacity is sized for roughly 50 entries per bill; the lists still grow when bills have
		// more.
		int size = billDynObjs.length * 50;
		List<InventoryMatchResultVO> matchDistributionRulesList = new ArrayList<>(size);
		/**
		 * 设置库存匹配参数对象
		 */
		List<InventoryMatchParamVO> invMatchParamVOList = new ArrayList<>(size);
		/**
		 * 默认分仓匹配参数
		 */
		List<InventoryMatchParamVO> defaultMatchParamVOList = new ArrayList<>(size);
		/**
		 * 1获取各销售组织是否启用分仓方案
		 */
		Map<Long, Boolean> saleOrgIdMap = getInventoryMatchMap(billDynObjs);
		// billIndex starts at 1 and entryIndex is raised before use, giving fallback keys such as
		// "1_1" and "1_2" for unsaved entries of the first bill and "2_1" for the second.
		int billIndex = 1;
		for (DynamicObject billDynObj : billDynObjs) {
			long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
			// Unboxed from the map built by getInventoryMatchMap, which holds every bill's sales
			// org.
			boolean isInventoryMatch = saleOrgIdMap.get(saleOrgId);
			/**
			 * 2区分每个单据库存匹配参数
			 */
			DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
			int entryIndex = 0;
			for (DynamicObject entryDynObj : entryColl) {
				entryIndex++;
				// The bill/entry index key is used only when the entry has no primary key yet;
				// saved entries are keyed by their id.
				InventoryMatchParamVO invMatchParamVO = getInventoryMatchParamVO(billDynObj, entryDynObj,
						StringUtils.join("_", billIndex, entryIndex));
				if (invMatchParamVO == null) {
					continue;
				}
				// 如存在配送渠道则走默认分仓
				if (isInventoryMatch&& DynamicObjectUtils.getPkValue(billDynObj, "distributionchannelid")==0) {
					invMatchParamVOList.add(invMatchParamVO);
				} else {
					defaultMatchParamVOList.add(invMatchParamVO);
				}
			}
			// Advanced for every bill, including bills whose entries all produced no parameter, so
			// the indexes follow array positions.
			billIndex++ ;
			// 分仓匹配规则
			if (!CommonUtils.isNull(invMatchParamVOList)) {
				matchDistributionRulesList
						.addAll(getMatchResultVOList(invMatchParamVOList, true, saleOrgId));
				invMatchParamVOList.clear();
			}
			// 默认分仓匹配
			if (!CommonUtils.isNull(defaultMatchParamVOList)) {
				matchDistributionRulesList
						.addAll(getMatchResultVOList(defaultMatchParamVOList, false, saleOrgId));
				defaultMatchParamVOList.clear();
			}
		}
		return matchDistributionRulesList;
	}

	/**
	 * 按销售组织参数匹配库存
	 * 
	 * @param invMatchParamVOList
	 * @param isInventoryMatch
	 * @param saleOrgId
	 * @return List<InventoryMatchResultVO>
	 */
	private static List<InventoryMatchResultVO> getMatchResultVOList(List<InventoryMatchParamVO> invMatchParamVOList,
			boolean isInventoryMatch, long saleOrgId) {
		// Rule or default candidates are built in non-verify mode, then refined by allot and
		// entity inventory according to the org's switches, allot first.
		List<InventoryMatchResultVO> matchResultVOList = buildInventoryMatchResultVO(invMatchParamVOList,
				isInventoryMatch, false);
		/**
		 * 2-2-1获取调拨库存匹配结果
		 */
		if (CustomerParamsUtil.isAllot(saleOrgId)) {
			matchResultVOList = InventoryMatchServiceHelper.getMatchResultByQueryAllot(matchResultVOList);
		}
		/**
		 * 2-2-2获取实体库存匹配结果
		 */
		if (CustomerParamsUtil.isInvReserve(saleOrgId)) {
			matchResultVOList = InventoryMatchServiceHelper.getMatchResultByEntityInventory(matchResultVOList);
		}
		return matchResultVOList;
	}

	/**
	 * 校验库存是否足够满足单据数量
	 * 
	 * @param billDynObjList 单据对象
	 * @return 库存匹配结果
	 */
	public static List<InventoryMatchResultVO> verifyInventoryEnoughByBill(List<DynamicObject> billDynObjList) {
		// Empty input returns an empty list.
		List<InventoryMatchResultVO> matchInvResultVOList = new ArrayList<>(30);

		if (CommonUtils.isNull(billDynObjList)) {
			return matchInvResultVOList;
		}
		/**
		 * 所有订单单据项明细数组
		 */
		// 调拨及实体库存匹配参数
		List<InventoryMatchParamVO> invMatchParamVOList = new ArrayList<>(30);
		// 所有调拨库存匹配参数
		List<InventoryMatchParamVO> invAllotMatchParamVOList = new ArrayList<>(30);
		// 所有实体库存匹配参数
		List<InventoryMatchParamVO> invEntityMatchParamVOList = new ArrayList<>(30);
		/**
		 * 循环单据数据
		 */
		Set<Long> saleOrgIdSet = billDynObjList.stream().map(r -> r.getLong("saleorgid_id")).collect(Collectors.toSet());
		// The three per-org parameter maps are loaded once for the distinct sales orgs.
		Map<Long, Boolean> isAllotMap = CustomerParamsUtil.isAllot(saleOrgIdSet);
		Map<Long, Boolean> isInvReserveMap = CustomerParamsUtil.isInvReserve(saleOrgIdSet);
		Map<Long, ControlType> allotControlTypeMap = CustomerParamsUtil.getAllotControlType(saleOrgIdSet);
		for (DynamicObject billDynObj : billDynObjList) {
			DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
			long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
			// 是否启用调拨库存
			boolean isAllot = isAllotMap.get(saleOrgId);
			// 启用实体库存
			boolean isInvReserve = isInvReserveMap.get(saleOrgId);
			// With both allot and entity stock enabled, strong allot control sends the bill to the
			// entity-only check, while any other control type runs the allot check and then the
			// entity check.
			if (isAllot && isInvReserve) {
				ControlType allotControlType = allotControlTypeMap.get(saleOrgId);

				if (ControlType.STRONG_CONTROL == allotControlType) {
					invEntityMatchParamVOList.addAll(buildInventoryMatchParamBySubEntry(billDynObj,
							entryColl.toArray(new DynamicObject[entryColl.size()])));
				} else {
					invMatchParamVOList.addAll(buildInventoryMatchParamBySubEntry(billDynObj,
							entryColl.toArray(new DynamicObject[entryColl.size()])));
				}
			} else if (isAllot) {
				// Allot-only and entity-only orgs get a single check each; a bill whose org
				// enables neither adds no parameters and no results.
				invAllotMatchParamVOList.addAll(buildInventoryMatchParamBySubEntry(billDynObj,
						entryColl.toArray(new DynamicObject[entryColl.size()])));
			} else if (isInvReserve) {
				invEntityMatchParamVOList.addAll(buildInventoryMatchParamBySubEntry(billDynObj,
						entryColl.toArray(new DynamicObject[entryColl.size()])));
			}
		}

		// 所有非强控匹配结果
		if (!CommonUtils.isNull(invMatchParamVOList)) {
			// Verify mode uses isInventoryMatch=false and isVerifyInventory=true, so detail rows
			// come from the bill's own sub-entries instead of rules or defaults.
			List<InventoryMatchResultVO> matchDistributionRulesList = buildInventoryMatchResultVO(invMatchParamVOList,
					false, true);
			/**
			 * 所有调拨库存匹配结果
			 */
			matchDistributionRulesList = InventoryMatchServiceHelper
					.getMatchResultByQueryAllot(matchDistributionRulesList);
			// The entity step runs on the allot step's output for the same candidates.
			matchDistributionRulesList = InventoryMatchServiceHelper
					.getMatchResultByEntityInventory(matchDistributionRulesList);
			matchInvResultVOList.addAll(matchDistributionRulesList);
		}
		// Results are appended by category (combined, allot-only, entity-only), not in bill order,
		// so callers must pair them by customerKey.
		if (!CommonUtils.isNull(invAllotMatchParamVOList)) {
			List<InventoryMatchResultVO> matchDistributionRulesList = buildInventoryMatchResultVO(
					invAllotMatchParamVOList, false, true);
			/**
			 * 所有调拨库存匹配结果
			 */
			matchDistributionRulesList = InventoryMatchServiceHelper
					.getMatchResultByQueryAllot(matchDistributionRulesList);
			matchInvResultVOList.addAll(matchDistributionRulesList);
		}
		if (!CommonUtils.isNull(invEntityMatchParamVOList)) {
			List<InventoryMatchResultVO> matchDistributionRulesList = buildInventoryMatchResultVO(
					invEntityMatchParamVOList, false, true);
			/**
			 * 所有实体库存匹配结果
			 */
			matchDistributionRulesList = InventoryMatchServiceHelper
					.getMatchResultByEntityInventory(matchDistributionRulesList);
			matchInvResultVOList.addAll(matchDistributionRulesList);
		}
		return matchInvResultVOList;
	}

	/**
	 * 使用子单据体组织仓库
	 * 
	 * @param billDynObj
	 * @param entryDynObjs
	 * @return
	 */
	private static List<InventoryMatchParamVO> buildInventoryMatchParamBySubEntry(DynamicObject billDynObj,
			DynamicObject[] entryDynObjs) {
		// Builds verification parameters whose warehouse rows are the entry's own sub-entry stock
		// org/warehouse rows.
		List<InventoryMatchParamVO> invParamVOList = new ArrayList<>(entryDynObjs.length);
		for (DynamicObject entryDynObj : entryDynObjs) {
			InventoryMatchParamVO invParamVo = getInventoryMatchParamVO(billDynObj, entryDynObj);
			if (invParamVo != null) {
				// The demand of other lines collected by getInventoryMatchParamVO is cleared, so
				// verification adds no other-line quantities to ItemSumBaseQty.
				invParamVo.getBillItemBaseQtyList().clear();
				/**
				 * 获取子单据体组织仓库信息
				 */
				DynamicObjectCollection subEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
				// Each sub-entry becomes one detail row, and its seq is the priority order.
				List<InventoryDetailInfoVO> invDetailInfoList = new ArrayList<>(subEntryColl.size());
				for (DynamicObject subEntryDynObj : subEntryColl) {
					InventoryDetailInfoVO invyDetailInfoVO = new InventoryDetailInfoVO();
					invyDetailInfoVO.setStockOrgId(DynamicObjectUtils.getPkValue(subEntryDynObj, "sub_stockorgid"));
					invyDetailInfoVO.setWarehouseId(DynamicObjectUtils.getPkValue(subEntryDynObj, "sub_warehouseid"));
					invyDetailInfoVO.setSortSeq(subEntryDynObj.getInt("seq"));
					invDetailInfoList.add(invyDetailInfoVO);
				}
				// This list is copied as-is into the result by buildInventoryMatchResultVO in
				// verify mode.
				invParamVo.setInvDetailInfoList(invDetailInfoList);
				invParamVOList.add(invParamVo);
			}
		}
		return invParamVOList;
	}

	/**
	 * 根据客户订单和明细获取订单库存匹配参数对象
	 *
	 * @param bill        销售订单单据对象
	 * @param entryDynObj 单据明细对象
	 * @param customerKey 调用方唯一标识
	 * @return 库存匹配参数对象
	 */
	private static InventoryMatchParamVO getInventoryMatchParamVO(DynamicObject bill, DynamicObject entryDynObj,
			String customerKey) {
		// Delegates to the two-argument overload and then overwrites its customerKey.
		InventoryMatchParamVO invMatchParamVO = getInventoryMatchParamVO(bill, entryDynObj);
		if (invMatchParamVO != null) {
			// A saved entry keeps its primary key as the key; an unsaved one gets the caller's
			// bill/entry index key in place of the seq set by the overload.
			if (DynamicObjectUtils.getPkValue(entryDynObj) > 0) {
				invMatchParamVO.setCustomerKey(entryDynObj.getPkValue().toString());
			} else {
				invMatchParamVO.setCustomerKey(customerKey);
			}
		}
		return invMatchParamVO;
	}

	/**
	 * 根据客户订单和明细获取订单库存匹配参数对象
	 *
	 * @param bill        销售订单单据对象
	 * @param entryDynObj 单据明细对象
	 * @return 库存匹配参数对象
	 */
	private static InventoryMatchParamVO getInventoryMatchParamVO(DynamicObject bill, DynamicObject entryDynObj) {
		// Builds the match parameter for one entry; it is null unless the sales org, item and base
		// unit are set and the approved base quantity is non-zero.
		long orderChannelId = DynamicObjectUtils.getPkValue(bill, "orderchannelid");
		long saleOrgId = DynamicObjectUtils.getPkValue(bill, "saleorgid");
		long adminDivisionId = 0;
		// entryaddressid is read as a string and, when present, parsed as a long, so it must hold
		// a numeric id; otherwise the admin division stays 0.
		if (!CommonUtils.isNull(entryDynObj.getString("entryaddressid"))) {
			adminDivisionId = Long.parseLong(entryDynObj.getString("entryaddressid"));
		}
		long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
		long materialId = DynamicObjectUtils.getPkValue(entryDynObj, "materialid");
		long auxptyId = DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid");
		long baseUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "baseunit");
		BigDecimal baseUnitQty = entryDynObj.getBigDecimal("approvebaseqty");
		InventoryMatchParamVO invParamVo = null;
		// When this guard fails, null is returned and the callers skip the entry.
		if (saleOrgId > 0 && itemId > 0 && baseUnitId > 0 && BigDecimal.ZERO.compareTo(baseUnitQty) != 0) {
			invParamVo = new InventoryMatchParamVO();
			invParamVo.setBillDateTime(bill.getDate("orderdate"));
			invParamVo.setSaleOrgId(saleOrgId);
			invParamVo.setSaleChannelId(orderChannelId);
			invParamVo.setAdminDivisionId(adminDivisionId);
			invParamVo.setItemId(itemId);
			invParamVo.setMaterialId(materialId);
			invParamVo.setAuxPtyId(auxptyId);
			invParamVo.setBaseUnitId(baseUnitId);
			invParamVo.setBaseUnitQty(baseUnitQty);
			invParamVo.setUnitId(DynamicObjectUtils.getPkValue(entryDynObj, "unit"));
			invParamVo.setUnitQty(entryDynObj.getBigDecimal("approveqty"));
			invParamVo.setInvtypeId(DynamicObjectUtils.getPkValue(entryDynObj, "stocktype"));
			invParamVo.setDistributionChannelId(DynamicObjectUtils.getPkValue(bill, "distributionchannelid"));
			/**
			 * 3、设置调用方唯一标识
			 */
			String customerKey = entryDynObj.getString("seq");
			// The entry seq is the default key, replaced by the primary key once the entry has
			// been saved.
			if (DynamicObjectUtils.getPkValue(entryDynObj) > 0) {
				customerKey = entryDynObj.getPkValue().toString();
			}
			invParamVo.setCustomerKey(customerKey);

			/**
			 * 4匹配商品在单据上其他明细的需求数量
			 */
			DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("itementry");
			for (DynamicObject eDynObj : entryColl) {
				// 商品相同
				if ((entryDynObj.getInt("seq") != eDynObj.getInt("seq")) && (DynamicObjectUtils.getPkValue(eDynObj, "itemid") == invParamVo.getItemId())
						&& (DynamicObjectUtils.getPkValue(eDynObj, "materialid") == invParamVo.getMaterialId())
						&& (DynamicObjectUtils.getPkValue(eDynObj, "auxptyid") == invParamVo.getAuxPtyId())
						&& (DynamicObjectUtils.getPkValue(eDynObj, "baseunit") == invParamVo.getBaseUnitId())) {
					/**
					 * 子单据体每个组织仓库的数量
					 */
					DynamicObjectCollection subEntryColl = eDynObj.getDynamicObjectCollection("subentryentity");
					for (DynamicObject subEntryDynObj : subEntryColl) {
						BillItemQtyVO billItemQtyVO = new BillItemQtyVO(
								DynamicObjectUtils.getPkValue(subEntryDynObj, "sub_stockorgid"),
								DynamicObjectUtils.getPkValue(subEntryDynObj, "sub_warehouseid"),
								subEntryDynObj.getBigDecimal("sub_baseqty"));
						invParamVo.getBillItemBaseQtyList().add(billItemQtyVO);
					}
				}
			}
		}
		return invParamVo;
	}

	/**
	 * 批量获取匹配库存
	 *
	 * @param invMatchParamVOList 库存匹配参数对象集合
	 * @param isInventoryMatch    是否启用分仓方案
	 * @param isVerifyInventory   是否为库存校验，校验时使用参数中的组织仓库
	 * @return 明细库存匹配结果
	 */
	private static List<InventoryMatchResultVO> buildInventoryMatchResultVO(
			List<InventoryMatchParamVO> invMatchParamVOList, boolean isInventoryMatch, boolean isVerifyInventory) {
		// Produces exactly one result per parameter, in parameter order.
		List<InventoryMatchResultVO> matchResultVOList = new ArrayList<>(invMatchParamVOList.size());
		/**
		 * 3获取分仓结果
		 */
		List<JSONObject> rulesResultJsonList = new ArrayList<>(invMatchParamVOList.size());
		// The rule service is called once for the whole batch; each parameter later keeps only the
		// returned rows that match its own org, channel, division and item.
		if (isInventoryMatch) {
			rulesResultJsonList = matchDistributionRules(invMatchParamVOList);
		}

		for (InventoryMatchParamVO invMatchParamVO : invMatchParamVOList) {

			InventoryMatchResultVO matchResultVO = new InventoryMatchResultVO();
			setInventoryMatchResultVO(matchResultVO, invMatchParamVO);

			/**
			 * 3-1根据分仓结果设置子数组明细
			 */
			List<InventoryDetailInfoVO> invDetailInfoList =	new ArrayList<>(rulesResultJsonList.size());
			// With rules disabled the rule list is empty, so the detail list stays empty and the
			// defaults below apply.
			if (!CommonUtils.isNull(rulesResultJsonList)) {
				/**
				 * 3-1-1设置分仓数据
				 */
				invDetailInfoList = getInvDetailInfoListByRules(matchResultVO, rulesResultJsonList);
			}

			/**
			 * 3-2获取默认配置
			 */
			if (CommonUtils.isNull(invDetailInfoList)) {
				// No rule row fits: with rules enabled, both statuses become NO_DISTRIBUTIONRULE
				// and a single placeholder row is added with the fixed distribution mode id and no
				// org or warehouse.
				if (isInventoryMatch) {
					/**
					 * 3-2-1设置未匹配到分仓规则结果
					 */
					matchResultVO.setQueryAllotStatus(InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE);
					matchResultVO.setEntityInvStatus(InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE);
					/**
					 * 设置默认分配方式
					 */
					InventoryDetailInfoVO invyDetailInfoVO = new InventoryDetailInfoVO();
					invyDetailInfoVO.setDistributionModeId(926596971228197888L);
					invyDetailInfoVO.setSortSeq(1);
					invDetailInfoList.add(invyDetailInfoVO);
				} else {
					/**
					 * 3-2-2设置未匹配到仓库结果
					 */
					matchResultVO.setQueryAllotStatus(InventoryMatchStatusEnum.NO_MATCHINV);
					matchResultVO.setEntityInvStatus(InventoryMatchStatusEnum.NO_MATCHINV);
					// Verify mode reuses the sub-entry rows placed on the parameter by
					// buildInventoryMatchParamBySubEntry.
					if (isVerifyInventory) {
						invDetailInfoList.addAll(invMatchParamVO.getInvDetailInfoList());

					} else {
						/**
						 * 设置默认组织仓库
						 */
						InventoryDetailInfoVO invyDetailInfoVO = new InventoryDetailInfoVO();
						// With a distribution channel, the channel's default warehouse supplies
						// the ERP stock org and warehouse.
						if(invMatchParamVO.getDistributionChannelId() > 0) {
							DynamicObject defaultDynObj = SaleOrderBusinessHelper.getDefaultChannelWarehouse(invMatchParamVO.getDistributionChannelId());
							invyDetailInfoVO.setStockOrgId(DynamicObjectUtils.getPkValue(defaultDynObj,"erpstockorgid"));
							invyDetailInfoVO.setWarehouseId(DynamicObjectUtils.getPkValue(defaultDynObj,"erpwarehouseid"));
						}
						// If no org came from the channel, the sales org's default stock org is
						// used and the warehouse is forced to 0.
						if(invyDetailInfoVO.getStockOrgId() == 0) {
							setDefaultStockOrgAndWarehouse(invMatchParamVO.getSaleOrgId(), invyDetailInfoVO);
							invyDetailInfoVO.setWarehouseId(0);
						}
						// Default rows get the same fixed distribution mode id as the placeholder
						// and priority 1.
						invyDetailInfoVO.setDistributionModeId(926596971228197888L);
						invyDetailInfoVO.setSortSeq(1);
						invDetailInfoList.add(invyDetailInfoVO);
					}
				}
			}
			matchResultVO.setInvDetailInfoList(invDetailInfoList);

			/**
			 * 5累加商品单据需求数量到明细子单据
			 */
			// 当前库存组织仓库需求数量汇总
			for (InventoryDetailInfoVO inventoryDetailInfoVO : invDetailInfoList) {
				// 累加各库存组织需求数量
				for (BillItemQtyVO billItemQtyVO : invMatchParamVO.getBillItemBaseQtyList()) {
					// 组织仓库相同时累加需求数量
					if ((billItemQtyVO.getStockOrgId() == inventoryDetailInfoVO.getStockOrgId())
							&& (billItemQtyVO.getWarehouseId() == inventoryDetailInfoVO.getWarehouseId())) {
						// Other lines' demand is added only where both stock org and warehouse
						// equal the row's. For example, a row for org 101 / warehouse 7 with
						// other-line rows 101/7 qty 4 and 101/8 qty 2 grows by 4.
						inventoryDetailInfoVO.setItemSumBaseQty(
								inventoryDetailInfoVO.getItemSumBaseQty().add(billItemQtyVO.getItemBaseQty()));
					}
				}
			}
			matchResultVOList.add(matchResultVO);
		}
		return matchResultVOList;
	}

	/**
	 * 使用分仓规则匹配分仓库存
	 *
	 * @param invMatchParamVOList
	 * @return
	 */
	private static List<JSONObject> matchDistributionRules(List<InventoryMatchParamVO> invMatchParamVOList) {
		// Each rule request sends the channel, sales org, admin division, item and customerKey of
		// one parameter.
		List<JSONObject> ruleParamsList = new ArrayList<>(invMatchParamVOList.size());
		for (InventoryMatchParamVO matchParamVO : invMatchParamVOList) {
			JSONObject ruleParamJsonObj = new JSONObject();
			ruleParamJsonObj.put("saleChannelId", matchParamVO.getSaleChannelId());
			ruleParamJsonObj.put("saleOrgId", matchParamVO.getSaleOrgId());
			ruleParamJsonObj.put("adminDivisionId", matchParamVO.getAdminDivisionId());
			ruleParamJsonObj.put("itemId", matchParamVO.getItemId());
			ruleParamJsonObj.put("customerKey", matchParamVO.getCustomerKey());
			ruleParamsList.add(ruleParamJsonObj);
		}
		// 分仓匹配
		return BizServiceHelper.matchDistributionRules(ruleParamsList);
	}

	/**
	 * 设置返回基础信息
	 * 
	 * @param matchResultVO   返回参数
	 * @param invMatchParamVO 匹配参数
	 */
	private static void setInventoryMatchResultVO(InventoryMatchResultVO matchResultVO,
			InventoryMatchParamVO invMatchParamVO) {
		// Copies identifying fields, quantities and the customerKey so results can be paired back
		// with their requests.
		matchResultVO.setSaleOrgId(invMatchParamVO.getSaleOrgId());
		matchResultVO.setChannelId(invMatchParamVO.getSaleChannelId());
		matchResultVO.setAdminDivisionId(invMatchParamVO.getAdminDivisionId());
		matchResultVO.setItemId(invMatchParamVO.getItemId());
		matchResultVO.setMaterialId(invMatchParamVO.getMaterialId());
		matchResultVO.setAuxPtyId(invMatchParamVO.getAuxPtyId());
		matchResultVO.setBaseUnitId(invMatchParamVO.getBaseUnitId());
		matchResultVO.setBaseUnitQty(invMatchParamVO.getBaseUnitQty());
		matchResultVO.setUnitId(invMatchParamVO.getUnitId());
		matchResultVO.setUnitQty(invMatchParamVO.getUnitQty());
		matchResultVO.setDistributionModeId(invMatchParamVO.getDistributionModeId());
		matchResultVO.setCustomerKey(invMatchParamVO.getCustomerKey());
		matchResultVO.setInvtypeId(invMatchParamVO.getInvtypeId());
		matchResultVO.setBillDateTime(invMatchParamVO.getBillDateTime());
	}

	/**
	 * 根据分仓规则设置子数组范围内的组织仓库
	 * 
	 * @param matchResultVO 返回参数
	 * @return 分仓规则结果集合
	 */
	private static List<InventoryDetailInfoVO> getInvDetailInfoListByRules(InventoryMatchResultVO matchResultVO,
			List<JSONObject> rulesResultJsonList) {
		// Filters the batch-wide rule results down to the rows that apply to this one result.
		List<InventoryDetailInfoVO> invDetailInfoList = new ArrayList<>(rulesResultJsonList.size());
		// sortSeq counts only the rows kept, so priorities run 1, 2, 3 in the service's result
		// order.
		int sortSeq = 1;
		for (JSONObject rulesResultVO : rulesResultJsonList) {
			long stockOrgId = rulesResultVO.getLong("stockOrgId");
			long warehouseId = rulesResultVO.getLong("warehouseId");
			// A rule channel of 0 applies to every channel; otherwise it must equal the order's
			// channel.
			long channelId = rulesResultVO.getLong("saleChannelId");
			// 分仓规则的销售组织=订单销售组织 且 渠道=订单销售渠道或为全局渠道
			if ((rulesResultVO.getLong("saleOrgId") == matchResultVO.getSaleOrgId())
					&& (channelId == matchResultVO.getChannelId() || channelId == 0)) {
				// 分仓规则行政区域=订单明细行政区域、商品相同且库存组织与仓库不为0
				if ((rulesResultVO.getLong("adminDivisionId") == matchResultVO.getAdminDivisionId())
						&& (rulesResultVO.getLong("itemId") == matchResultVO.getItemId()) && stockOrgId > 0
						&& warehouseId > 0) {

					// Rows without a positive stock org and warehouse are skipped, so a
					// placeholder row never comes from a rule.
					InventoryDetailInfoVO invyDetailInfoVO = new InventoryDetailInfoVO();
					invyDetailInfoVO.setDistributionModeId(rulesResultVO.getLong("distributionModeId"));
					invyDetailInfoVO.setStockOrgId(stockOrgId);
					invyDetailInfoVO.setWarehouseId(warehouseId);
					invyDetailInfoVO.setSortSeq(sortSeq);
					invDetailInfoList.add(invyDetailInfoVO);
					sortSeq++;
				}
			}
		}
		return invDetailInfoList;
	}

	/**
	 * 根据销售组织设置默认库存组织，优先使用销售组织本身
	 * 
	 * @param saleOrgId
	 * @param invyDetailInfoVO
	 */
	private static void setDefaultStockOrgAndWarehouse(long saleOrgId, InventoryDetailInfoVO invyDetailInfoVO) {
		// Picks the first org returned by getAllToOrg for the sales org, but prefers the sales org
		// itself when it is in the list. For example, with [200, 100]: sales org 100 gives 100,
		// sales org 300 gives 200. An empty list leaves the VO unchanged.
		List<Long> orgIdList = OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId);
		if (!CommonUtils.isNull(orgIdList)) {
			long stockOrgId = orgIdList.get(0);
			if (orgIdList.contains(saleOrgId)) {
				stockOrgId = saleOrgId;
			}
			invyDetailInfoVO.setStockOrgId(stockOrgId);
		}
	}

	/**
	 * 订单预分配库存参数
	 * 
	 * @param billDynObjList
	 * @return
	 */
	private static List<JSONObject> buildAllotParamJsonListByBill(List<DynamicObject> billDynObjList) {
		// An empty input yields an empty list.
		List<JSONObject> paramJsonList = new ArrayList<>(20);
		if (CommonUtils.isNull(billDynObjList)) {
			return paramJsonList;
		}
		Set<Long> saleOrgIdSet = billDynObjList.stream().map(r -> r.getLong("saleorgid_id")).collect(Collectors.toSet());
		// Allot switches are loaded once for the distinct sales orgs.
		Map<Long, Boolean> isAllotMap = CustomerParamsUtil.isAllot(saleOrgIdSet);
		for (DynamicObject billDynObj : billDynObjList) {
			// 销售渠道
			long orderChannelId = DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid");
			long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
			// 是否启用调拨库存
			boolean isAllot = isAllotMap.get(saleOrgId);
			// Bills without allot enabled, without a sales org or without an order channel are
			// left out entirely.
			if (isAllot && saleOrgId > 0 && orderChannelId > 0) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("requestTime", billDynObj.getDate("orderdate"));
				jsonObj.put("channelId", DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid"));
				jsonObj.put("saleOrgId", DynamicObjectUtils.getPkValue(billDynObj, "saleorgid"));
				jsonObj.put("billEntity", "ocbsoc_saleorder");
				// billId and billNo let the allot service relate its records to this sales order.
				jsonObj.put("billId", billDynObj.getPkValue());
				jsonObj.put("billNo", billDynObj.getString("billno"));

				DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
				JSONArray subParamArray = buildAllotParamJsonByEntry(entryColl);
				// subParamList is set only when at least one sub-entry qualifies; otherwise the
				// bill's parameter is sent without it.
				if (!CommonUtils.isNull(subParamArray)) {
					jsonObj.put("subParamList", subParamArray);
				}
				paramJsonList.add(jsonObj);
			}
		}
		return paramJsonList;
	}

	/**
	 * 构建调拨数据
	 * 
	 * @param entryColl
	 * @return
	 */
	private static JSONArray buildAllotParamJsonByEntry(DynamicObjectCollection entryColl) {
		// Produces one JSON object per sub-entry of each qualifying entry, repeating the entry's
		// id, seq, item, unit and aux property in each object. Unlike getInventoryMatchParamVO, it
		// also requires a positive material id.
		JSONArray subParamArray = new JSONArray(10);
		for (DynamicObject entryDynObj : entryColl) {
			long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
			long materialId = DynamicObjectUtils.getPkValue(entryDynObj, "materialid");
			long auxptyId = DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid");
			long baseUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "baseunit");
			BigDecimal baseUnitQty = entryDynObj.getBigDecimal("approvebaseqty");
			if (itemId > 0 && materialId > 0 && baseUnitId > 0 && BigDecimal.ZERO.compareTo(baseUnitQty) != 0) {
				
				DynamicObjectCollection subEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
				for (DynamicObject subEntryDynObj : subEntryColl) {
					JSONObject subJsonObj = new JSONObject();
					subJsonObj.put("entryId", entryDynObj.getPkValue());
					subJsonObj.put("entrySeq", entryDynObj.getString("seq"));
					
					subJsonObj.put("subEntryId", subEntryDynObj.getPkValue());
					subJsonObj.put("subEntrySeq", subEntryDynObj.getString("seq"));
					
					subJsonObj.put("itemId", itemId);
					subJsonObj.put("baseUnitId", baseUnitId);
					subJsonObj.put("auxptyId", auxptyId);
					subJsonObj.put("stockOrgId", DynamicObjectUtils.getPkValue(subEntryDynObj, "sub_stockorgid"));
					subJsonObj.put("warehouseId", DynamicObjectUtils.getPkValue(subEntryDynObj, "sub_warehouseid"));
					subJsonObj.put("baseQty", subEntryDynObj.getBigDecimal("sub_baseqty"));
					subParamArray.add(subJsonObj);
				}
			}
		}
		return subParamArray;
	}

	/**
	 * 根据订单销售组织获取是否启用分仓方案
	 *
	 * @param billDynObjs
	 * @return Map<Long, Boolean> Key:销售组织，Value:是否启用
	 */
	private static Map<Long, Boolean> getInventoryMatchMap(DynamicObject[] billDynObjs) {

		// Duplicate sales orgs collapse in the set, so parameters are read once for each distinct
		// org.
		Set<Long> saleOrgIdSet = new HashSet<>(billDynObjs.length);
		for (DynamicObject billDynObj : billDynObjs) {
			long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
			saleOrgIdSet.add(saleOrgId);
		}
		return CustomerParamsUtil.isInventoryMatch(saleOrgIdSet);
	}
}
