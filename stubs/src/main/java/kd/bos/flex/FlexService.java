// Stand-in for the platform's flex service (kd.bos.flex.FlexService): the flex properties a base-data object uses, and
// value combinations stored once each (the same combination gets the id it was given before).
package kd.bos.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlexService {
    /** Ids of the flex properties in the object's field of that name (a header field, or an entry's). */
    public static List<Long> getBaseUseFlexProperties(String entityNumber, long pk, String propName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String path = propName;
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type && entity.getProperties().containsKey(propName)) {
                path = entity.getName() + "." + propName;
            }
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, path, new QFilter("id", "=", pk).toArray())) {
            if (row.getLong(path) != 0) {
                ids.add(row.getLong(path));
            }
        }
        return ids;
    }

    public static long saveFlexData(FlexEntityType type, FlexEntireData data) {
        Map<String, Object> value = data.getFlexValue();
        for (DynamicObject stored : ORM.create().query(type.getName(), null)) {
            if (value.equals(JSON.parseObject(stored.getString("value")))) {
                return stored.getLong("id");
            }
        }
        DynamicObject combination = BusinessDataServiceHelper.newDynamicObject(type.getName());
        combination.set("value", SerializationUtils.toJsonString(value));
        SaveServiceHelper.save(new DynamicObject[]{combination});
        return combination.getLong("id");
    }
}
