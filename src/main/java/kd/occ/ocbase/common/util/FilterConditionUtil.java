/*
 * Turns a serialized filter scheme into a query condition by deserializing it and folding its rows
 * from first to last.
 */
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/**
 * 过滤方案工具类
 */
public class FilterConditionUtil {

    private FilterConditionUtil() {
    }

    /**
     * 过滤方案（FilterCondition的JSON）转为实体的查询条件；各行依其逻辑（"1"或，其它为且）与前面的行连接，无方案或无行时返回null
     */
    public static QFilter translateInfoSqlFilter(String entityNumber, String filterScheme) {
        if (StringUtils.isEmpty(filterScheme)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterScheme, FilterCondition.class);
        // Stays null when the scheme has no rows.
        QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            // Row values are unwrapped to their raw values before building the condition.
            List<Object> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
            String compareType = row.getCompareType();
            // Operators ending in "in" take the whole value list, as does an empty list; others
            // take the first value, e.g. "=" with [5] compares to 5.
            QFilter filter = new QFilter(row.getFieldName(), compareType, compareType.endsWith("in") || values.isEmpty() ? values : values.get(0));
            // Rows fold left to right without grouping, and the first row's logic is not used, so
            // rows A, B with AND, then C with "1", give (A and B) or C.
            result = result == null ? filter : "1".equals(row.getLogic()) ? result.or(filter) : result.and(filter);
        }
        return result;
    }
}
