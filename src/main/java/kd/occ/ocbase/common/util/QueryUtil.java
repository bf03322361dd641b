/*
 * Loads platform data packages by filter, picking a cached all-field load or a load limited to the
 * named fields.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询工具类
 */
public class QueryUtil {

    private QueryUtil() {
    }

    /**
     * 加载符合条件的数据包，字段为空时加载全部字段
     */
    public static DynamicObject[] load(String entityName, QFilter[] filters, String[] fields) {
        // Null or empty fields take the cached path, and the values of the returned map become the
        // array.
        if (fields == null || fields.length == 0) {
            return BusinessDataServiceHelper.loadFromCache(entityName, filters).values().toArray(new DynamicObject[0]);
        }
        // Fields {"id", "name"} are passed as "id,name".
        return BusinessDataServiceHelper.load(entityName, String.join(",", fields), filters);
    }

    /**
     * 按条件加载一个完整数据包，没有时返回null
     */
    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityNumber, filters);
    }
}
