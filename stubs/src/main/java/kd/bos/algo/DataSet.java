// Stand-in for the platform's data set (kd.bos.algo.DataSet): rows read one after another.
package kd.bos.algo;

public interface DataSet {
    boolean hasNext();

    Row next();

    void close();
}
