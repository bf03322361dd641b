/*
 * Tests AuxptyProcessor on materials with auxiliary properties and on spec choices for an SPU,
 * using the store that StoreTestBase clears before each test. Setup saves two colour values and
 * one size value as assistant data, three auxiliary properties (two assistant-data properties and
 * one free-text property) and a material that uses them in that order. The SPU tests build their
 * own data through spu(). Combinations are passed as flexProperty/value pairs and resolve to flex
 * record ids, names and SKU details. Unknown ids give zero, null, empty results or a detail
 * without ids.
 */
package kd.occ.ocbase.business.b2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.entity.b2b.Auxpty;
import kd.occ.ocbase.common.entity.b2b.FlexEntity;
import kd.occ.ocbase.common.entity.b2b.FlexMeta;
import kd.occ.ocbase.common.entity.b2b.SpuDetail;

class AuxptyProcessorTest extends StoreTestBase {
    private final AuxptyProcessor processor = new AuxptyProcessor();
    private long red, blue, large, color, size, memo, material;

    @BeforeEach
    void material() {
        // Groups 900 and 901 tie these values to the colour and size properties through their
        // assistanttype.
        red = save("bos_assistantdata_detail", "name", "红", "group", 900L).getLong("id");
        blue = save("bos_assistantdata_detail", "name", "蓝", "group", 900L).getLong("id");
        large = save("bos_assistantdata_detail", "name", "L", "group", 901L).getLong("id");
        color = save("bd_auxproperty", "name", "颜色", "valuetype", "2", "flexfield", "color", "assistanttype", "900").getLong("id");
        size = save("bd_auxproperty", "name", "尺码", "valuetype", "2", "flexfield", "size", "assistanttype", "901").getLong("id");
        // Memo has valuetype 3 and a text manual type, and ax1 expects its type as "text" where
        // the other two come out as "basedata".
        memo = save("bd_auxproperty", "name", "备注", "valuetype", "3", "flexfield", "memo", "manuallydatatype", "{\"type\":\"text\"}").getLong("id");
        DynamicObject m = create("bd_material", "name", "T恤", "isuseauxpty", true);
        // The entry order color, size, memo is the order that ax1 and ax2 expect back.
        for (long auxpty : new long[]{color, size, memo}) {
            fill(m.getDynamicObjectCollection("auxptyentry").addNew(), "auxpty", auxpty);
        }
        material = save(m).getLong("id");
    }

    /**
     * Exactly two pairs are read, from indexes 0 and 2; extra arguments are ignored, and fewer
     * than four throw.
     */
    private static List<LinkedHashMap<String, String>> flexData(Object... fieldValues) {
        return Arrays.asList(flex(fieldValues, 0), flex(fieldValues, 2));
    }

    private static LinkedHashMap<String, String> flex(Object[] fieldValues, int i) {
        LinkedHashMap<String, String> item = new LinkedHashMap<>();
        item.put("flexProperty", (String) fieldValues[i]);
        // Values are turned into strings, so ids go in as text just as they sit in the stored flex
        // JSON.
        item.put("value", String.valueOf(fieldValues[i + 1]));
        return item;
    }

    @Test
    void ax1_materialAuxPropertyDefinitions() {
        assertEquals(3, processor.getUseAuxptyByMaterialId(material).size());
        assertEquals(Arrays.asList("颜色", "尺码", "备注"), processor.getFlexPropertyByMaterialId(material).stream()
                .map(p -> p.getName().getLocaleValue()).collect(Collectors.toList()));
        assertEquals(3, processor.getAuxPropertiesByMaterialId(material).size());
        assertEquals("尺码", processor.getAuxPropertyListByFlexfield(Arrays.asList("size")).get(0).getString("name"));
        FlexMeta meta = processor.getFlexMetaByMaterialId(material);
        List<FlexEntity> entities = meta.getFlexEntities();
        // The meta's id is the material id as text, and the entity ids are the property ids, also
        // as text.
        assertEquals(String.valueOf(material), meta.getId());
        assertEquals(Arrays.asList("basedata", "basedata", "text"), entities.stream().map(FlexEntity::getType).collect(Collectors.toList()));
        assertEquals(Arrays.asList(color + "", size + "", memo + ""), entities.stream().map(FlexEntity::getId).collect(Collectors.toList()));
        assertEquals("memo", entities.get(2).getFlexfield());
        // A material with no auxiliary-property entries gets no meta at all.
        assertNull(processor.getFlexMetaByMaterialId(save("bd_material", "name", "无").getLong("id")));
    }

    @Test
    void ax2_choicesOfAssistantDataProperties() {
        List<Auxpty> list = processor.getAuxptyListByMaterialId(material);
        // The text property reports an empty flex field and an auxptyId of "0".
        assertEquals(Arrays.asList("color", "size", ""), list.stream().map(Auxpty::getFlexField).collect(Collectors.toList()));
        // Only group 900 values are offered for colour; large belongs to size's group 901.
        assertEquals(Arrays.asList("红", "蓝"), list.get(0).getAuxptyValues().stream().map(v -> v.getName()).collect(Collectors.toList()));
        assertEquals("0", list.get(2).getAuxptyId());
        DynamicObject enabled = create("bd_auxptyvalue", "material", material);
        fill(enabled.getDynamicObjectCollection("entryentity").addNew(), "isenable", true);
        save(enabled);
        DynamicObject disabled = create("bd_auxptyvalue", "material", material);
        // This row has no isenable set, and the lookup must leave its record out, so only one
        // record comes back.
        disabled.getDynamicObjectCollection("entryentity").addNew();
        save(disabled);
        assertEquals(enabled.getPkValue(), processor.getAuxptyValueByMaterialId(material).get(0).getPkValue());
        assertEquals(1, processor.getAuxptyValueByMaterialId(material).size());
    }

    @Test
    void ax3_sameCombinationSameIdNewOneNewId() {
        // Pair order does not matter: the reversed pairs resolve to the same id, while another
        // colour gets a new id.
        long redLarge = processor.getAuxptyId(material, flexData("color", red, "size", large));
        assertEquals(redLarge, processor.getAuxptyId(material, flexData("size", large, "color", red)));
        long blueLarge = processor.getAuxptyId(material, flexData("color", blue, "size", large));
        assertNotEquals(redLarge, blueLarge);
        // Comparing parsed objects ignores key order in the stored JSON.
        assertEquals(JSON.parseObject("{\"color\":\"" + red + "\",\"size\":\"" + large + "\"}"),
                processor.createFlexEntireData(material, flexData("color", red, "size", large)).getFlexValue());

        LinkedHashMap<String, List<LinkedHashMap<String, String>>> batch = new LinkedHashMap<>();
        batch.put("a", flexData("color", blue, "size", large));
        // A batch combination that already exists reuses its id instead of creating another
        // record, and results are keyed by the batch key.
        assertEquals(blueLarge, processor.saveFlexData(material, batch).get("a").getLong("id"));
        DynamicObject again = processor.getAuxptyDynamicObject(redLarge, material);
        assertEquals(redLarge, again.getLong("id"));
        assertEquals("bd_flexauxprop", again.getDataEntityType().getName());
        // The material-scoped lookup and the plain lookup by id read the same stored value.
        assertEquals(JSON.parseObject(processor.getAuxptyDynamicObject(redLarge).getString("value")), JSON.parseObject(again.getString("value")));
    }

    @Test
    void ax3_missingValueGivesZero() {
        // A field the material lacks, or a value that is not one of its choices, yields 0 rather
        // than a record.
        assertEquals(0, processor.getAuxptyId(material, flexData("color", red, "other", large)));
        assertEquals(0, processor.getAuxptyId(material, flexData("color", red, "size", "x")));
    }

    @Test
    void ax4_combinationAsText() {
        long customer = save("bd_customer", "name", "客户甲").getLong("id");
        DynamicObject source = save("bos_entityobject", "number", "bd_customer");
        // Valuetype 1 with valuesource pointing at the bd_customer entity object makes brand
        // resolve through customer names.
        save("bd_auxproperty", "name", "品牌", "valuetype", "1", "flexfield", "brand", "valuesource", source.getLong("id"));
        String value = "{\"color\":\"" + red + "\",\"brand\":\"" + customer + "\",\"memo\":\"棉\"}";
        // The stored key order is color, brand, memo, and memo holds plain text rather than an id.
        long id = save("bd_flexauxprop", "value", value).getLong("id");

        Auxpty name = processor.getAuxptyName(id);
        assertEquals(String.valueOf(id), name.getAuxptyId());
        // The single-id form lists 颜色, 备注, 品牌, while the batch form below keeps the stored key
        // order.
        assertEquals("颜色:红;备注:棉;品牌:客户甲", name.getAuxptyName());
        assertEquals(Arrays.asList("颜色:红", "备注:棉", "品牌:客户甲"), processor.getAuxptyNameList(id));
        // Passing the unknown id 1L alongside does not disturb the known one.
        assertEquals("颜色:红;品牌:客户甲;备注:棉", processor.getAuxptyName(Arrays.asList(id, 1L)).get(id));
        assertEquals(Arrays.asList("color", "brand", "memo"), processor.getFlexAuxpropDataMap(id).keySet().stream().collect(Collectors.toList()));
        assertEquals(value, processor.getFlexAuxpropDataMap(Arrays.asList(id)).get(id));
        assertEquals(value, processor.getAuxptyDynamicObject(id).getString("value"));
        // An unknown id gives an empty list, not null.
        assertEquals(0, processor.getAuxptyNameList(1L).size());
    }

    /**
     * Spec and value ids set by spu() for the SPU tests.
     */
    private long colorSpec, sizeSpec, redValue, blueValue, small, medium;

    /** A T-shirt SPU with colour (red, blue) and size (S, M) and the SKUs red S, red M, blue S. */
    private DynamicObject spu() {
        colorSpec = save("dbd_spu_spec", "name", "颜色").getLong("id");
        sizeSpec = save("dbd_spu_spec", "name", "尺码").getLong("id");
        redValue = save("dbd_spu_specvalue", "name", "红", "group", colorSpec).getLong("id");
        blueValue = save("dbd_spu_specvalue", "name", "蓝", "group", colorSpec).getLong("id");
        small = save("dbd_spu_specvalue", "name", "S", "group", sizeSpec).getLong("id");
        medium = save("dbd_spu_specvalue", "name", "M", "group", sizeSpec).getLong("id");
        DynamicObject spu = create("ocdbd_spu", "name", "T恤");
        for (long[] spec : new long[][]{{colorSpec, redValue, blueValue}, {sizeSpec, small, medium}}) {
            DynamicObject row = fill(spu.getDynamicObjectCollection("entryentity_spec").addNew(), "specid", spec[0]);
            // Each spec row gets two value subrows, which gives the SPU its full value lists.
            fill(row.getDynamicObjectCollection("subentryentity_spec").addNew(), "specvalueid", spec[1]);
            fill(row.getDynamicObjectCollection("subentryentity_spec").addNew(), "specvalueid", spec[2]);
        }
        // Blue M has no SKU row, and ax6 and ax7 rely on that.
        for (long[] sku : new long[][]{{redValue, small}, {redValue, medium}, {blueValue, small}}) {
            // Each SKU row gets its own item and flex record. Spumapids ties each spec id to the
            // chosen value id as JSON key/value pairs, and spumapname is the two value ids joined
            // by "/".
            fill(spu.getDynamicObjectCollection("entryentity_specmap").addNew(), "spumapname", sku[0] + "/" + sku[1],
                    "itemid", save("ocdbd_iteminfo", "name", "sku").getLong("id"),
                    "auxptyid", save("bd_flexauxprop", "value", "{}").getLong("id"), "spumapids",
                    "[{\"key\":" + colorSpec + ",\"value\":" + sku[0] + "},{\"key\":" + sizeSpec + ",\"value\":" + sku[1] + "}]");
        }
        return save(spu);
    }

    /**
     * Reads spec/value pairs, so choice(colorSpec, redValue) is {colorSpec=redValue}; an odd
     * trailing argument throws.
     */
    private static Map<Long, Long> choice(long... specValues) {
        Map<Long, Long> map = new HashMap<>();
        for (int i = 0; i < specValues.length; i += 2) {
            map.put(specValues[i], specValues[i + 1]);
        }
        return map;
    }

    @Test
    void ax5_specsAndValuesOfAnSpu() {
        DynamicObject spu = spu();
        // Entry index 1 is the red M SKU.
        DynamicObject redMedium = spu.getDynamicObjectCollection("entryentity_specmap").get(1);
        long item = redMedium.getLong("itemid_id");
        FlexMeta meta = processor.getSpuItemListByItemId(item);
        assertEquals("spu", meta.getType());
        assertEquals("T恤", meta.getFlexEntities().get(0).getName());
        assertEquals(Arrays.asList("红", "蓝"), processor.getSpuAuxptyByItemId(item).get(0).getAuxptyValues().stream()
                .map(v -> v.getName()).collect(Collectors.toList()));
        List<Auxpty> selected = processor.getSpuAuxptyListById(spu.getLong("id"), item);
        // Selection flags follow value order: red among red/blue and M among S/M are marked 1.
        assertEquals(Arrays.asList(1, 0), selected.get(0).getAuxptyValues().stream().map(v -> v.getSelected()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(0, 1), selected.get(1).getAuxptyValues().stream().map(v -> v.getSelected()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("S", "M"), processor.getEnableSpecValue(sizeSpec).stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        assertEquals("T恤", processor.getSpuDynamicObject(spu.getLong("id")).getString("name"));
        // The detail's name is the stored spumapname.
        assertEquals(redMedium.getString("spumapname"), processor.getSpuDetail(redMedium.getLong("id")).getAuxptyName());
        assertEquals(item, processor.getAuxptyDynamicObjectByDetailId(redMedium.getLong("id")).getLong("itemid_id"));
        // An item outside any SPU gives null.
        assertNull(processor.getSpuItemListByItemId(1L));
    }

    @Test
    void ax6_fullChoiceResolvesToOneSku() {
        DynamicObject spu = spu();
        DynamicObject redMedium = spu.getDynamicObjectCollection("entryentity_specmap").get(1);
        SpuDetail sku = processor.findSpecInfoByGroupValue(spu.getLong("id"), choice(colorSpec, redValue, sizeSpec, medium));
        // The full choice red + M maps to that row's detail id, item and flex record id, the last
        // reported as skuId.
        assertEquals(redMedium.getLong("id"), (long) sku.getDetailId());
        assertEquals(redMedium.getLong("itemid_id"), (long) sku.getItemId());
        assertEquals(redMedium.getLong("auxptyid_id"), (long) sku.getSkuId());
        // There is one group entry per SKU row, so three.
        assertEquals(3, processor.getSpecGroupMap(spu.getLong("id")).getGroupMap().size());
        // Partial choices, combinations with no SKU and unknown SPUs still return an object, only
        // with a null detail id.
        assertNull(processor.findSpecInfoByGroupValue(spu.getLong("id"), choice(colorSpec, redValue)).getDetailId());
        assertNull(processor.findSpecInfoByGroupValue(spu.getLong("id"), choice(colorSpec, blueValue, sizeSpec, medium)).getDetailId());
        assertNull(processor.findSpecInfoByGroupValue(1L, choice(colorSpec, redValue)).getDetailId());
    }

    @Test
    void ax7_valuesStillOpenAfterPartialChoice() {
        long spu = spu().getLong("id");
        Map<String, Set<Object>> afterRed = options(processor.getEnableSpecValue(spu, choice(colorSpec, redValue)));
        // The chosen spec keeps only its chosen value, while the other spec offers what the SKUs
        // with red allow: S and M.
        assertEquals(set(redValue), afterRed.get("" + colorSpec));
        assertEquals(set(small, medium), afterRed.get("" + sizeSpec));
        // Blue M has no SKU, so after blue only S stays open.
        assertEquals(set(small), options(processor.getEnableSpecValue(spu, choice(colorSpec, blueValue))).get("" + sizeSpec));
        // An unknown SPU gives an empty list.
        assertEquals(0, processor.getEnableSpecValue(1L, choice(colorSpec, redValue)).size());
    }

    /** The spec -> values of the JSON answer, as sets of text. */
    private static Map<String, Set<Object>> options(List<Object> array) {
        // Maps from all list elements are merged, and a spec key that repeats later overwrites the
        // earlier set.
        Map<String, Set<Object>> all = new HashMap<>();
        array.forEach(o -> ((Map<String, List<Object>>) o).forEach((k, v) -> all.put(k, new HashSet<>(v))));
        return all;
    }

    private static Set<Object> set(long... values) {
        // Ids become strings because the answer holds them as text.
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.toSet());
    }
}
