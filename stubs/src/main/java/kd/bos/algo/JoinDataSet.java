// Stand-in for the platform's join builder (kd.bos.algo.JoinDataSet): a left join of two data sets on pairs of equal fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.DataStore;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** The columns of the result: each a field of its side or a constant, as "name" or "field-or-constant alias". */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Every left row once per matching right row, or once with the right columns (constants too) null where none matches. */
    public DataSet finish() {
        Map<List<String>, List<Row>> index = new HashMap<>();
        while (right.hasNext()) {
            Row row = right.next();
            List<String> key = key(row, 1);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Field> fields = new ArrayList<>();
        columns(left.getRowMeta(), leftFields, fields);
        columns(right.getRowMeta(), rightFields, fields);
        List<Object[]> rows = new ArrayList<>();
        while (left.hasNext()) {
            Row row = left.next();
            List<Row> matches = index.get(key(row, 0));
            for (Row match : matches == null ? Collections.<Row>singletonList(null) : matches) {
                Object[] values = new Object[fields.size()];
                int i = fill(row, left.getRowMeta(), leftFields, values, 0);
                fill(match, right.getRowMeta(), rightFields, values, i);
                rows.add(values);
            }
        }
        return new ListDataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private List<String> key(Row row, int side) {
        List<String> key = new ArrayList<>();
        for (String[] pair : keys) {
            Object v = row.get(pair[side]);
            if (v == null) {
                return null;
            }
            key.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : v.toString());
        }
        return key;
    }

    private static void columns(RowMeta meta, String[] items, List<Field> fields) {
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            Field field = meta.getField(parts[0]);
            Object constant = field == null ? DataStore.constant(parts[0]) : null;
            DataType type = field != null ? field.getDataType() : constant instanceof String ? DataType.StringType
                    : constant instanceof Long ? DataType.LongType : DataType.BigDecimalType;
            fields.add(new Field(parts[parts.length - 1], type));
        }
    }

    private static int fill(Row row, RowMeta meta, String[] items, Object[] values, int start) {
        for (String item : items) {
            String src = item.trim().split("\\s+")[0];
            values[start++] = row == null ? null : meta.getField(src) != null ? row.get(src) : DataStore.constant(src);
        }
        return start;
    }
}
