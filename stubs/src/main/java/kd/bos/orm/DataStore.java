// Stand-in for the platform's database and ORM: one in-memory store (entity -> id -> object) and the query engine over it.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final int REF_DEPTH = 3;
    /**
     * All data lives in this one static map for the life of the JVM, unlike the platform's
     * database.
     */
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private DataStore() {
    }

    /** Empties the store (what a fresh database would be); tests call it before each case. */
    public static synchronized void clear() {
        TABLES.clear();
        DB.clear();
    }

    /** The stored tables as they are now (stored objects are never changed in place), for a rollback to put back. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : String.valueOf(pk).matches("\\d+") ? Long.valueOf(String.valueOf(pk)) : String.valueOf(pk);
    }

    private static boolean isEmptyId(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || "".equals(pk);
    }

    /** Stores a copy of the object, giving it and its entry rows new ids where they have none. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj, -1));
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.containsProperty("id") && isEmptyId(obj.getPkValue())) {
            obj.set("id", DB.genLongId(obj.getDataEntityType().getName()));
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    /** A copy of the stored object with its references loaded, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        return find(entity, pk, 0);
    }

    private static DynamicObject find(String entity, Object pk, int depth) {
        DynamicObject stored = isEmptyId(pk) ? null : table(entity).get(key(pk));
        return stored == null ? null : copy(stored, depth);
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** Copies an object; depth -1 keeps references by id only, otherwise they are loaded from the store down to REF_DEPTH. */
    private static DynamicObject copy(DynamicObject src, int depth) {
        DynamicObject dest = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = dest.getDynamicObjectCollection(name);
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, depth));
                }
            } else if (p instanceof BasedataProp) {
                Object id = src.get(name + "_id");
                DynamicObject ref = depth < 0 || depth >= REF_DEPTH ? null : find(((BasedataProp) p).getBaseEntityId(), id, depth + 1);
                dest.set(name, ref == null ? id : ref);
            } else {
                dest.set(name, src.get(name));
            }
        }
        return dest;
    }

    /** Loads, in place, the base data the objects and their rows refer to by id. */
    public static synchronized void loadReferences(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataStore::loadReferences);
            } else if (p instanceof BasedataProp) {
                DynamicObject ref = find(((BasedataProp) p).getBaseEntityId(), obj.get(p.getName() + "_id"), 1);
                if (ref != null) {
                    obj.set(p.getName(), ref);
                }
            }
        }
    }

    /** Ids of the stored objects that have a header or entry row matching all the filters. */
    public static synchronized List<Object> ids(String entity, QFilter[] filters) {
        Query q = new Query(entity, "", filters);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (q.rows(obj).stream().anyMatch(q::test)) {
                ids.add(obj.getPkValue());
            }
        }
        return ids;
    }

    /** One row per innermost entry row touched, each holding the select items by the name or alias written. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        Query q = new Query(entity, selectFields, filters);
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            q.rows(obj).stream().filter(q::test).forEach(rows::add);
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            Comparator<Map<String, DynamicObject>> order = null;
            for (String item : orderBys.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<Map<String, DynamicObject>> c = (a, b) -> compare(q.resolve(a, parts[0]), q.resolve(b, parts[0]));
                c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        q.items.forEach(item -> rowType.addProperty(new DynamicProperty(item[1], Object.class, null)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, DynamicObject> row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(rowType);
            for (String[] item : q.items) {
                out.set(item[1], item[2] != null ? constant(item[2]) : q.resolve(row, item[0]));
            }
            result.add(out);
        }
        return result;
    }

    /** Whether a select item is a constant: 'text' or a number. */
    public static boolean isConstant(String text) {
        return text.startsWith("'") || Character.isDigit(text.charAt(0));
    }

    /** The value of a constant select item: the text between quotes, or a whole or decimal number. */
    public static Object constant(String text) {
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text.contains(".") ? new BigDecimal(text) : Long.valueOf(text);
    }

    /** One query: the entity, its select items (path, name, constant) and filters, and the entry path they reach. */
    private static final class Query {
        final MainEntityType type;
        final List<String[]> items = new ArrayList<>();
        final List<QFilter> filters = new ArrayList<>();
        final List<String> chain = new ArrayList<>();
        final List<List<String>> siblings = new ArrayList<>();

        Query(String entity, String selectFields, QFilter[] filterArray) {
            type = EntityMetadataCache.getDataEntityType(entity);
            List<String> paths = new ArrayList<>();
            for (String raw : selectFields.split(",")) {
                String[] parts = raw.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                boolean isConstant = isConstant(parts[0]);
                items.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0], isConstant ? parts[0] : null});
                if (!isConstant) {
                    paths.add(parts[0]);
                }
            }
            if (filterArray != null) {
                for (QFilter f : filterArray) {
                    if (f != null) {
                        filters.add(f);
                        Arrays.stream(f.getProperties()).filter(p -> !isLiteral(p)).forEach(paths::add);
                    }
                }
            }
            List<List<String>> chains = new ArrayList<>();
            for (String path : paths) {
                List<String> c = entryChain(path);
                chains.add(c);
                if (c.size() > chain.size()) {
                    chain.clear();
                    chain.addAll(c);
                }
            }
            for (List<String> c : chains) {
                if (!c.isEmpty() && !c.get(0).equals(chain.get(0)) && siblings.stream().noneMatch(o -> o.get(0).equals(c.get(0)) && o.size() >= c.size())) {
                    siblings.removeIf(o -> o.get(0).equals(c.get(0)));
                    siblings.add(c);
                }
            }
        }

        private String[] segments(String path) {
            String[] segs = path.split("\\.");
            if (segs.length > 1 && segs[0].equalsIgnoreCase(type.getName()) && !type.getProperties().containsKey(segs[0])) {
                String[] rest = new String[segs.length - 1];
                System.arraycopy(segs, 1, rest, 0, rest.length);
                return rest;
            }
            return segs;
        }

        private List<String> entryChain(String path) {
            List<String> c = new ArrayList<>();
            DynamicObjectType t = type;
            for (String seg : segments(path)) {
                IDataEntityProperty p = t.getProperties().get(seg);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                c.add(p.getName());
                t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            }
            return c;
        }

        /** The object's rows along the entry chain: entry name -> row, "" -> header; an empty entry gives one row without it; a sibling entry the query names joins each row. */
        List<Map<String, DynamicObject>> rows(DynamicObject obj) {
            List<Map<String, DynamicObject>> out = new ArrayList<>();
            Map<String, DynamicObject> start = new HashMap<>();
            start.put("", obj);
            expand(start, obj, 0, out, chain);
            for (List<String> sibling : siblings) {
                List<Map<String, DynamicObject>> joined = new ArrayList<>();
                out.forEach(ctx -> expand(ctx, obj, 0, joined, sibling));
                out = joined;
            }
            return out;
        }

        private void expand(Map<String, DynamicObject> ctx, DynamicObject current, int level, List<Map<String, DynamicObject>> out, List<String> chain) {
            DynamicObjectCollection entries = level < chain.size() && current != null
                    ? current.getDynamicObjectCollection(chain.get(level)) : null;
            if (entries == null || entries.isEmpty()) {
                out.add(ctx);
                return;
            }
            for (DynamicObject row : entries) {
                Map<String, DynamicObject> next = new HashMap<>(ctx);
                next.put(chain.get(level).toLowerCase(), row);
                expand(next, row, level + 1, out, chain);
            }
        }

        /** The value a path reaches from a row: a field value, or the id where it ends on base data. */
        Object resolve(Map<String, DynamicObject> ctx, String path) {
            if (isLiteral(path)) {
                return new BigDecimal(path);
            }
            DynamicObject obj = ctx.get("");
            String[] segs = segments(path);
            for (int i = 0; i < segs.length; i++) {
                if (obj == null) {
                    return null;
                }
                IDataEntityProperty p = obj.getDataEntityType().getProperties().get(segs[i]);
                boolean last = i == segs.length - 1;
                if (p == null) {
                    throw new KDBizException("实体" + obj.getDataEntityType().getName() + "不存在属性" + segs[i] + "。");
                } else if (p instanceof EntryProp) {
                    obj = ctx.get(p.getName().toLowerCase());
                    if (last) {
                        return obj == null ? null : obj.getPkValue();
                    }
                } else if (p instanceof BasedataProp) {
                    Object id = obj.get(p.getName() + "_id");
                    if (last) {
                        return id;
                    }
                    obj = isEmptyId(id) ? null : table(((BasedataProp) p).getBaseEntityId()).get(key(id));
                } else if (p instanceof MulBasedataProp) {
                    List<Object> ids = new ArrayList<>();
                    obj.getDynamicObjectCollection(p.getName()).forEach(r -> ids.add(r.get("fbasedataid_id")));
                    return ids;
                } else {
                    Object v = obj.get(p.getName());
                    return v instanceof Map ? v.toString() : v;
                }
            }
            return obj == null ? null : obj.getPkValue();
        }

        boolean test(Map<String, DynamicObject> ctx) {
            return filters.stream().allMatch(f -> test(f, ctx));
        }

        private boolean test(QFilter f, Map<String, DynamicObject> ctx) {
            boolean result = condition(f, resolve(ctx, f.getProperty()));
            for (QFilter.QFilterNest nest : f.getNests()) {
                result = "OR".equals(nest.getOp()) ? result || test(nest.getFilter(), ctx) : result && test(nest.getFilter(), ctx);
            }
            return result;
        }
    }

    private static boolean isLiteral(String property) {
        return property != null && property.matches("-?\\d+(\\.\\d+)?");
    }

    private static boolean condition(QFilter f, Object left) {
        String cp = f.getCP().trim().toLowerCase();
        Object right = f.getValue();
        if (left instanceof Collection && !cp.contains("null")) {
            Collection<?> values = (Collection<?>) left;
            return cp.startsWith("!") || cp.equals("<>") || cp.startsWith("not")
                    ? values.stream().allMatch(v -> condition(f, v)) : values.stream().anyMatch(v -> condition(f, v));
        }
        switch (cp) {
            case "=":
                return equal(left, right);
            case "!=":
            case "<>":
                return !equal(left, right);
            case ">":
                return left != null && compare(left, right) > 0;
            case ">=":
                return left != null && compare(left, right) >= 0;
            case "<":
                return left != null && compare(left, right) < 0;
            case "<=":
                return left != null && compare(left, right) <= 0;
            case "in":
                return QFilter.values(right).stream().anyMatch(v -> equal(left, v));
            case "not in":
                return QFilter.values(right).stream().noneMatch(v -> equal(left, v));
            case "like":
                return left != null && left.toString().matches(right.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new KDBizException("不支持的比较符" + f.getCP());
        }
    }

    private static Object normal(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof Map || v instanceof Character ? v.toString() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    /** Compares two values as numbers when either is one, as dates, or as text; nulls first. */
    private static int compare(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }
}
