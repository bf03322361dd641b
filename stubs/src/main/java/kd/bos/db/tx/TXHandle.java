// Stand-in for the platform's transaction handle (kd.bos.db.tx.TXHandle): closed after markRollback, it puts the store back as it was at begin.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {
    private final Object begin = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(begin);
        }
    }
}
