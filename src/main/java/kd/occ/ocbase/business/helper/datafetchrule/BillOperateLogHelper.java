/*
 * Records which source bills have had an operation logged in ocdbd_billoperatelog, and removes
 * those records again. The save path first queries the existing log rows for the given entity, ids
 * and operation. It keys those rows by entity, id, operation and data type, then creates only the
 * missing rows, one with data type "B" and one with "A" per bill. Deletion drops every row that
 * matches the entity, ids and operation, whatever its data type.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * Description: 指标补偿历史记录帮助类 <br>
 */
public class BillOperateLogHelper {

    /**
     * Only static methods are offered; the private constructor blocks instantiation.
     */
    private BillOperateLogHelper() {

    }

    /**
     * 批量保存单据操作记录
     * @param srcBillIds 单据Id数组
     * @param enityNubmer 单据标识
     * @param operate 操作类型
     * @return String 执行结果
     */
    public static String batchSaveBillOperateLog(Long[] srcBillIds, String enityNubmer, String operate) {
        // An id array that CommonUtils.isNull flags yields an empty result without any query.
        if (CommonUtils.isNull(srcBillIds)) {
            return "";
        }

        QFilter filter = new QFilter("srcbillentity", "=", enityNubmer);
        filter.and(new QFilter("srcbillid", "in", srcBillIds));
        filter.and(new QFilter("operation", "=", operate));
        // Only the four key columns are read, because these rows are used solely to build the
        // lookup keys below.
        DynamicObjectCollection dynObjColl = QueryServiceHelper.query("ocdbd_billoperatelog", String.join(",", "srcbillentity", "srcbillid", "operation", "datatype"), filter.toArray());
        // Each key joins entity, id, operation and data type with "_", for example
        // "billA_101_audit_B". It must be built the same way as rebateKey and poolKey so that
        // existing rows are recognised.
        Map<String, List<DynamicObject>> dynObjMap = dynObjColl.stream()
                .collect(Collectors.groupingBy(
                        obj -> StringUtils.join("_", obj.getString("srcbillentity"), obj.getLong("srcbillid"), obj.getString("operation"), obj.getString("datatype"))));

        List<DynamicObject> dynObjList = new ArrayList(srcBillIds.length);
        StringBuilder sbStr = new StringBuilder();
        for (Long srcBillId : srcBillIds) {
            String rebateKey = StringUtils.join("_", enityNubmer, srcBillId, operate, "B");
            // A bill that already has a "B" row gets no second one, so repeating the call for the
            // same ids adds nothing.
            if (!dynObjMap.containsKey(rebateKey)) {
                dynObjList.add(createDynObj(srcBillId, enityNubmer, operate, "B"));
            }

            String poolKey = StringUtils.join("_", enityNubmer, srcBillId, operate, "A");
            if (!dynObjMap.containsKey(poolKey)) {
                dynObjList.add(createDynObj(srcBillId, enityNubmer, operate, "A"));
            }

            // 批量保存数据
            if (dynObjList.size() >= 50000) {
                // Saving in chunks bounds the list: at two new rows per bill the flush fires after
                // 25,000 bills, and clearing lets the list refill for the next chunk.
                sbStr.append(OperationUtil.executeSaveOperate("ocdbd_billoperatelog", dynObjList));
                dynObjList.clear();
            }
        }

        // Saves the remainder smaller than a full chunk; nothing is saved when every row already
        // existed.
        if (!CommonUtils.isNull(dynObjList)) {
            sbStr.append(OperationUtil.executeSaveOperate("ocdbd_billoperatelog", dynObjList));
        }

        // The result is the concatenated text returned by each save call, or an empty string when
        // nothing was saved.
        return sbStr.toString();
    }

    /**
     * 批量删除单据操作记录
     * @param srcBillIds 单据Id数组
     * @param enityNubmer 单据标识
     * @param operate 操作类型
     */
    public static void batchDeleteBillOperateLog(Long[] srcBillIds, String enityNubmer, String operate) {
        if (CommonUtils.isNull(srcBillIds)) {
            return;
        }

        // 删除补偿操作标识
        QFilter filter = new QFilter("srcbillentity", "=", enityNubmer);
        filter.and(new QFilter("srcbillid", "in", srcBillIds));
        filter.and(new QFilter("operation", "=", operate));
        // Removes all data types for the matching bills in one call, so both the "A" and the "B"
        // rows go.
        DeleteServiceHelper.delete("ocdbd_billoperatelog", filter.toArray());
    }

    /**
     * 创建单据历史操作记录动态对象
     */
    private static DynamicObject createDynObj(Long srcBillId, String enityNubmer, String operate, String dataType) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("ocdbd_billoperatelog");
        dynObj.set("datatype", dataType);
        // operatedate is stamped with the current time when the object is built, not when it is
        // saved.
        dynObj.set("operatedate", KDDateUtils.now());
        dynObj.set("operation", operate);
        dynObj.set("srcbillentity", enityNubmer);
        dynObj.set("srcbillid", srcBillId);
        return dynObj;
    }
}
