// Stand-in for the platform's convert-rule link policy (kd.bos.entity.botp.LinkEntityPolicy): the source entry a rule pushes row by row.
package kd.bos.entity.botp;

public class LinkEntityPolicy {
    private final String sourceEntryKey;

    public LinkEntityPolicy(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }
}
