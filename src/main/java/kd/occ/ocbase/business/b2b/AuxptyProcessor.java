/*
 * Resolves auxiliary properties (flex-field combinations) for materials and specification
 * combinations for SPUs, reading material, auxiliary property, flex auxiliary data and SPU
 * entities through the ORM and query helpers. Material-side methods build a flex entity type from
 * the flex property on the sales order's auxptyid field, narrowed to the properties enabled on the
 * material. They fill it through fixFlexValue from lists of flexProperty/value maps and save it
 * with FlexService to get a combination id. Name lookups parse a stored combination's JSON value
 * into flexfield-to-value pairs, load the matching auxiliary property rows, and format each pair
 * as a name:value string. SPU-side methods turn each spec map's spumapids JSON into
 * spec-id-to-value-id pairs, which are used to find a matching item or to narrow which values stay
 * selectable.
 */
package kd.occ.ocbase.business.b2b;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.b2b.Auxpty;
import kd.occ.ocbase.common.entity.b2b.AuxptyValue;
import kd.occ.ocbase.common.entity.b2b.FlexEntity;
import kd.occ.ocbase.common.entity.b2b.FlexMeta;
import kd.occ.ocbase.common.entity.b2b.SpuDetail;
import kd.occ.ocbase.common.entity.b2b.SpuGroup;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.JsonUtil;
import kd.occ.ocbase.common.util.StringUtils;

public class AuxptyProcessor {

    private static Log logger = LogFactory.getLog(AuxptyProcessor.class);
    private static final String F_BD_MATERIAL = "bd_material";
    /**
     * Columns read from the material; the methods here only read the auxpty id column, taking one
     * auxiliary property id per returned row.
     */
    private static final String QUERY_MATERIAL_COLS = "id,isuseauxpty,auxptyentry,auxptyentry.auxpty.id,auxptyentry.iscomcontrol,auxptyentry.isaffectinv,auxptyentry.isaffectprice,auxptyentry.isaffectplan";
    private static final String F_BD_FLEXAUXPROP = "bd_flexauxprop";
    private static final String F_BD_AUXPROPERTY = "bd_auxproperty";
    private static final String F_BD_AUXPTYVALUE = "bd_auxptyvalue";
    private static final String F_DBD_SPU = "ocdbd_spu";
    /**
     * Entry entity on the SPU holding its spec maps; each row links an item, an auxiliary property
     * id and a spumapids JSON array.
     */
    private static final String sku_detail = "entryentity_specmap";
    /**
     * Columns loaded by getSpuDetail, which reads only the spec-map id and spumapname from this
     * list.
     */
    private static final String query_spu_cols = "id,name,entryentity_spec,entryentity_spec.specid,entryentity_spec.specvalueid,entryentity_spec.subentryentity_spec,entryentity_spec.subentryentity_spec.specvalueid,entryentity_specmap,entryentity_specmap.id,entryentity_specmap.materielid,entryentity_specmap.auxptyid,entryentity_specmap.itemid,entryentity_specmap.spumapname,entryentity_specmap.spumapnumber";


    public AuxptyProcessor() {

    }


    /**
     * 根据商品id获取商品可用辅助属性列表
     *
     * @param materialId 商品id
     * @return 辅助属性信息
     */
    public List<FlexProperty> getFlexPropertyByMaterialId(long materialId) {
        // A null or empty result, such as a missing material or one without isuseauxpty set,
        // yields an empty list without calling the platform.
        DynamicObjectCollection useAuxptyList = getUseAuxptyByMaterialId(materialId);
        if (CollectionUtil.isNull(useAuxptyList)) {
            return new ArrayList<>();
        } else {
            List<Long> flexList = useAuxptyList.stream()
                    .map(r -> r.getLong("auxptyentry.auxpty.id"))
                    .collect(Collectors.toList());

            // 调用平台API，根据辅助属性id获取警醒哪些的具体信息
            return FlexEntityMetaUtils.getFlexProperty(flexList);
        }
    }

    /**
     * 根据商品id获取商品可用辅助属性列表
     *
     * @param materialId 商品id
     * @return 辅助属性信息
     */
    public DynamicObjectCollection getUseAuxptyByMaterialId(long materialId) {
        QFilter filter = new QFilter("id", "=", materialId);
        // With this condition, a material that does not use auxiliary properties returns no rows,
        // which callers treat as having no properties.
        filter.and("isuseauxpty", "=", "1");

        return QueryServiceHelper.query(F_BD_MATERIAL, QUERY_MATERIAL_COLS, filter.toArray());
    }

    /**
     * 获取辅助属性信息主键id，失败时返回0
     *
     * @param materialId 商品id
     * @param flexDataList 弹性域数据
     * @return 辅助属性信息主键id
     */
    public long getAuxptyId(long materialId, List<LinkedHashMap<String, String>> flexDataList) {

        try {
            // The flex type depends on the material's enabled properties, so the same flexDataList
            // can produce different stored combinations for different materials.
            FlexEntityType flexFieldEntityType = this.getFlexFieldEntityType(materialId);

            DynamicObject flexFieldVal = new DynamicObject(flexFieldEntityType);
            // Every type-2 property of the flex type needs a numeric value in flexDataList,
            // otherwise fixFlexValue throws and this method falls through to returning 0.
            this.fixFlexValue(flexFieldEntityType, flexDataList, flexFieldVal);

            FlexEntireData flexEntireData = new FlexEntireData();
            flexEntireData.setFlexData(flexFieldEntityType, flexFieldVal);

            // saveFlexData returns the id of the stored combination for the filled values.
            long id = FlexService.saveFlexData(flexFieldEntityType, flexEntireData);
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(flexFieldEntityType);
            // Evicts the cache entry under the primary key of the value just built, so later
            // cached loads of that key are read again from storage.
            cacheManager.removeByPrimaryKey(new Object[]{flexFieldEntityType.getPrimaryKey().getValue(flexFieldVal)});
            return id;

        } catch (Exception e) {
            // Any failure in building, filling or saving is logged here and turns into the 0
            // result.
            logger.error("获取弹性域id失败，失败的原因是:\n" + e);
        }
        return 0;

    }

    /**
     * Builds the flex entity type used for a material's auxiliary property combinations: the flex
     * type id comes from the auxptyid flex property on ocbsoc_saleorder, and the property list is
     * narrowed to those enabled on the material's auxpty field. getAuxptyId and saveFlexData call
     * this, while getAuxptyListByMaterialId, createFlexEntireData and the two-argument
     * getAuxptyDynamicObject repeat the same steps inline.
     */
    public FlexEntityType getFlexFieldEntityType(long materialId) {
        List<Long> flexPropertyIds = FlexService.getBaseUseFlexProperties("bd_material", materialId, "auxpty");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocbsoc_saleorder");
        FlexProp property = (FlexProp) entityType.findProperty("auxptyid");
        int flexTypeId = property.getFlexTypeId();

        return FlexEntityMetaUtils.getBasedataPropFlexEntityType("ocbsoc_saleorder", "auxptyid", flexTypeId, flexPropertyIds);
    }


    /**
     * 根据属性id获取属性名称
     *
     * @param auxptyId 属性id
     * @return 名称
     */
    public Auxpty getAuxptyName(long auxptyId) {
        // An unknown id gives an empty map, so the name becomes an empty string while the id is
        // still returned.
        LinkedHashMap<String, String> auxptyValueMap = getFlexAuxpropDataMap(auxptyId);
        return new Auxpty(Convert.toString(auxptyId), getFlexAuxpropDataName(auxptyValueMap));
    }

    /**
     * 根据属性id获批量取属性名称 key为auxptyId，val为属性名称
     *
     * @param auxptyIds 属性id
     * @return 名称
     */
    public Map<Long, String> getAuxptyName(List<Long> auxptyIds) {
        // The raw JSON strings per id are parsed inside getFlexAuxpropDataNameList; ids whose
        // value yields no names are left out of the result map.
        Map<Long, String> auxptyValueMap = this.getFlexAuxpropDataMap(auxptyIds);
        return getFlexAuxpropDataNameList(auxptyValueMap);
    }

    /**
     * 根据辅助属性id获取辅助属性名称列表
     *
     * @param auxptyId 辅助属性id
     * @return 辅助属性名称列表
     */
    public List<String> getAuxptyNameList(long auxptyId) {
        // The argument's static type is LinkedHashMap<String, String>, so this calls the
        // single-combination overload that returns List<String>, not the batch one.
        LinkedHashMap<String, String> auxptyValueMap = getFlexAuxpropDataMap(auxptyId);
        return getFlexAuxpropDataNameList(auxptyValueMap);
    }

    /**
     * Batch form of name resolution. It parses each id's JSON once to collect every flexfield key
     * and runs one bd_auxproperty query for all of them. It then parses each id's JSON again to
     * build that id's name list in the id's own key order.
     */
    private Map<Long, String> getFlexAuxpropDataNameList(Map<Long, String> auxptyValueMap) {
        Map<Long, String> result = new HashMap<>();
        if (auxptyValueMap == null || auxptyValueMap.isEmpty()) {
            return result;
        }
        List<String> auxpties = new ArrayList<>();
        for (Map.Entry<Long, String> auxptyValueEntry : auxptyValueMap.entrySet()) {
            LinkedHashMap<String, String> values = JsonUtil.readValue(auxptyValueEntry.getValue(), LinkedHashMap.class);
            if (values == null || values.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, String> auxptyValue : values.entrySet()) {
                auxpties.add(auxptyValue.getKey());
            }
        }
        DynamicObjectCollection auxPropertyList = getAuxPropertyListByFlexfield(auxpties);

        // Keyed by flexfield; if two property rows share a flexfield the first one wins, and the
        // merge function keeps toMap from throwing on the duplicate.
        Map<String, DynamicObject> flexValueMap = auxPropertyList.stream().collect(
                Collectors.toMap(k -> k.getString("flexfield"), v -> v, (r1, r2) -> r1));
        for (Map.Entry<Long, String> auxptyValueEntry : auxptyValueMap.entrySet()) {
            LinkedHashMap<String, String> values = JsonUtil.readValue(auxptyValueEntry.getValue(), LinkedHashMap.class);
            if (values == null || values.isEmpty()) {
                continue;
            }
            DynamicObjectCollection flexProperty = new DynamicObjectCollection();
            for (Map.Entry<String, String> value : values.entrySet()) {
                // A flexfield with no matching property row adds null here, which
                // getNameListByAuxPropertyList skips.
                flexProperty.add(flexValueMap.get(value.getKey()));
            }
            List<String> nameList = this.getNameListByAuxPropertyList(flexProperty, values);
            if (nameList != null && nameList.size() > 0) {
                // Only ids with at least one name get an entry, so callers must handle missing
                // keys.
                result.put(auxptyValueEntry.getKey(), CollectionUtil.tranSet2String(nameList));
            }

        }
        return result;
    }

    /**
     * Single-combination form: it queries property rows by the combination's flexfield keys and
     * returns one name:value string per returned row, following the query's row order rather than
     * the map's key order.
     */
    private List<String> getFlexAuxpropDataNameList(LinkedHashMap<String, String> auxptyValueMap) {
        if (auxptyValueMap == null || auxptyValueMap.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> auxpties = new ArrayList<>(16);
        for (Map.Entry<String, String> auxptyValueEntry : auxptyValueMap.entrySet()) {
            auxpties.add(auxptyValueEntry.getKey());
        }
        DynamicObjectCollection auxPropertyList = getAuxPropertyListByFlexfield(auxpties);
        return getNameListByAuxPropertyList(auxPropertyList, auxptyValueMap);
    }

    /**
     * Turns property rows plus a flexfield-to-value map into name:value strings. For valuetype 3
     * the stored value is the text itself. Type 1 looks up the value id in the basedata entity
     * named by the property's valuesource number, and type 2 looks it up in
     * bos_assistantdata_detail. Any other type, or a value id with no matching record, gives an
     * empty value such as "Color:". Null rows are skipped.
     */
    private List<String> getNameListByAuxPropertyList(DynamicObjectCollection auxPropertyList, LinkedHashMap<String, String> auxptyValueMap) {
        List<String> nameList = new ArrayList<>();
        if (CollectionUtil.isNull(auxPropertyList) || auxptyValueMap == null || auxptyValueMap.isEmpty()) {
            return nameList;
        }

        for (DynamicObject auxProperty : auxPropertyList) {
            if (auxProperty == null) {
                continue;
            }
            String auxPropertyName = auxProperty.getString("name");
            String valueName = "";
            String valueType = auxProperty.getString("valuetype");
            String flexField = auxProperty.getString("flexfield");
            if ("3".equalsIgnoreCase(valueType)) {
                // A missing key yields null here, which String.format renders as the text "null".
                valueName = auxptyValueMap.get(flexField);
            } else {
                BasedataEntityType sourceType = null;
                if ("1".equalsIgnoreCase(valueType)) {
                    DynamicObject valueSource = auxProperty.getDynamicObject("valuesource");
                    // The cast requires the entity named by the valuesource number to be a
                    // basedata entity type.
                    sourceType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource.getString("number"));
                } else if ("2".equalsIgnoreCase(valueType)) {
                    sourceType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
                }
                if (sourceType != null) {
                    QFilter filters = new QFilter("id", "=", auxptyValueMap.get(flexField));
                    // Runs one query per property row, and only the record's name field is read
                    // from the result.
                    DynamicObject dataEntity = getValueSource(sourceType.getName(), filters.toArray());
                    if (dataEntity != null) {
                        valueName = dataEntity.getString("name");
                    }
                }
            }
            // Example: a property named Size whose value record is named L becomes "Size:L".
            nameList.add(String.format("%s:%s", auxPropertyName, valueName));
        }
        return nameList;
    }

    /**
     * 根据属性维度值获取属性名称
     *
     * @param auxptyValueMap 属性维度值
     * @return 属性名称
     */
    private String getFlexAuxpropDataName(LinkedHashMap<String, String> auxptyValueMap) {
        // Uses the same lookup as the single-combination name list, joined into one string by
        // CollectionUtil.tranSet2String; an unknown or empty combination gives an empty string.
        if (auxptyValueMap == null || auxptyValueMap.isEmpty()) {
            return "";
        }
        List<String> auxpties = new ArrayList<>(16);
        for (Map.Entry<String, String> auxptyValueEntry : auxptyValueMap.entrySet()) {
            auxpties.add(auxptyValueEntry.getKey());
        }
        DynamicObjectCollection auxPropertyList = getAuxPropertyListByFlexfield(auxpties);
        List<String> nameList = this.getNameListByAuxPropertyList(auxPropertyList, auxptyValueMap);
        if (nameList == null || nameList.size() == 0) {
            return "";
        }
        return CollectionUtil.tranSet2String(nameList);
    }

    private DynamicObject getValueSource(String name, QFilter[] filters) {
        // queryOne loads a single record of the named entity that matches the filters.
        return ORM.create().queryOne(name, filters);
    }

    public DynamicObjectCollection getAuxPropertyListByFlexfield(List<String> auxpties) {
        // Loads full bd_auxproperty rows whose flexfield is in the list; this maps a combination's
        // JSON keys back to their property definitions.
        QFilter apFilters = new QFilter("flexfield", "in", auxpties);
        return ORM.create().query(F_BD_AUXPROPERTY, apFilters.toArray());
    }

    public DynamicObjectCollection getAuxPropertyListByIds(List<Long> ids) {
        QFilter apFilters = new QFilter("id", "in", ids);
        return ORM.create().query(F_BD_AUXPROPERTY, apFilters.toArray());
    }

    /**
     * Returns each flex auxiliary combination's id mapped to its raw JSON value string. Duplicate
     * ids keep the first row, and the JSON is left unparsed for the caller.
     */
    public Map<Long, String> getFlexAuxpropDataMap(List<Long> auxptyIds) {
        QFilter filters = new QFilter("id", "in", auxptyIds);
        DynamicObjectCollection auxptyList = ORM.create().query(F_BD_FLEXAUXPROP, filters.toArray());
        if (auxptyList == null) {
            return new LinkedHashMap<>();
        }
        //id,value
        Map<Long, String> auxptyMap =
                auxptyList.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("value"), (r1, r2) -> r1));

        return auxptyMap;
    }

    /**
     * 根据属性id获取属性维度值
     *
     * @param auxptyId 属性id
     * @return 属性维度值
     */
    public LinkedHashMap<String, String> getFlexAuxpropDataMap(long auxptyId) {
        QFilter filters = new QFilter("id", "=", auxptyId);
        DynamicObject auxpty = ORM.create().queryOne(F_BD_FLEXAUXPROP, filters.toArray());
        if (auxpty == null) {
            return new LinkedHashMap<>();
        }
        // The value is a JSON object of flexfield to value, parsed into a LinkedHashMap so the key
        // order is kept; a missing record gives an empty map instead of null.
        return JsonUtil.readValue(auxpty.getString("value"), LinkedHashMap.class);
    }

    /**
     * 获取某个商品的辅助属性基本信息
     *
     * @param materialId 商品id
     * @return 辅助属性基本信息
     */
    public DynamicObjectCollection getAuxPropertiesByMaterialId(long materialId) {
        // Takes the auxpty ids from the material's enabled auxptyentry rows and loads the matching
        // bd_auxproperty rows.
        DynamicObjectCollection auxptyList = getUseAuxptyByMaterialId(materialId);
        List<Long> auxptyIds = new ArrayList<>(auxptyList.size());
        auxptyList.forEach(item -> auxptyIds.add(item.getLong("auxptyentry.auxpty.id")));
        return getAuxPropertyListByIds(auxptyIds);
    }

    /**
     * 根据商品id获取商品对应的可用辅助属性映射关系meta
     *
     * @param materialId 商品id
     * @return 辅助属性映射关系meta
     */
    public FlexMeta getFlexMetaByMaterialId(long materialId) {

        FlexMeta flexMeta = new FlexMeta();

        DynamicObjectCollection auxProperties = this.getAuxPropertiesByMaterialId(materialId);
        //为空判断
        if (CollectionUtil.isNull(auxProperties)) {
            // Returns null, not an empty meta, when the material has no enabled auxiliary
            // properties.
            return null;
        }

        List<FlexEntity> flexEntities = new ArrayList<>(auxProperties.size());
        for (DynamicObject auxProperty : auxProperties) {
            FlexEntity flexEntity = new FlexEntity();
            //手工录入的时候获取
            String valueType = auxProperty.getString("valuetype");
            if ("3".equalsIgnoreCase(valueType)) {
                //手工录入
                flexEntity = JSONObject.parseObject(auxProperty.getString("manuallydatatype"), FlexEntity.class);
            } else {
                // Every non-manual type is reported with the same basedata type.
                flexEntity.setType("basedata");
            }
            flexEntity.setName(auxProperty.getString("name"));
            flexEntity.setFlexfield(auxProperty.getString("flexfield"));
            flexEntity.setId(auxProperty.getString("id"));

            flexEntities.add(flexEntity);
        }
        flexMeta.setFlexEntities(flexEntities);
        // The meta id is the material id, not a property id.
        flexMeta.setId(Convert.toString(materialId));
        return flexMeta;
    }


    /**
     * 根据商品id获取辅助属性列表
     *
     * @param materialId 商品id
     * @return 辅助属性列表
     */
    public List<Auxpty> getAuxptyListByMaterialId(long materialId) {

        // Material id 0 short-circuits to an empty list without querying.
        if (materialId == 0) {
            return new ArrayList<>();
        }

        List<Long> flexPropertyIds = FlexService.getBaseUseFlexProperties(F_BD_MATERIAL, materialId, "auxpty");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocbsoc_saleorder");
        FlexProp flxPrt = (FlexProp) entityType.findProperty("auxptyid");
        int flexTypeId = flxPrt.getFlexTypeId();

        FlexEntityType flexFieldEntityType = FlexEntityMetaUtils.getBasedataPropFlexEntityType("ocbsoc_saleorder", "auxptyid", flexTypeId, flexPropertyIds);
        // Only properties enabled on the material are present in this list.
        List<FlexProperty> flexProperty = flexFieldEntityType.getFlexProperties();
        List<Auxpty> auxptyList = new ArrayList<>(flexProperty.size());
        for (FlexProperty prop : flexProperty) {
            String flexField = "";
            long flexId = 0;
            String flexName = "";
            List<AuxptyValue> valueList = new ArrayList<>();
            String valueType = prop.getValueType();
            switch (valueType) {
                // Basedata properties still produce an Auxpty, but with id "0", an empty name and
                // field, and no values.
                case "1":
                    //基础资料

                    break;
                case "2":
                    //辅助资料
                    flexField = prop.getFlexField();
                    flexId = prop.getId();
                    flexName = prop.getName().getLocaleValue();
                    {
                        String assistantType = prop.getAssistantType();
                        if (StringUtils.isNull(assistantType)) {
                            // A type-2 property without an assistant type is skipped entirely,
                            // unlike types 1 and 3, which are still added.
                            continue;
                        }

                        //根据辅助资料的类型查询出辅助资料
                        QFilter filters = new QFilter("group", "=", Long.parseLong(assistantType));
                        // Lists every assistant-data detail in the property's group as a
                        // selectable value; assistantType must parse as a long.
                        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail",
                                filters.toArray());
                        if (dataMap != null && dataMap.size() > 0) {
                            for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
                                valueList.add(new AuxptyValue(entry.getValue().getString("id"), entry.getValue().getString("name")));
                            }
                        }
                    }
                    break;
                // Manual-entry properties, like basedata ones, are added with the default id "0"
                // and empty fields.
                case "3":
                    //手工录入
                    break;
                default:
            }

            // flexId + "" renders the id as decimal text, for example "0" for types that never set
            // it.
            Auxpty useAuxpty = new Auxpty(flexId + "", flexName, flexField, valueList);
            auxptyList.add(useAuxpty);
        }
        return auxptyList;
    }

    public DynamicObjectCollection getAuxptyValueByMaterialId(long materialId) {
        // Matches auxiliary value rows for the material where the entry is enabled and the
        // material itself uses auxiliary properties.
        QFilter filters = new QFilter("material", "=", materialId);
        filters.and(new QFilter("entryentity.isenable", "=", "1"));
        filters.and(new QFilter("material.isuseauxpty", "=", "1"));
        return ORM.create().query(F_BD_AUXPTYVALUE, filters.toArray());
    }

    /**
     * Saves one flex combination per map entry using the material's flex type and returns the
     * loaded bd_flexauxprop object for each entry key. A failure in one entry is logged and leaves
     * its id at 0, so the remaining entries still run. The failed key is then mapped to whatever
     * getAuxptyDynamicObject returns for id 0.
     */
    public Map<String, DynamicObject> saveFlexData(long materialId, LinkedHashMap<String, List<LinkedHashMap<String, String>>> flexDataMap) {

        FlexEntityType flexFieldEntityType = this.getFlexFieldEntityType(materialId);

        Map<String, DynamicObject> auxptyMap = new HashMap<>(16);
        for (Map.Entry<String, List<LinkedHashMap<String, String>>> entry : flexDataMap.entrySet()) {
            FlexEntireData flexEntireData = new FlexEntireData();

            DynamicObject flexFieldVal = new DynamicObject(flexFieldEntityType);
            long auxptyId = 0;
            try {
                this.fixFlexValue(flexFieldEntityType, entry.getValue(), flexFieldVal);
                flexEntireData = new FlexEntireData();
                flexEntireData.setFlexData(flexFieldEntityType, flexFieldVal);

                auxptyId = FlexService.saveFlexData(flexFieldEntityType, flexEntireData);
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(flexFieldEntityType);
                // Evicts the cache entry for the new value's primary key, as getAuxptyId does.
                cacheManager.removeByPrimaryKey(new Object[]{flexFieldEntityType.getPrimaryKey().getValue(flexFieldVal)});

            } catch (Exception e) {
                logger.error("获取弹性域id失败，失败的原因是:\n" + e);
            }

            auxptyMap.put(entry.getKey(), this.getAuxptyDynamicObject(auxptyId));
        }
        return auxptyMap;
    }


    /**
     * 构建辅助属性弹性域数据
     *
     * @param materialId 商品id
     * @param flexDataEntityList 弹性域数据
     * @return 弹性域数据
     */
    public FlexEntireData createFlexEntireData(long materialId, List<LinkedHashMap<String, String>> flexDataEntityList) {
        // Builds the same flex type as getFlexFieldEntityType and fills it. Nothing is saved here;
        // the caller decides whether to pass the result to FlexService.
        List<Long> flexPropertyIds = FlexService.getBaseUseFlexProperties(F_BD_MATERIAL, materialId, "auxpty");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocbsoc_saleorder");
        FlexProp property = (FlexProp) entityType.findProperty("auxptyid");
        int flexTypeId = property.getFlexTypeId();
        FlexEntityType flexFieldEntityType = FlexEntityMetaUtils.getBasedataPropFlexEntityType("ocbsoc_saleorder", "auxptyid", flexTypeId, flexPropertyIds);

        DynamicObject flexFieldVal = new DynamicObject(flexFieldEntityType);
        this.fixFlexValue(flexFieldEntityType, flexDataEntityList, flexFieldVal);
        FlexEntireData flexEntireData = new FlexEntireData();
        flexEntireData.setFlexData(flexFieldEntityType, flexFieldVal);
        return flexEntireData;
    }

    /**
     * Fills flexFieldVal from a list of maps, each holding a flexProperty key and a value. Only
     * type-2 properties are resolved, and their value must be the numeric id of a
     * bos_assistantdata_detail record. Otherwise parseLong throws, including when the flexfield is
     * absent from the list. The resolved objects are then written into each basedata property of
     * the type, found by the part of its name after "__".
     */
    private void fixFlexValue(FlexEntityType flexFieldEntityType, List<LinkedHashMap<String, String>> flexDataEntityList, DynamicObject flexFieldVal) {
        // Duplicate flexProperty keys keep the first value.
        Map<String, String> flexValueMap = flexDataEntityList.stream().collect(
                Collectors.toMap(k -> k.get("flexProperty"), v -> v.get("value"), (r1, r2) -> r1));
        List<FlexProperty> flexPropertyList = flexFieldEntityType.getFlexProperties();
        DataEntityPropertyCollection properties = flexFieldEntityType.getProperties();
        Map<String, Object> flexFieldValueMap = new HashMap<>();
        for (FlexProperty flexProperty : flexPropertyList) {
            String flexField = "";
            String valueType = flexProperty.getValueType();
            switch (valueType) {
                case "1":
                    //基础资料
                    break;
                case "2":
                    //辅助资料
                    flexField = flexProperty.getFlexField();
                    DynamicObject data = BusinessDataServiceHelper.loadSingle(
                            Long.parseLong(flexValueMap.get(flexField)),
                            "bos_assistantdata_detail");
                    flexFieldValueMap.put(flexField, data);
                    break;
                case "3":
                    //手工录入
                    break;
                default:
            }
        }

        for (IDataEntityProperty prop : properties) {
            String subKey;
            String key = prop.getName();
            // The id property is not a flex value and is left untouched here.
            if ("id".equals(key)) {
                continue;
            }
            if (prop instanceof BasedataProp) {

                subKey = key;
                // Example: a property named a__b is filled from flexFieldValueMap under b.
                // Basedata properties whose key was not resolved get null, and every basedata
                // property name must contain "__".
                key = subKey.split("__")[1];
                prop.setValue(flexFieldVal, flexFieldValueMap.get(key));

            } else if (key.endsWith("_id")) {
                //先暂时忽略

            }
        }
    }

    public DynamicObject getAuxptyDynamicObject(long auxptyId) {
        DynamicObject auxpty = null;
        try {
            auxpty = BusinessDataServiceHelper.loadSingle(auxptyId, F_BD_FLEXAUXPROP);
        } catch (Exception e) {
            // A failed load is logged and the method returns null instead of propagating the
            // exception.
            logger.error(e.getMessage(), e);
        }
        return auxpty;
    }

    /**
     * Rebuilds a stored combination under the material's current flex type and saves it again. It
     * returns a new instance of the auxptyid property's complex type carrying the saved id and the
     * values serialized as JSON. Returns null when no bd_flexauxprop record has auxptyId.
     */
    public DynamicObject getAuxptyDynamicObject(long auxptyId, long materialId) {
        List<LinkedHashMap<String, String>> flexDataEntityList = new ArrayList<>();

        QFilter filters = new QFilter("id", "=", auxptyId);
        DynamicObject auxpty = ORM.create().queryOne(F_BD_FLEXAUXPROP, filters.toArray());
        if (auxpty == null) {
            return null;
        }
        LinkedHashMap<String, Object> auxptyMap = JsonUtil.readValue(auxpty.getString("value"), LinkedHashMap.class);
        if (auxptyMap != null) {
            for (Map.Entry<String, Object> entry : auxptyMap.entrySet()) {
                LinkedHashMap<String, String> flexDataMap = new LinkedHashMap<>();
                flexDataMap.put("flexProperty", entry.getKey());
                // toString requires every stored value to be non-null; the map is reshaped into
                // the flexProperty/value form that fixFlexValue reads.
                flexDataMap.put("value", entry.getValue().toString());
                flexDataEntityList.add(flexDataMap);
            }
        }
        List<Long> flexPropertyIds = FlexService.getBaseUseFlexProperties(F_BD_MATERIAL, materialId, "auxpty");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocbsoc_saleorder");
        FlexProp property = (FlexProp) entityType.findProperty("auxptyid");
        int flexTypeId = property.getFlexTypeId();
        FlexEntityType flexFieldEntityType = FlexEntityMetaUtils.getBasedataPropFlexEntityType("ocbsoc_saleorder", "auxptyid", flexTypeId, flexPropertyIds);

        FlexEntireData flexEntireData = new FlexEntireData();
        // createFlexEntireData builds its own flex type internally, constructed the same way as
        // the one used for saving below.
        flexEntireData = this.createFlexEntireData(materialId, flexDataEntityList);

        long id = FlexService.saveFlexData(flexFieldEntityType, flexEntireData);
        DynamicObject flexObject = (DynamicObject) property.getComplexType().createInstance();
        flexObject.set("id", id);
        Map<String, Object> values = flexEntireData.getFlexValue();
        // The values are stored as JSON in the value field, matching how getFlexAuxpropDataMap
        // parses a value field as JSON.
        flexObject.set("value", SerializationUtils.toJsonString(values));
        return flexObject;
    }

    /**
     * 根据商品mapid获取商品规格map对象
     *
     * @param itemId map id
     * @return spu信息
     */
    public FlexMeta getSpuItemListByItemId(long itemId) {
        // Finds the SPU whose spec-map entries include this item.
        QFilter qfFilter = new QFilter("entryentity_specmap.itemid.id", "=", itemId);
        DynamicObject spuDetail = ORM.create().queryOne(F_DBD_SPU, qfFilter.toArray());
        if (spuDetail == null) {
            return null;
        }
        FlexMeta flexMeta = new FlexMeta();
        flexMeta.setType(FlexMeta.FlexMetaType.SPU.getValue());
        List<FlexEntity> flexEntities = new ArrayList<>();
        // The single entity carries the SPU's id and name, while the meta id is the item id.
        FlexEntity item = new FlexEntity();
        item.setId(spuDetail.getString("id"));
        item.setName(spuDetail.getString("name"));
        flexEntities.add(item);
        flexMeta.setFlexEntities(flexEntities);
        flexMeta.setId(Convert.toString(itemId));
        return flexMeta;
    }

    /**
     * 根据商品mapid获取辅助属性
     *
     * @param itemId map id
     * @return 辅助属性列表
     */
    public List<Auxpty> getSpuAuxptyByItemId(long itemId) {
        QFilter qfFilter = new QFilter("entryentity_specmap.itemid.id", "=", itemId);
        DynamicObject spu = ORM.create().queryOne(F_DBD_SPU, qfFilter.toArray());

        if (spu == null) {
            // Returns null, not an empty list, when no SPU contains the item.
            return null;
        }

        DynamicObjectCollection detailList = spu.getDynamicObjectCollection("entryentity_spec");
        List<Auxpty> auxptyList = new ArrayList<>();
        // Builds one Auxpty per spec entry, listing every value from its sub-entry with none
        // marked selected.
        for (DynamicObject detail : detailList) {
            DynamicObject spec = detail.getDynamicObject("specid");
            Auxpty auxpty = new Auxpty(spec.getString("id"), spec.getString("name"));
            DynamicObjectCollection specDetail = detail.getDynamicObjectCollection("subentryentity_spec");
            List<AuxptyValue> auxptyValues = new ArrayList<>(specDetail.size());
            for (DynamicObject specModel : specDetail) {
                AuxptyValue auxptyValue = new AuxptyValue(specModel.getString("specvalueid.id"), specModel.getString("specvalueid.name"));
                auxptyValues.add(auxptyValue);
            }
            auxpty.setAuxptyValues(auxptyValues);

            auxptyList.add(auxpty);
        }
        return auxptyList;
    }

    public DynamicObject getSpuDynamicObject(long spuId) {
        return BusinessDataServiceHelper.loadSingle(spuId, F_DBD_SPU, "id,name");
    }

    public Auxpty getSpuDetail(long spuDetailId) {
        QFilter qfFilter = new QFilter("entryentity_specmap.id", "=", spuDetailId);

        // Loads only query_spu_cols and then scans the spec-map entries for the one whose id
        // equals spuDetailId. The result is null if the SPU is missing or no entry matches.
        DynamicObject spuDetail = BusinessDataServiceHelper.loadSingle(F_DBD_SPU, query_spu_cols, qfFilter.toArray());
        if (spuDetail == null) {
            return null;
        }
        Auxpty auxpty = null;
        for (DynamicObject detail : spuDetail.getDynamicObjectCollection(sku_detail)) {
            if (spuDetailId == detail.getLong("id")) {
                // The spec-map id and spumapname become the Auxpty id and name.
                auxpty = new Auxpty(detail.getString("id"), detail.getString("spumapname"));
                break;
            }
        }
        return auxpty;
    }

    public DynamicObject getAuxptyDynamicObjectByDetailId(long detailId) {
        QFilter qfFilter = new QFilter("entryentity_specmap.id", "=", detailId);
        DynamicObject spu = ORM.create().queryOne(F_DBD_SPU, qfFilter.toArray());
        // A missing SPU is treated as an empty entry list, so the method returns null instead of
        // throwing.
        DynamicObjectCollection sepcList = spu == null ? new DynamicObjectCollection() : spu.getDynamicObjectCollection(sku_detail);
        for (DynamicObject detail : sepcList) {
            if (detailId == detail.getLong("id")) {
                return detail;
            }
        }
        return null;
    }

    /**
     * 根据spu以及选中的Item返回属性列表以及当前属性
     *
     * @param spuId  商品id
     * @param itemId 被选中商品mapId
     * @return 属性列表
     */
    public List<Auxpty> getSpuAuxptyListById(long spuId, long itemId) {
        DynamicObject spu = BusinessDataServiceHelper.loadSingle(spuId, F_DBD_SPU);
        if (spu == null) {
            return null;
        }
        // An itemId of 0 or below, or one not in the spec map, gives an empty map, so every value
        // is marked unselected.
        Map<String, String> curentSpuMap = this.getSpuMap(spu.getDynamicObjectCollection(sku_detail), itemId);

        DynamicObjectCollection detailList = spu.getDynamicObjectCollection("entryentity_spec");
        List<Auxpty> auxptyList = new ArrayList<>();
        for (DynamicObject detail : detailList) {
            DynamicObject spec = detail.getDynamicObject("specid");
            Auxpty auxpty = new Auxpty(spec.getString("id"), spec.getString("name"));
            String selectedAuxptyValue = curentSpuMap.get(auxpty.getAuxptyId());
            DynamicObjectCollection specDetail = detail.getDynamicObjectCollection("subentryentity_spec");
            List<AuxptyValue> auxptyValues = new ArrayList<>(specDetail.size());
            for (DynamicObject specModel : specDetail) {
                AuxptyValue auxptyValue = new AuxptyValue(specModel.getString("specvalueid.id"), specModel.getString("specvalueid.name"));
                // Selected is 1 when this value id equals the value id recorded for this spec id
                // in the item's spumapids. Example: spec 10 mapped to 100 marks value 100 as 1 and
                // its sibling values as 0.
                auxptyValue.setSelected(auxptyValue.getId().equals(selectedAuxptyValue) ? 1 : 0);
                auxptyValues.add(auxptyValue);
            }
            auxpty.setAuxptyValues(auxptyValues);

            auxptyList.add(auxpty);
        }
        return auxptyList;
    }

    /**
     * Returns spec id to value id, both as strings, from the spumapids JSON of the spec-map entry
     * whose item equals itemId. Collectors.toMap without a merge function throws if a key repeats.
     */
    private Map<String, String> getSpuMap(DynamicObjectCollection specMapList, long itemId) {
        if (itemId > 0) {
            for (DynamicObject mapInfo : specMapList) {
                // getPkValue is cast to Long and unboxed before comparing, so the item's primary
                // key must be a Long.
                if ((Long) mapInfo.getDynamicObject("itemid").getPkValue() == itemId) {
                    //获取到
                    JSONArray groupJson = JSONArray.parseArray(mapInfo.getString("spumapids"));
                    if (groupJson != null && groupJson.size() != 0) {
                        return groupJson.stream().collect(Collectors.toMap(x -> ((JSONObject) x)
                                .getString("key"), x -> ((JSONObject) x).getString("value")));
                    }
                    // Only the first matching entry is examined; an empty array there ends the
                    // search with an empty map.
                    break;
                }
            }
        }
        return new HashMap<>(1);
    }

    /**
     * 根据辅助属性维度id获取对应的维度值
     *
     * @param specId 维度id
     * @return 维度值列表
     */
    public DynamicObjectCollection getEnableSpecValue(long specId) {
        QFilter filter = new QFilter("group", "=", specId);
        // Ordered by id so callers get the values in a stable order.
        return QueryServiceHelper.query("dbd_spu_specvalue", "number,name,enable,group,id", filter.toArray(), "id");
    }

    /**
     * 根据spuid获取属性组合信息
     *
     * @param spuId spu主键
     * @return spu属性组合信息
     */
    public SpuGroup getSpecGroupMap(long spuId) {
        QFilter filter = new QFilter("id", "=", spuId);
        DynamicObject spu = ORM.create().queryOne(F_DBD_SPU, filter.toArray());
        if (spu == null) {
            return null;
        }

        DynamicObjectCollection detailList = spu.getDynamicObjectCollection(sku_detail);
        if (CollectionUtil.isNull(detailList)) {
            // Returns null for a missing SPU and for one without spec-map entries.
            return null;
        }

        SpuGroup spuGroup = new SpuGroup();
        spuGroup.setSpuId(spu.getLong("id"));
        //存放key为详情Id，value为相应spu属性组合的map对象
        Map<Long, Map<Long, Long>> groupMap = new HashMap<>();
        //存放key为详情id值为该详情id对于在物料基本信息那一的信息
        Map<Long, Map<String, Long>> itemAuxptyMap = new HashMap<>();
        for (DynamicObject detail : detailList) {
            // Entries whose spumapids is null or empty are left out of both maps, so they can
            // never be matched or offered.
            JSONArray groupJson = JSONArray.parseArray(detail.getString("spumapids"));
            if (groupJson != null && groupJson.size() != 0) {
                //存放spu值id与属性id的映射关系
                Map<Long, Long> specMap = new HashMap<>();
                groupJson.stream().forEach(jsonobejct -> addToMap((JSONObject) jsonobejct, specMap));
                groupMap.put(detail.getLong("id"), specMap);

                Map<String, Long> iaMap = new HashMap<>();
                iaMap.put("itemId", detail.getLong("itemid.id"));
                // Stored under the same detail id key as groupMap, so findSpecInfoByGroupValue can
                // look up the item and auxiliary property ids after a match.
                iaMap.put("auxptyId", detail.getLong("auxptyid.id"));
                itemAuxptyMap.put(detail.getLong("id"), iaMap);
            }
        }
        spuGroup.setItemAuxptyMap(itemAuxptyMap);
        spuGroup.setGroupMap(groupMap);
        return spuGroup;
    }

    private void addToMap(JSONObject specValue, Map<Long, Long> specMap) {
        // A repeated key within one JSON array overwrites the earlier value.
        specMap.put(specValue.getLong("key"), specValue.getLong("value"));
    }

    /**
     * 根据spu属性值组合查找物料数据
     *
     * @param spuId          spu主键
     * @param selectGroupMap spu属性值组合 Long:spu Long:specvalueid
     * @return spu明细信息
     */
    public SpuDetail findSpecInfoByGroupValue(long spuId, Map<Long, Long> selectGroupMap) {
        // Every miss returns this empty SpuDetail rather than null.
        SpuDetail spuDetail = new SpuDetail();
        if (selectGroupMap != null && selectGroupMap.size() > 0) {
            SpuGroup spuGroup = this.getSpecGroupMap(spuId);
            if (spuGroup == null) {
                return spuDetail;
            }
            Map<Long, Map<Long, Long>> groupMap = spuGroup.getGroupMap();
            // Iterates groupMap as built from a HashMap, so if two entries hold the same
            // combination, which one is returned does not follow insertion order.
            for (Map.Entry<Long, Map<Long, Long>> entry : groupMap.entrySet()) {
                Map<Long, Long> value = entry.getValue();
                //首先判断元素个数是否相同
                int dimensionSize = value.size();
                // A combination must have exactly as many dimensions as the selection, so a
                // partial selection never matches.
                if (dimensionSize != selectGroupMap.size()) {
                    continue;
                }
                int i = 0;
                //再次判断key以及对应的值是否相同
                for (Map.Entry<Long, Long> valueEntry : selectGroupMap.entrySet()) {
                    if (value.containsKey(valueEntry.getKey()) && value.get(valueEntry.getKey()).longValue() == valueEntry.getValue().longValue()) {
                        i++;
                    } else {
                        break;
                    }
                }
                if (i == dimensionSize) {
                    // infoMap exists for every matched key because getSpecGroupMap fills both maps
                    // for the same entries.
                    Map<String, Long> infoMap = spuGroup.getItemAuxptyMap().get(entry.getKey());
                    spuDetail.setDetailId(entry.getKey());
                    spuDetail.setItemId(infoMap.get("itemId"));
                    spuDetail.setSkuId(infoMap.get("auxptyId"));
                    return spuDetail;
                }
            }
            return spuDetail;
        } else {
            return spuDetail;
        }
    }


    /**
     * Narrows the SPU's combinations to those containing every selected spec/value pair. It then
     * lists, per spec id, the distinct value ids left in those combinations.
     */
    public JSONArray getEnableSpecValue(long spuId, Map<Long, Long> selectedMap) {
        SpuGroup spuGroup = this.getSpecGroupMap(spuId);
        if (spuGroup == null) {
            return new JSONArray();
        }
        Map<Long, Map<Long, Long>> groupMap = spuGroup.getGroupMap();
        for (Map.Entry<Long, Long> entry : selectedMap.entrySet()) {
            Iterator<Map.Entry<Long, Map<Long, Long>>> it = groupMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Map<Long, Long>> groupEntry = it.next();
                if (groupEntry.getValue().containsKey(entry.getKey())) {
                    if (!(groupEntry.getValue().get(entry.getKey()).longValue() == entry.getValue().longValue())) {
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while filtering. After all selections are applied, only fully compatible
                        // combinations remain.
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }
        }

        // Example: remaining {10=100, 20=200} and {10=100, 20=201} give 10 -> ["100"] and 20 ->
        // ["200", "201"].
        Map<String, List<String>> resultMap = new HashMap<>();
        for (Map.Entry<Long, Map<Long, Long>> entry : groupMap.entrySet()) {
            Map<Long, Long> groupValues = entry.getValue();
            for (Map.Entry<Long, Long> groupDetail : groupValues.entrySet()) {
                String keyStr = Convert.toString(groupDetail.getKey());
                String valueStr = Convert.toString(groupDetail.getValue());
                List<String> valueList = resultMap.get(keyStr);
                if (CollectionUtil.isNull(valueList)) {
                    valueList = new ArrayList<>(1);
                }
                if (!valueList.contains(valueStr)) {
                    valueList.add(valueStr);
                }
                resultMap.put(keyStr, valueList);
            }
        }
        JSONArray enableGroupList = new JSONArray();
        // Each spec id becomes a separate one-key JSON object such as {"10":["100"]}. An empty
        // selectedMap keeps every combination, and a selection with no match gives an empty array.
        for (Map.Entry<String, List<String>> resultDetail : resultMap.entrySet()) {
            JSONObject enableDetail = new JSONObject();
            enableDetail.put(resultDetail.getKey(), resultDetail.getValue());
            enableGroupList.add(enableDetail);
        }
        return enableGroupList;
    }


}
