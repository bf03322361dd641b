// Stand-in for the platform's ORM (kd.bos.orm.ORM): whole objects, with their entries and base data, from the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The stored objects with a header or entry row matching the filters. */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        for (Object id : DataStore.ids(entityName, filters)) {
            result.add(DataStore.find(entityName, id));
        }
        return result;
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObjectCollection result = query(entityName, filters);
        return result.isEmpty() ? null : result.get(0);
    }
}
