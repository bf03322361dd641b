// Stand-in for the platform's AlgoX row (kd.bos.algox.RowX): values by field position.
package kd.bos.algox;

import kd.bos.algo.DataType;

public class RowX {
    final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convertValue(values[index]);
    }

    public String getString(int index) {
        return (String) DataType.StringType.convertValue(values[index]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }
}
