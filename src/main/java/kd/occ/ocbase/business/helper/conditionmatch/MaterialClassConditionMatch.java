/*
 * Turns material class ids into an in filter on the rule's match field. The source value becomes a
 * set of class ids, and one query adds the direct child classes of those ids. A second query then
 * reads the materials linked to any of the classes from bd_materialgroupdetail.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialClassConditionMatch extends AbstractConditionMatch {

    /**
     * 1、根据物料分类及其直接下级分类查询对应的物料id；
     * 2、无法查询到子类的子类
     *
     * @param entry
     * @param sourceColValue
     * @return
     */

    @Override
    public QFilter buildEntryFilter(DynamicObject entry, Object sourceColValue) {
        Set<Long> materialClassIds = null;
        if (sourceColValue instanceof Collection) {
            materialClassIds = new HashSet<>((Collection<Long>) sourceColValue);
        } else {
            materialClassIds = new HashSet<>(1);
            // A single value is parsed through its string form, so both a Long primary key and a
            // numeric string work.
            materialClassIds.add(Long.parseLong(String.valueOf(sourceColValue)));
        }

        //匹配字段
        String matchEntityKey = entry.getString("entryentity.matchcol");
        // For example, class 10 with child classes 11 and 13 gives {10,11,13}, and then every
        // material linked to any of those three.
        Set<Long> materialAllClassIds = queryMaterialClass(materialClassIds);
        Set<Long> materialIds = queryMaterialByClass(materialAllClassIds);
        return new QFilter(matchEntityKey, "in", materialIds);
    }

    private Set<Long> queryMaterialByClass(Set<Long> materialClassIds) {
        QFilter filter = new QFilter("group", "in", materialClassIds);
        DynamicObjectCollection materialGroupDetails = QueryServiceHelper.query(
                "bd_materialgroupdetail", "material", filter.toArray());
        // No links give an empty set, so the resulting filter is an in over no values.
        if (!CollectionUtils.isEmpty(materialGroupDetails)) {
            return materialGroupDetails.stream().map(x -> x.getLong("material")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * The result always contains the given ids plus whatever children the single lookup returns.
     */
    private Set<Long> queryMaterialClass(Set<Long> materialClassParentIds) {
        Set<Long> materialClassIds = new HashSet<>(0);
        materialClassIds.addAll(materialClassParentIds);
        materialClassIds.addAll(queryMaterialSubClass(materialClassParentIds));
        return materialClassIds;
    }

    /**
     * 查询上级分类在给定集合中的直接下级分类id
     *
     * @param materialClassParentIds
     * @return
     */

    private Set<Long> queryMaterialSubClass(Set<Long> materialClassParentIds) {
        // One query with "parent in" fetches the children of every given class together.
        QFilter filter = new QFilter("parent", "in", materialClassParentIds);
        DynamicObjectCollection classids = QueryServiceHelper.query(
                "bd_materialgroup", "id", filter.toArray());
        if (!CollectionUtils.isEmpty(classids)) {
            return classids.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }
}
