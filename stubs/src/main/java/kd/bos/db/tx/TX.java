// Stand-in for the platform's transactions (kd.bos.db.tx.TX): a new transaction over the in-memory store.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(DataStore.snapshot());
    }
}
