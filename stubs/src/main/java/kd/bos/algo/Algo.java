// Stand-in for the platform's data-set engine (kd.bos.algo.Algo): builds data sets in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** A builder whose appended rows hold their values in the order of the row meta's fields. */
    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            public DataSetBuilder append(Object[] values) {
                rows.add(values.clone());
                return this;
            }

            public DataSet build() {
                return new ListDataSet(rowMeta, rows);
            }
        };
    }
}
