// Stand-in for the platform's push result (kd.bos.entity.botp.runtime.ConvertOperationResult): reports and the unsaved target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public String getMessage() {
        return isSuccess() ? "" : "部分源单行未能下推。";
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return targets;
    }
}
