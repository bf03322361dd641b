// Stand-in for the platform's query condition (kd.bos.orm.query.QFilter): property, operator, value, and the conditions joined to it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    /** For deserialisation (SerializationUtils). */
    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    @JSONField(name = "cp")
    public String getCP() {
        return cp;
    }

    /** The value as it was given. */
    public Object getValue() {
        return value;
    }

    /** The property names of this condition and of those joined to it. */
    public String[] getProperties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        nests.forEach(n -> names.addAll(Arrays.asList(n.getFilter().getProperties())));
        return names.toArray(new String[0]);
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    /** Joins the other condition to this one with AND, changing this filter, and returns it. */
    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("AND", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("OR", other));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The values of an in-list: a collection, an array or one value. */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        Object shown = value instanceof String ? "'" + value + "'"
                : "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)
                ? values(value).stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")")) : value;
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + shown);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One condition joined to a filter with AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private String op;
        private QFilter filter;

        private QFilterNest() {
        }

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
