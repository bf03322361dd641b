/*
 * Defines the plugin contract used by match mode 4 rows: a subclass turns one rule row and its
 * source value into a query filter.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 条件匹配插件基类，匹配模式为插件时，由实现类根据匹配规则分录和条件字段值构建过滤条件
 */
public abstract class AbstractConditionMatch  {
    public abstract QFilter buildEntryFilter(DynamicObject matchEntry, Object sourceColValue);
}
