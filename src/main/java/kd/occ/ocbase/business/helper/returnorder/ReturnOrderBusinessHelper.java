/*
 * Pushes return orders through BotpHelper into channel in bills, channel out bills, further return
 * orders or sale orders, and picks a channel's default warehouse. Each push method runs the same
 * steps in order. It selects the itementry rows, converts them into target bills while collecting
 * conversion messages in one result, and hands those bills to a BotpHelper auto-processing call.
 * It then merges that call's result into the conversion result and logs the bill count and elapsed
 * milliseconds. getDefaultWarehouse is shared by the return-warehouse lookup and takes the flag
 * field to test.
 */
package kd.occ.ocbase.business.helper.returnorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.BotpHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;

public class ReturnOrderBusinessHelper {

	private static Log log = LogFactory.getLog(ReturnOrderBusinessHelper.class);

	private ReturnOrderBusinessHelper() {
	}

	/**
	 * 自动创建渠道入仓单
	 * 
	 * @param billDynObjs
	 */
	public static OperationResult autoPushChannelInBill(DynamicObject[] billDynObjs) {
		// On this guard the method returns null rather than an empty OperationResult, so callers
		// must null-check.
		if (CommonUtils.isNull(billDynObjs)) {
			return null;
		}
		long begin = System.currentTimeMillis();
		// Only rows of the itementry entry of the given bills are offered for conversion.
		List<ListSelectedRow> needPushRowList = BotpHelper.getPushSelectRowList(billDynObjs, "itementry");
		// This result is created before conversion so getConvertResultBill can record into it. The
		// merge below then adds the submit step, so the returned object covers both stages.
		OperationResult pushOperationResult = new OperationResult();
		List<DynamicObject> channelInBillList = BotpHelper.getConvertResultBill(needPushRowList, "ocbsoc_returnorder",
				"ococic_channelinbill", "1439239821355930624", pushOperationResult);
		// The target entry name and two target field names passed here differ per target type.
		// Keep them consistent with the destination entity.
		OperationResult operationResult = BotpHelper.autoSubmitConvertDestBill("ococic_channelinbill", channelInBillList,
				"billentry", "sourceid", "sourcecode");
		pushOperationResult.mergeOperateResult(operationResult);
		log.info("ReturnOrderBusinessHelper.autoPushChannelInBill billcount:" + billDynObjs.length + " costTime:"
				+ (System.currentTimeMillis() - begin));
		return pushOperationResult;
	}

	/**
	 * 自动创建渠道出仓单
	 * 
	 * @param billDynObjs
	 */
	public static OperationResult autoPushChannelOutBill(DynamicObject[] billDynObjs) {
		if (CommonUtils.isNull(billDynObjs)) {
			return null;
		}
		long begin = System.currentTimeMillis();
		List<ListSelectedRow> needPushRowList = BotpHelper.getPushSelectRowList(billDynObjs, "itementry");
		OperationResult pushOperationResult = new OperationResult();
		List<DynamicObject> channelOutBillList = BotpHelper.getConvertResultBill(needPushRowList, "ocbsoc_returnorder",
				"ococic_channeloutbill", "1439253239756507136", pushOperationResult);
		// Channel out bills go through autoAditConvertDestBill instead of
		// autoSubmitConvertDestBill, with srcbillid and srcbillnumber as field names.
		OperationResult operationResult = BotpHelper.autoAditConvertDestBill("ococic_channeloutbill", channelOutBillList,
				"billentry", "srcbillid", "srcbillnumber");
		pushOperationResult.mergeOperateResult(operationResult);
		log.info("ReturnOrderBusinessHelper.autoPushChannelOutBill billcount:" + billDynObjs.length + " costTime:"
				+ (System.currentTimeMillis() - begin));
		return pushOperationResult;
	}

	/**
	 * 自动创建退货单
	 * 
	 * @param billDynObjs
	 */
	public static OperationResult autoPushReturnOrderBill(DynamicObject[] billDynObjs) {
		if (CommonUtils.isNull(billDynObjs)) {
			return null;
		}
		long begin = System.currentTimeMillis();
		List<ListSelectedRow> needPushRowList = BotpHelper.getPushSelectRowList(billDynObjs, "itementry");
		OperationResult pushOperationResult = new OperationResult();
		// Source and target entity are both ocbsoc_returnorder, so new return orders are generated
		// from existing ones.
		List<DynamicObject> returnOrderList = BotpHelper.getConvertResultBill(needPushRowList, "ocbsoc_returnorder",
				"ocbsoc_returnorder", "1439726115378974720", pushOperationResult);
		OperationResult operationResult = BotpHelper.autoSubmitConvertDestBill("ocbsoc_returnorder", returnOrderList,
				"itementry", "srcbillid", "srcbillnumber");
		pushOperationResult.mergeOperateResult(operationResult);
		log.info("ReturnOrderBusinessHelper.autoPushReturnOrderBill billcount:" + billDynObjs.length + " costTime:"
				+ (System.currentTimeMillis() - begin));
		return pushOperationResult;
	}

	/**
	 * 自动创建销售订单
	 * 
	 * @param billDynObjs
	 */
	public static OperationResult autoPushSaleOrderBill(DynamicObject[] billDynObjs) {
		if (CommonUtils.isNull(billDynObjs)) {
			return null;
		}
		long begin = System.currentTimeMillis();
		List<ListSelectedRow> needPushRowList = BotpHelper.getPushSelectRowList(billDynObjs, "itementry");
		OperationResult pushOperationResult = new OperationResult();
		// The target here is ocbsoc_saleorder, using the same itementry entry and source field
		// names as the return-order push.
		List<DynamicObject> saleOrderList = BotpHelper.getConvertResultBill(needPushRowList, "ocbsoc_returnorder",
				"ocbsoc_saleorder", "1439736802482354176", pushOperationResult);
		OperationResult operationResult = BotpHelper.autoSubmitConvertDestBill("ocbsoc_saleorder", saleOrderList,
				"itementry", "srcbillid", "srcbillnumber");
		pushOperationResult.mergeOperateResult(operationResult);
		log.info("ReturnOrderBusinessHelper.autoPushSaleOrderBill billcount:" + billDynObjs.length + " costTime:"
				+ (System.currentTimeMillis() - begin));
		return pushOperationResult;
	}

	/**
	 * 默认的退货仓
	 * 
	 * @param channelId
	 * @return
	 */
	public static long getDefaultReturnWarehouse(long channelId) {
		// Uses isreturn as the flag that marks a channel's return warehouse.
		return getDefaultWarehouse(channelId, "isreturn");
	}

	/**
	 * Returns 0 when channelId is 0 or no audited warehouse is owned by the channel. Otherwise it
	 * returns the first flagged warehouse, falling back to the first row. For example, rows
	 * A(false), B(true), C(true) give B, and rows A(false), C(false) give A.
	 */
	public static long getDefaultWarehouse(long channelId, String warehouseField) {
		long channelWarehouseId = 0;
		if (channelId == 0) {
			return channelWarehouseId;
		}

		QFilter filter = new QFilter("ownerchannelid", "=", channelId);
		// Warehouses that are not in audited status are never candidates.
		filter.and("status", "=", StatusEnum.AUDIT.getValue());
		DynamicObjectCollection dynObjColl = QueryServiceHelper.query("ococic_warehouse",
				String.join(",", "id", warehouseField), filter.toArray());
		if (!CollectionUtils.isEmpty(dynObjColl)) {
			// 默认取第一个仓库，若有标记为指定字段的仓库则取该仓库
			channelWarehouseId =  dynObjColl.get(0).getLong("id");
			for (DynamicObject dynObj : dynObjColl) {
				if (dynObj.getBoolean(warehouseField)) {
					channelWarehouseId =  dynObj.getLong("id");
					// The break keeps the first flagged warehouse in query order when several are
					// flagged.
					break;
				}
			}
		}

		return channelWarehouseId;
	}

}
