// Stand-in for the platform's entity type of a bill, base data or entry (kd.bos.entity.EntityType).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    public EntityType getParent() {
        return (EntityType) getParentType();
    }
}
