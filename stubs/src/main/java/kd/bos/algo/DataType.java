// Stand-in for the platform's column types (kd.bos.algo.DataType): each converts a value to its Java type.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new DataType(Long.class);
    public static final DataType IntegerType = new DataType(Integer.class);
    public static final DataType BigDecimalType = new DataType(BigDecimal.class);
    public static final DataType StringType = new DataType(String.class);
    public static final DataType BooleanType = new DataType(Boolean.class);
    public static final DataType DateType = new DataType(Date.class);
    /** Any other value, kept as it is. */
    public static final DataType ObjectType = new DataType(Object.class);

    private final Class<?> javaType;

    private DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The value as this type: numbers and numeric text as numbers, "1"/"true" as true, text as text; null and blank stay null. */
    public Object convertValue(Object value) {
        if (value == null || javaType.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (javaType == String.class) {
            return value.toString();
        }
        if (javaType == Boolean.class) {
            return value instanceof Number ? ((Number) value).intValue() != 0 : "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (javaType == Date.class) {
            return value instanceof Number ? new Date(((Number) value).longValue()) : value;
        }
        if (javaType == Object.class || text.isEmpty()) {
            return javaType == Object.class ? value : null;
        }
        BigDecimal number = value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal(text);
        return javaType == Long.class ? (Object) number.longValue() : javaType == Integer.class ? (Object) number.intValue() : number;
    }

    @Override
    public String toString() {
        return javaType.getSimpleName();
    }
}
