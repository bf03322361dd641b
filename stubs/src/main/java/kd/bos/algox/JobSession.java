// Stand-in for the platform's AlgoX job (kd.bos.algox.JobSession): inputs are read and steps run when called; outputs are kept by id.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobSession {
    final Map<String, DataSet> outputs = new HashMap<>();

    /** The rows of the input's query. */
    public DataSetX fromInput(OrmInput input) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(input.getName(), input.getEntityName(), input.getSelectFields(), input.getFilters(), null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            rows.add(values);
        }
        return new DataSetX(this, dataSet.getRowMeta(), rows);
    }

    /** Every step has run already. */
    public void commit(int timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String id) {
        return outputs.get(id);
    }
}
