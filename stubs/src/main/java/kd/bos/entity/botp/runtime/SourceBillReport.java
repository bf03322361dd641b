// Stand-in for the platform's push report of one source bill (kd.bos.entity.botp.runtime.SourceBillReport).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }

    public boolean isSuccess() {
        return linkEntityRowReports.isEmpty();
    }

    public String getFailMessage() {
        return linkEntityRowReports.stream().map(r -> r.getRowInfo(this) + r.getFailMessage()).collect(Collectors.joining(";"));
    }
}
