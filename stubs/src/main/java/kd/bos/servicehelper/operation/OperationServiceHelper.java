// Stand-in for the platform's operation service (kd.bos.servicehelper.operation.OperationServiceHelper): save and delete on the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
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
            DataStore.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pkIds) {
            if (!"delete".equals(operationKey)) {
                throw new KDBizException("不支持的操作" + operationKey);
            }
            if (DataStore.remove(entityNumber, pk)) {
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }
}
