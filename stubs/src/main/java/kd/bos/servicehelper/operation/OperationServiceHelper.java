// Stand-in for the platform's operation service (kd.bos.servicehelper.operation.OperationServiceHelper) on the in-memory store:
// save (checks must-input fields), submit A->B, audit B->C, unsubmit B->A, delete (drafts only); a bill that fails does so alone.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
    /** Operation -> {status it needs, status it leaves, its name}. */
    private static final Map<String, String[]> STATE_RULES = new HashMap<>();

    static {
        STATE_RULES.put("submit", new String[]{"A", "B", "提交"});
        STATE_RULES.put("audit", new String[]{"B", "C", "审核"});
        STATE_RULES.put("unsubmit", new String[]{"B", "A", "撤销提交"});
        STATE_RULES.put("delete", new String[]{"A", null, "删除"});
    }

    /**
     * Runs none of the validators or plugins the platform would run for the operation; the option
     * is ignored.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            Object[] ids = new Object[dataEntities.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = dataEntities[i].getPkValue();
            }
            return executeOperate(operationKey, entityNumber, ids, option);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            String missing = missing(obj);
            if (missing != null) {
                error(result, obj, obj.getPkValue(), String.format("请填写“%s”。", missing));
            } else {
                DataStore.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        // Only the keys in STATE_RULES are known here; any other key throws, where the platform
        // would run the operation defined on the entity.
        String[] rule = STATE_RULES.get(operationKey);
        if (rule == null) {
            throw new KDBizException("不支持的操作" + operationKey);
        }
        OperationResult result = new OperationResult();
        for (Object pk : pkIds) {
            DynamicObject obj = DataStore.find(entityNumber, pk);
            boolean hasStatus = obj != null && obj.containsProperty("billstatus");
            if (obj == null) {
                error(result, null, pk, "数据不存在。");
            } else if (hasStatus && !rule[0].equals(obj.getString("billstatus"))) {
                error(result, obj, pk, String.format("单据状态为%s，不能%s。", obj.getString("billstatus"), rule[2]));
            } else {
                if (rule[1] == null) {
                    DataStore.remove(entityNumber, pk);
                } else if (hasStatus) {
                    obj.set("billstatus", rule[1]);
                    DataStore.save(obj);
                }
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }

    private static void error(OperationResult result, DynamicObject obj, Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo("operate_error", ErrorLevel.Error, pk);
        info.setMessage((obj != null && obj.containsProperty("billno") ? obj.getString("billno") : String.valueOf(pk)) + "：" + message);
        result.addErrorInfo(info);
    }

    /** The caption of the first must-input field left empty on the bill or its rows, or null. */
    private static String missing(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    String missing = missing(row);
                    if (missing != null) {
                        return missing;
                    }
                }
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).isMustInput()) {
                Object v = obj.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName());
                if (v == null || "".equals(v) || v instanceof Number && ((Number) v).doubleValue() == 0) {
                    return p.getDisplayName() == null || p.getDisplayName().isEmpty() ? p.getName() : p.getDisplayName().toString();
                }
            }
        }
        return null;
    }
}
