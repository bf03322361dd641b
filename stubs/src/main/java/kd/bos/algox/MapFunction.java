// Stand-in for the platform's AlgoX row function (kd.bos.algox.MapFunction): maps each row of a data set to a row of the result.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowMeta getResultRowMeta();

    public abstract RowX map(RowX row);
}
