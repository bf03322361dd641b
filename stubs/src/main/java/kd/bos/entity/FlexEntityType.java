// Stand-in for the platform's flex type (kd.bos.entity.FlexEntityType): one field "<flex field>__<flexfield>" per flex
// property (base data, or text for hand-entered values); its objects are stored as value combinations in the entity it is named after.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.flex.FlexProperty;

public class FlexEntityType extends BasedataEntityType {
    private final List<FlexProperty> flexProperties;

    public FlexEntityType(String name, List<FlexProperty> flexProperties) {
        super(name);
        this.flexProperties = flexProperties;
        addProperty(new PrimaryKey());
    }

    public List<FlexProperty> getFlexProperties() {
        return flexProperties;
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) getProperty("id");
    }

    private static class PrimaryKey extends DynamicProperty implements ISimpleProperty {
        PrimaryKey() {
            super("id", Long.class, 0L);
        }
    }
}
