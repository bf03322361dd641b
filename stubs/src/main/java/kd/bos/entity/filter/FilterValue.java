// Stand-in for the platform's filter-scheme value (kd.bos.entity.filter.FilterValue).
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
