/*
 * Turns item class ids into an in filter on the rule's match field. The source value, single or
 * collection, becomes a set of class ids, and PosItemUtil.getItemByClass resolves it to item ids.
 * ocdbd_iteminfo is then queried for those items to read the match field's values.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.PosItemUtil;

public class ItemClassConditionMatch extends AbstractConditionMatch {


    @Override
    public QFilter buildEntryFilter(DynamicObject entry, Object sourceColValue) {

        Set<Object> itemClassIds = null;
        // Multi-select values arrive as a Set of ids, while a single basedata value is a primary
        // key that gets wrapped.
        if (sourceColValue instanceof Collection) { //集合，转为Set
            itemClassIds = new HashSet<>((Collection<Object>) sourceColValue);
        } else {
            itemClassIds = new HashSet<>(1);
            itemClassIds.add(sourceColValue);
        }

        //匹配字段
        String matchEntityKey = entry.getString("entryentity.matchcol");
        //根据商品类目查询对应的商品id
        Set<Long> itemIds = PosItemUtil.getItemByClass(itemClassIds);

        QFilter filter = new QFilter("id", "in", itemIds);
        DynamicObjectCollection materials = QueryServiceHelper.query("ocdbd_iteminfo",
                matchEntityKey, filter.toArray());
        //获取对应的匹配字段的值
        Set<Long> matetialIds = materials.stream().map(x -> x.getLong(matchEntityKey)).collect(Collectors.toSet());
        return new QFilter(matchEntityKey, "in", matetialIds);
    }
}
