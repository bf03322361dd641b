// Stand-in for the platform's data-set builder (kd.bos.algo.DataSetBuilder): rows appended, then a data set built.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);

    DataSet build();
}
