// Stand-in for the platform's bill type (kd.bos.entity.MainEntityType): the header type and all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The header and every entry and sub-entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The property of that name on the header or on any entry; null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : allEntities.values()) {
            if (entity.getProperties().containsKey(name)) {
                return entity.getProperties().get(name);
            }
        }
        return null;
    }
}
