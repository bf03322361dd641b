/*
 * Maps item ids to the values of the rule's match field on ocdbd_iteminfo and returns an in filter
 * on that field.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品
 */
public class ItemConditionMatch extends AbstractConditionMatch {

    @Override
    public QFilter buildEntryFilter(DynamicObject entry, Object sourceColValue) {

        //匹配字段
        String matchEntityKey = entry.getString("entryentity.matchcol");

        //当前商品过滤
        QFilter filter = new QFilter("id", "in", sourceColValue);
        // The source value goes straight into the in condition, so it can be a single id or an id
        // set.
        DynamicObjectCollection materials = QueryServiceHelper.query("ocdbd_iteminfo",
                matchEntityKey, filter.toArray());
        //获取对应的匹配字段的值
        Set<Long> matetialIds = materials.stream().map(x -> x.getLong(matchEntityKey)).collect(Collectors.toSet());
        return new QFilter(matchEntityKey, "in", matetialIds);
    }
}
