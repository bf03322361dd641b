/*
 * Copies field values between a mobile entity and a PC entity using enabled mapping settings
 * stored in ocdbd_mobextend. Each public method reloads the setting through loadMobExtendInfo and
 * walks its entryentity rows, which pair a mobcol field with a pccol field. The copy methods skip
 * any pair whose field is missing on either side. They return without change when no setting or no
 * rows exist.
 */
package kd.occ.ocbase.business.mobextends;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 关于手机端扩展
 *
 */
public class MobExtendHelper {

    /**
     * 加载手机扩展配置
     * @param mobEntity
     * @param pcEntity
     * @return
     */
    public static DynamicObject loadMobExtendInfo(String mobEntity, String pcEntity) {
        // A setting matches only when both entity names match and enable is set. Callers treat a
        // null result as no mapping.
        QFilter filter = new QFilter("mobentity", "=", mobEntity);
        filter.and("pcentity", "=", pcEntity);
        filter.and("enable", "=", Checked.YES.toString());

        return BusinessDataServiceHelper.loadSingle("ocdbd_mobextend", filter.toArray());
    }

    /**
     * 获取手机与PC扩展字段对应关系
     * @param mobEntity 手机实体
     * @param pcEntity  PC实体
     * @return
     */
    public static Map<String, String> getExtColsMap(String mobEntity, String pcEntity){
        // Keys are mobile field names and values are PC field names. An empty map is returned when
        // no setting or no rows exist.
        Map<String, String> extCols = new HashMap<>();

        DynamicObject mobExtend = loadMobExtendInfo(mobEntity, pcEntity);
        if(mobExtend == null)
            return extCols;

        DynamicObjectCollection entryEntity = mobExtend.getDynamicObjectCollection("entryentity");
        if(entryEntity == null || entryEntity.isEmpty())
            return extCols;

        for(DynamicObject setEntry : entryEntity){
            // If two rows share a mobcol, the later row overwrites the earlier one.
            extCols.put(setEntry.getString("mobcol"), setEntry.getString("pccol"));
        }

        return extCols;
    }

    /**
     * 将实体字段扩展值、设置为移动端实体的字段数据
     * @param mobEntry 移动平台动态对象(for direct set value)->Consistent with entity field
     * @param pcEntry PC实体字段数据
     */
    public static void setOrmExtToMobExt(DynamicObject mobEntry, DynamicObject pcEntry, String mobEntity, String pcEntity){
        DynamicObject mobExtend = loadMobExtendInfo(mobEntity, pcEntity);
        if(mobExtend == null)
            return;

        DynamicObjectCollection entryEntity = mobExtend.getDynamicObjectCollection("entryentity");
        if(entryEntity == null || entryEntity.isEmpty())
            return;

        for(DynamicObject setEntry : entryEntity){
            // A row naming a field absent from either object is ignored rather than applied.
            if(!mobEntry.containsProperty(setEntry.getString("mobcol")) || !pcEntry.containsProperty(setEntry.getString("pccol")))
                continue;

            // The direction is PC to mobile: the PC value overwrites the mobile field.
            mobEntry.set(setEntry.getString("mobcol"), pcEntry.get(setEntry.getString("pccol")));
        }
    }

    /**
     * 将手机端实体扩展字段设置为实体数据
     * @param mobEntry 移动平台扩展值->Consistent with entity field
     * @param pcEntry PC实体字段数据
     */
    public static void setMobExtToOrmExt(DynamicObject mobEntry, DynamicObject pcEntry, String mobEntity, String pcEntity){
        DynamicObject mobExtend = loadMobExtendInfo(mobEntity, pcEntity);
        if(mobExtend == null)
            return;

        DynamicObjectCollection entryEntity = mobExtend.getDynamicObjectCollection("entryentity");
        if(entryEntity == null || entryEntity.isEmpty())
            return;

        for(DynamicObject setEntry : entryEntity){
            if(!mobEntry.containsProperty(setEntry.getString("mobcol")) || !pcEntry.containsProperty(setEntry.getString("pccol")))
                continue;

            // This is the reverse of setOrmExtToMobExt: the mobile value overwrites the PC field.
            pcEntry.set(setEntry.getString("pccol"), mobEntry.get(setEntry.getString("mobcol")));
        }
    }

    /**
     * Writes through model.setValue instead of setting the object directly, and checks mobcol
     * against the model's data entity. Unlike the other methods, it returns early on empty entity
     * names or a null model or data.
     */
    public static void loadMobExtend(IDataModel model, String mobEntity, DynamicObject data, String pcEntity){
        if(StringUtils.isEmpty(mobEntity) || StringUtils.isEmpty(pcEntity) || model==null || data == null)
            return;

        DynamicObject mobExtend = loadMobExtendInfo(mobEntity, pcEntity);
        if(mobExtend == null)
            return;

        DynamicObjectCollection entryEntity = mobExtend.getDynamicObjectCollection("entryentity");
        if(entryEntity == null || entryEntity.isEmpty())
            return;

        for(DynamicObject setEntry : entryEntity){
            if(!model.getDataEntity().containsProperty(setEntry.getString("mobcol")) || !data.containsProperty(setEntry.getString("pccol")))
                continue;

            // PC values from data are written into the mobile model field by field, one row of the
            // setting at a time.
            model.setValue(setEntry.getString("mobcol"), data.get(setEntry.getString("pccol")));
        }

    }

}
