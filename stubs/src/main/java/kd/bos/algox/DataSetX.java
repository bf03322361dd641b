// Stand-in for the platform's AlgoX data set (kd.bos.algox.DataSetX): rows in memory; each step gives a new data set at once.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    private final JobSession session;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    DataSetX(JobSession session, RowMeta rowMeta, List<Object[]> rows) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The fields added after the others, each row holding the given value. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        List<Field> all = new ArrayList<>(Arrays.asList(fields(rowMeta.getFieldNames())));
        all.addAll(Arrays.asList(fields));
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] next = Arrays.copyOf(row, all.size());
            System.arraycopy(values, 0, next, row.length, values.length);
            out.add(next);
        }
        return new DataSetX(session, new RowMeta(all.toArray(new Field[0])), out);
    }

    /** Only the named fields, in that order. */
    public DataSetX select(String[] names) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] next = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                next[i] = row[rowMeta.getFieldIndex(names[i])];
            }
            out.add(next);
        }
        return new DataSetX(session, new RowMeta(fields(names)), out);
    }

    /** These rows, then the other's, its fields matched by name. */
    public DataSetX union(DataSetX other) {
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.select(rowMeta.getFieldNames()).rows);
        return new DataSetX(session, rowMeta, out);
    }

    /** The function applied to each row. */
    public DataSetX map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            out.add(function.map(new RowX(row.clone())).values);
        }
        return new DataSetX(session, function.getResultRowMeta(), out);
    }

    public void output(DataSetOutput output) {
        session.outputs.put(output.getId(), new ListDataSet(output.getRowMeta(), rows));
    }

    private Field[] fields(String[] names) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = rowMeta.getField(names[i]);
        }
        return fields;
    }
}
