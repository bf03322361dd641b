// Stand-in for the platform's BOTP link (kd.bos.entity.botp.runtime.BFRow): a target row and the source row it came from.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId sId;
    private final BFRowId id;

    public BFRow(BFRowId sId, BFRowId id) {
        this.sId = sId;
        this.id = id;
    }

    public BFRowId getSId() {
        return sId;
    }

    public BFRowId getId() {
        return id;
    }
}
