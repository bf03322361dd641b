// Stand-in for the platform's metadata cache (kd.bos.entity.EntityMetadataCache): reads metadata/<entity>.json from the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return CACHE.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityNumber) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                throw new KDBizException("实体" + entityNumber + "的元数据不存在。");
            }
            String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            JSONObject json = JSON.parseObject(text, Feature.OrderedField);
            MainEntityType type = "basedata".equals(json.getString("kind"))
                    ? new BasedataEntityType(entityNumber) : new MainEntityType(entityNumber);
            fill(type, json, type);
            return type;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void fill(EntityType type, JSONObject json, MainEntityType main) {
        type.setDisplayName(new LocaleString(json.getString("caption")));
        JSONObject fields = json.containsKey("fields") ? json.getJSONObject("fields") : new JSONObject();
        if (!fields.containsKey("id")) {
            type.addProperty(new DynamicProperty("id", Long.class, 0L));
        }
        if (type != main) {
            type.addProperty(new DynamicProperty("seq", Integer.class, 0));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : new JSONObject();
            String kind = spec.isEmpty() ? (String) field.getValue() : spec.getString("type");
            DynamicProperty prop = property(field.getKey(), kind, spec);
            prop.setDisplayName(new LocaleString(spec.getString("caption")));
            prop.setMustInput(spec.getBooleanValue("must"));
            type.addProperty(prop);
            if (prop instanceof BasedataProp) {
                type.addProperty(new DynamicProperty(field.getKey() + "_id", Object.class, 0L));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntryType entry = new EntryType(e.getKey());
                entry.setParent(type);
                main.getAllEntities().put(e.getKey(), entry);
                fill(entry, (JSONObject) e.getValue(), main);
                type.addProperty(new EntryProp(e.getKey(), entry));
            }
        }
    }

    private static DynamicProperty property(String name, String kind, JSONObject spec) {
        String[] parts = kind.split(":", 2);
        switch (parts[0]) {
            case "text":
                return new DynamicProperty(name, String.class, spec.containsKey("default") ? spec.getString("default") : "");
            case "int":
                return new DynamicProperty(name, Integer.class, 0);
            case "long":
                return new DynamicProperty(name, Long.class, 0L);
            case "decimal":
                return new DynamicProperty(name, BigDecimal.class, BigDecimal.ZERO);
            case "boolean":
                return new DynamicProperty(name, Boolean.class, false);
            case "date":
                return new DateProp(name, spec.getString("relate"), spec.getBooleanValue("start"));
            case "basedata":
                return new BasedataProp(name, parts[1]);
            case "mulbasedata":
                return new MulBasedataProp(name, parts[1]);
            case "flex":
                return new FlexProp(name, parts[1], spec.getIntValue("flextype"));
            default:
                throw new KDBizException("未知的字段类型" + kind);
        }
    }
}
