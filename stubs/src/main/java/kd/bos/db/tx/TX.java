// Stand-in for the platform's transactions (kd.bos.db.tx.TX): a new transaction over the in-memory store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
