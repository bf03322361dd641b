// Stand-in for the platform's direct delete (kd.bos.servicehelper.operation.DeleteServiceHelper), from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (Object id : DataStore.ids(entityName, filters)) {
            count += DataStore.remove(entityName, id) ? 1 : 0;
        }
        return count;
    }
}
