/*
 * Finds the materials belonging to the given product line or lines and returns an in filter on the
 * rule's match field, using their material ids.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品线
 */
public class ProdcutlineConditionMatch extends AbstractConditionMatch {
    @Override
    public QFilter buildEntryFilter(DynamicObject entry, Object sourceColValue) {

        //匹配字段
        String matchEntityKey = entry.getString("entryentity.matchcol");

        // 获取该产品线下的所有物料
        QFilter filter = new QFilter("productline", "in", sourceColValue);
        // The source value goes straight into the in condition, so it works for a single product
        // line id or an id set. The ids of the matching bd_material records become the filter
        // values.
        DynamicObjectCollection materials = QueryServiceHelper.query(
                "bd_material", "id", filter.toArray());
        Set<Long> matetialIds = materials.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        return new QFilter(matchEntityKey, "in", matetialIds);
    }
}
