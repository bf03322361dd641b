// Stand-in for the platform's database access (kd.bos.db.DB): the id sequence shared by every table.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    public static long genLongId(String tableName) {
        return SEQUENCE.incrementAndGet();
    }
}
