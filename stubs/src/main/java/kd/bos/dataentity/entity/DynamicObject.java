// Stand-in for the platform's data object (kd.bos.dataentity.entity.DynamicObject): field values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof MulBasedataProp) {
                values.put(p.getName(), new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), this));
            } else {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    private String key(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new KDBizException("实体" + type.getName() + "不存在属性" + name + "。");
        }
        return p.getName();
    }

    /** The base-data field whose id property is the given one, or null. */
    private BasedataProp refOfId(String key) {
        if (!key.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty p = type.getProperties().get(key.substring(0, key.length() - 3));
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    /** A field value; a dotted name not declared as a property goes through the base data it names ("customer.number"). */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !type.getProperties().containsKey(name)) {
            DynamicObject ref = (DynamicObject) get(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        String key = key(name);
        BasedataProp ref = refOfId(key);
        if (ref != null && values.get(ref.getName()) != null) {
            return ((DynamicObject) values.get(ref.getName())).getPkValue();
        }
        return values.get(key);
    }

    public void set(String name, Object value) {
        String key = key(name);
        IDataEntityProperty p = type.getProperties().get(key);
        BasedataProp ref = refOfId(key);
        if (p instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                values.put(key, value);
                values.put(key + "_id", value == null ? 0L : ((DynamicObject) value).getPkValue());
            } else {
                set(key + "_id", value);
            }
        } else if (ref != null) {
            DynamicObject current = (DynamicObject) values.get(ref.getName());
            if (current != null && !String.valueOf(current.getPkValue()).equals(String.valueOf(value))) {
                values.put(ref.getName(), null);
            }
            values.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
        } else {
            values.put(key, convert(value, p.getPropertyType()));
        }
    }

    private static Object convert(Object value, Class<?> to) {
        if (value == null || to.isInstance(value)) {
            return value;
        }
        if (to == BigDecimal.class && (value instanceof Number || value instanceof String)) {
            return new BigDecimal(value.toString());
        }
        if (to == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (to == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (to == Boolean.class && value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        if (to == String.class && !(value instanceof LocaleString)) {
            return value.toString();
        }
        return value;
    }

    public Object getPkValue() {
        return type.getProperties().containsKey("id") ? get("id") : null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
