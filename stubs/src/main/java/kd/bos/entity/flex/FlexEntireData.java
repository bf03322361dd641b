// Stand-in for the platform's flex value (kd.bos.entity.flex.FlexEntireData): flexfield -> value (a base-data id or the
// entered text, as text) of the properties set on a flex object.
package kd.bos.entity.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;

public class FlexEntireData {
    private final Map<String, Object> flexValue = new LinkedHashMap<>();

    public void setFlexData(FlexEntityType type, DynamicObject data) {
        flexValue.clear();
        for (IDataEntityProperty p : type.getProperties()) {
            boolean ref = p instanceof BasedataProp;
            if (p.getName().contains("__") && (ref || p.getPropertyType() == String.class)) {
                Object value = data.get(ref ? p.getName() + "_id" : p.getName());
                if (value != null && !"".equals(value.toString()) && !"0".equals(value.toString())) {
                    flexValue.put(p.getName().split("__")[1], value.toString());
                }
            }
        }
    }

    public Map<String, Object> getFlexValue() {
        return flexValue;
    }
}
