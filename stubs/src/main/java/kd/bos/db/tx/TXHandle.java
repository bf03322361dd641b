// Stand-in for the platform's transaction handle (kd.bos.db.tx.TXHandle): closing it after markRollback puts the store back as it was at begin.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> begin;
    private boolean rollback;

    TXHandle(Map<String, Map<Object, DynamicObject>> begin) {
        this.begin = begin;
    }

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
