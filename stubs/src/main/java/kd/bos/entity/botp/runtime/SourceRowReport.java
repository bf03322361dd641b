// Stand-in for the platform's report of one source row a push could not convert (kd.bos.entity.botp.runtime.SourceRowReport).
package kd.bos.entity.botp.runtime;

public class SourceRowReport {
    private final int seq;
    private final String failMessage;

    public SourceRowReport(int seq, String failMessage) {
        this.seq = seq;
        this.failMessage = failMessage;
    }

    /** Entry rows have no sub-entry row. */
    public Object getSubEntryId() {
        return null;
    }

    public int getSubEntrySeq() {
        return 0;
    }

    public String getRowInfo(SourceBillReport billReport) {
        return String.format("单据%s第%d行：", billReport.getBillNo(), seq);
    }

    public String getFailMessage() {
        return failMessage;
    }
}
