// Stand-in for the platform's data set (kd.bos.algo.DataSet): rows read one after another, sorted or joined into new data sets.
package kd.bos.algo;

public interface DataSet {
    boolean hasNext();

    Row next();

    void close();

    RowMeta getRowMeta();

    /** The rows not read yet, sorted by the fields in turn (nulls first). */
    DataSet orderBy(String[] fields);

    JoinDataSet leftJoin(DataSet other);
}
