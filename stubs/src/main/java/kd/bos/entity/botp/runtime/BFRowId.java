// Stand-in for the platform's row address in a BOTP link (kd.bos.entity.botp.runtime.BFRowId): table, bill and entry row.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
