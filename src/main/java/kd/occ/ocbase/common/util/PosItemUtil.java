/*
 * Finds the items that belong to any of the given item classes.
 */
package kd.occ.ocbase.common.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品工具类
 */
public class PosItemUtil {

    private PosItemUtil() {
    }

    /**
     * 根据商品类目查询所属商品id
     */
    public static Set<Long> getItemByClass(Set<Object> itemClassIds) {
        // Matches the class id in the item's class entry rows; the returned set keeps an item in
        // several classes once.
        QFilter filter = new QFilter("itemclassentity.classid", "in", itemClassIds);
        return QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray()).stream()
                .map(x -> x.getLong("id")).collect(Collectors.toSet());
    }
}
