// Stand-in for the platform's filter scheme (kd.bos.entity.filter.FilterCondition): rows of field, compare type and values, kept as JSON.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private boolean forList;
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public void setForList(boolean forList) {
        this.forList = forList;
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
