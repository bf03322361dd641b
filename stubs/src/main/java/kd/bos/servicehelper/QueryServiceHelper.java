// Stand-in for the platform's query service (kd.bos.servicehelper.QueryServiceHelper), over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.ids(entityName, filters).isEmpty();
    }

    /**
     * The orderBys argument is ignored here, so the ids keep the store's order instead of being
     * sorted as the platform would sort them.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = DataStore.ids(entityName, filters);
        return top >= 0 && ids.size() > top ? ids.subList(0, top) : ids;
    }

    /** The query's rows as a data set: one field per select item (its alias or path), typed from the entity's metadata. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys);
        List<Field> fields = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new Field(parts[parts.length - 1], DataSetDataType.getDataType(typeOf(entityName, parts[0]))));
            }
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] value = new Object[fields.size()];
            for (int i = 0; i < value.length; i++) {
                value[i] = row.get(fields.get(i).getName());
            }
            values.add(value);
        }
        return new ListDataSet(new RowMeta(fields.toArray(new Field[0])), values);
    }

    /** The Java type of a select item: a constant's, or that of the property the path ends on (an entry or base data gives its id's). */
    private static Class<?> typeOf(String entityName, String path) {
        if (DataStore.isConstant(path)) {
            return DataStore.constant(path).getClass();
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        String[] segs = path.split("\\.");
        Class<?> result = Long.class;
        for (int i = segs.length > 1 && segs[0].equalsIgnoreCase(entityName) ? 1 : 0; i < segs.length; i++) {
            IDataEntityProperty p = type.getProperties().get(segs[i]);
            if (p instanceof EntryProp || p instanceof BasedataProp) {
                type = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : ((BasedataProp) p).getComplexType();
                result = type.getProperties().get("id").getPropertyType();
            } else {
                return p == null ? Object.class : p.getPropertyType();
            }
        }
        return result;
    }
}
