// Stand-in for the platform's BOTP table definition (kd.bos.entity.botp.runtime.TableDefine).
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
