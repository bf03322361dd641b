// Stand-in for the platform's operation result (kd.bos.entity.operate.result.OperationResult): the bills that passed and the errors of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /** Takes in the other result's successes and errors; a null result adds nothing. */
    public void mergeOperateResult(OperationResult other) {
        if (other != null) {
            successPkIds.addAll(other.successPkIds);
            allErrorInfo.addAll(other.allErrorInfo);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
