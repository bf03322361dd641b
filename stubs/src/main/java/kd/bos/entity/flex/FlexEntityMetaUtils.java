// Stand-in for the platform's flex metadata (kd.bos.entity.flex.FlexEntityMetaUtils): flex properties from bd_auxproperty and
// the flex type of a flex field built from them.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FlexEntityMetaUtils {
    /** The stored aux properties of those ids, in that order. */
    public static List<FlexProperty> getFlexProperty(List<Long> ids) {
        List<FlexProperty> result = new ArrayList<>();
        for (DynamicObject auxProperty : BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bd_auxproperty").values()) {
            result.add(new FlexProperty(auxProperty));
        }
        return result;
    }

    public static FlexEntityType getBasedataPropFlexEntityType(String entityNumber, String propName, int flexTypeId, List<Long> flexPropertyIds) {
        FlexProp prop = (FlexProp) EntityMetadataCache.getDataEntityType(entityNumber).findProperty(propName);
        List<FlexProperty> flexProperties = getFlexProperty(flexPropertyIds);
        FlexEntityType type = new FlexEntityType(prop.getBaseEntityId(), flexProperties);
        for (FlexProperty flexProperty : flexProperties) {
            String name = propName + "__" + flexProperty.getFlexField();
            if (flexProperty.valueSource == null) {
                type.addProperty(new DynamicProperty(name, String.class, ""));
            } else {
                type.addProperty(new BasedataProp(name, flexProperty.valueSource));
                type.addProperty(new DynamicProperty(name + "_id", Object.class, 0L));
            }
        }
        return type;
    }
}
