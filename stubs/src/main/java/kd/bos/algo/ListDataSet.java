// Stand-in for the platform's data sets (kd.bos.algo.DataSet implementations): a data set over rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ListDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    /** Rows of fields whose values are kept as they come. */
    public ListDataSet(String[] fields, List<Object[]> rows) {
        this(new RowMeta(Arrays.stream(fields).map(f -> new Field(f, DataType.ObjectType)).toArray(Field[]::new)), rows);
    }

    public ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new ListRow(rows.get(next++));
    }

    public void close() {
        next = rows.size();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            int i = rowMeta.getFieldIndex(field);
            order = order.thenComparing((a, b) -> compare(a[i], b[i]));
        }
        List<Object[]> rest = new ArrayList<>(rows.subList(next, rows.size()));
        rest.sort(order);
        close();
        return new ListDataSet(rowMeta, rest);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** One row: its values in the order of the data set's fields, found by name without regard to case. */
    private class ListRow implements Row {
        private final Object[] values;

        ListRow(Object[] values) {
            this.values = values;
        }

        public Object get(String field) {
            int i = rowMeta.getFieldIndex(field);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + field);
            }
            return values[i];
        }

        public Long getLong(String field) {
            return (Long) DataType.LongType.convertValue(get(field));
        }

        public String getString(String field) {
            return (String) DataType.StringType.convertValue(get(field));
        }

        public BigDecimal getBigDecimal(String field) {
            return (BigDecimal) DataType.BigDecimalType.convertValue(get(field));
        }

        public Integer getInteger(String field) {
            return (Integer) DataType.IntegerType.convertValue(get(field));
        }

        public Boolean getBoolean(String field) {
            return (Boolean) DataType.BooleanType.convertValue(get(field));
        }

        public Date getDate(String field) {
            return (Date) DataType.DateType.convertValue(get(field));
        }
    }
}
