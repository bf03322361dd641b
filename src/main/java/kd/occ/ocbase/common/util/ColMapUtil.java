/*
 * Resolves a field expression against an entity's metadata to a full property path, or null when
 * the expression is not a plain field. A single name is looked up in the entity and prefixed with
 * the names of its enclosing entries. A dotted name is walked entry by entry from the header and
 * returned unchanged if every step matches.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 字段映射工具类
 */
public class ColMapUtil {

    private ColMapUtil() {
    }

    /**
     * 表达式为实体的单个字段时返回其完整属性名（分录字段带分录路径，如 entryentity.qty），否则（公式、常量、基础资料的属性等）返回null
     */
    public static String getFullPropName(MainEntityType entityType, String expression) {
        if (entityType == null || StringUtils.isEmpty(expression)) {
            return null;
        }
        // Blank input was rejected above; the split is on a literal dot.
        String[] names = expression.trim().split("\\.");
        if (names.length == 1) {
            IDataEntityProperty property = entityType.findProperty(names[0]);
            if (property == null || property instanceof EntryProp) {
                return null;
            }
            String fullName = property.getName();
            // Climbs parent types while they are entries, prepending each entry name, e.g. qty
            // inside entry entryentity becomes entryentity.qty; the loop stops at the first
            // non-entry parent, whose name is not added.
            for (EntityType type = (EntityType) property.getParent(); type instanceof EntryType; type = type.getParent()) {
                fullName = String.join(".", type.getName(), fullName);
            }
            return fullName;
        }
        DynamicObjectType type = entityType;
        // Every segment but the last must name an entry, and each step descends into that entry's
        // row type, so a base data path such as customer.name yields null.
        for (int i = 0; i < names.length - 1; i++) {
            IDataEntityProperty property = type.getProperties().get(names[i]);
            if (!(property instanceof EntryProp)) {
                return null;
            }
            type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        IDataEntityProperty property = type.getProperties().get(names[names.length - 1]);
        // The last segment must be a non-entry field; the trimmed input is returned as is because
        // it already holds the full path.
        return property == null || property instanceof EntryProp ? null : expression.trim();
    }
}
