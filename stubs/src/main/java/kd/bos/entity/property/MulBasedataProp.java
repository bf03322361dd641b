// Stand-in for the platform's multi-select base-data field (kd.bos.entity.property.MulBasedataProp): rows holding fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, Object.class, null);
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new DynamicProperty("pkid", Long.class, 0L));
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        itemType.addProperty(new DynamicProperty("fbasedataid_id", Object.class, 0L));
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
