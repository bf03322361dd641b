// Stand-in for the platform's data sets (kd.bos.algo.DataSet implementations): a data set over rows held in memory.
package kd.bos.algo;

import java.util.List;

public class ListDataSet implements DataSet {
    private final String[] fields;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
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

    /** One row: its values in the order of the data set's fields, found by name without regard to case. */
    private class ListRow implements Row {
        private final Object[] values;

        ListRow(Object[] values) {
            this.values = values;
        }

        private Object get(String field) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].equalsIgnoreCase(field)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("no field " + field);
        }

        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : ((Number) v).longValue();
        }

        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }
    }
}
