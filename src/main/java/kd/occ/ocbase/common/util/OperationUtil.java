/*
 * Runs the save operation on a batch of data packages and collapses any errors into one
 * semicolon-terminated string.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作执行工具类
 */
public class OperationUtil {

    private OperationUtil() {
    }

    /**
     * 执行保存操作，返回错误信息，成功返回空串
     */
    public static String executeSaveOperate(String entityNumber, List<DynamicObject> objs) {
        // An empty batch skips the call entirely and counts as success.
        if (objs.isEmpty()) {
            return "";
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber,
                objs.toArray(new DynamicObject[0]), OperateOption.create());
        StringBuilder sb = new StringBuilder();
        // Only per-item error messages are collected, not the overall result message, so an empty
        // string means no error info was reported.
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            sb.append(error.getMessage()).append(';');
        }
        return sb.toString();
    }
}
