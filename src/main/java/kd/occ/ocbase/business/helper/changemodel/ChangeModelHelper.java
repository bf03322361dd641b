/*
 * Reads entity metadata to decide which fields a change log records and which child entities a
 * bill has. The header variant filters the type's own properties. The entry variant finds the
 * entry among the main entity's entities and applies the same filter. getChildEntities lists the
 * entities other than the bill itself. The entry variant and getChildEntities cast the type to
 * MainEntityType.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 变更单元数据辅助类
 */
public class ChangeModelHelper {

    private ChangeModelHelper() {
    }

    /**
     * 单据头可记录变更日志的字段：除主键、基础资料id、分录和多选基础资料外的字段
     */
    public static String[] getCanLogProperty(DynamicObjectType xBillType) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : xBillType.getProperties()) {
            String name = property.getName();
            // The filter skips id, seq, entries, multi-select basedata, and any name ending in _id
            // whose stem is a basedata property. For example, customer_id is skipped when customer
            // is basedata. A field x_id with no basedata x is kept.
            if (!"id".equals(name) && !"seq".equals(name) && !(property instanceof EntryProp) && !(property instanceof MulBasedataProp)
                    && !(name.endsWith("_id") && xBillType.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp)) {
                fields.add(name);
            }
        }
        return fields.toArray(new String[0]);
    }

    /**
     * 分录可记录变更日志的字段
     */
    public static String[] getCanLogProperty(DynamicObjectType xBillType, String entryKey) {
        EntityType entryType = ((MainEntityType) xBillType).getAllEntities().get(entryKey);
        // An unknown entry key gives null rather than an empty array.
        return entryType == null ? null : getCanLogProperty(entryType);
    }

    /**
     * 单据的全部分录及子分录
     */
    public static List<EntityType> getChildEntities(DynamicObjectType xBillType) {
        List<EntityType> entities = new ArrayList<>(((MainEntityType) xBillType).getAllEntities().values());
        // The bill's own type is taken out of the list, so only entries and sub-entries remain.
        entities.remove(xBillType);
        return entities;
    }
}
