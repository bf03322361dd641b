/*
 * Gives the display name of a header or entry field, falling back to the field key when the field
 * or its name is missing or empty.
 */
package kd.occ.ocbase.business.helper.changemodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 元数据辅助类：字段显示名称
 */
public class MetaDataHelper {

    private MetaDataHelper() {
    }

    /**
     * 单据头字段的显示名称，无名称时返回字段标识
     */
    public static String getPropertyAlias(IDataEntityType billType, String fieldKey) {
        IDataEntityProperty property = billType.getProperties().get(fieldKey);
        // A missing property, a null name and an empty name all give fieldKey back.
        return property == null || property.getDisplayName() == null || property.getDisplayName().isEmpty()
                ? fieldKey : property.getDisplayName().toString();
    }

    /**
     * 分录字段的显示名称
     */
    public static String getEntryPropertyAlias(IDataEntityType billType, String entryKey, String fieldKey) {
        EntityType entryType = ((MainEntityType) billType).getAllEntities().get(entryKey);
        // An unknown entry key also falls back to fieldKey; billType must be a MainEntityType for
        // the cast.
        return entryType == null ? fieldKey : getPropertyAlias(entryType, fieldKey);
    }
}
