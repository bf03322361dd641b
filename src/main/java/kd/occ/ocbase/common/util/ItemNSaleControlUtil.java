/*
 * Works out which items an order channel may order, or which items a sales organization has
 * listed, and returns them as an id IN filter. Matching channel authorization rows are read first,
 * optionally narrowed by sales organization and sales channel. Each row then adds the listed item
 * ids of its sales channel, or of its sales organization when it has no sales channel, read by
 * direct SQL on the listing tables. Ids from all rows merge into one set.
 */
package kd.occ.ocbase.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品可销控制：按渠道授权与上下架状态过滤商品
 */
public class ItemNSaleControlUtil {

    /** 商品上下架状态：上架 */
    private static final String ITEM_STATUS_UP = "1";

    private ItemNSaleControlUtil() {
    }

    /**
     * 订货渠道可订的商品：授权给它的销售渠道（授权无销售渠道时为销售组织）上架的商品
     *
     * @param orderChannelId 订货渠道
     * @param withDown 是否也包含已下架的商品
     */
    public static QFilter getMyItemFilter(long orderChannelId, boolean withDown) {
        return getMyItemFilter(new QFilter("orderchannel", "=", orderChannelId), withDown);
    }

    /**
     * 订货渠道经销售组织+销售渠道的授权可订的商品
     */
    public static QFilter getMyItemFilter(long saleOrgId, long saleChannelId, long orderChannelId, boolean withDown) {
        return getMyItemFilter(new QFilter("orderchannel", "=", orderChannelId).and("saleorg", "=", saleOrgId)
                .and("salechannel", "=", saleChannelId), withDown);
    }

    private static QFilter getMyItemFilter(QFilter filter, boolean withDown) {
        Set<Long> itemIds = new HashSet<>();
        // Only saleorg and salechannel are read; every authorization row adds to the same set, so
        // duplicate items collapse.
        for (DynamicObject auth : QueryServiceHelper.query("ocdbd_channel_authorize", "saleorg,salechannel", filter.toArray())) {
            long saleChannelId = auth.getLong("salechannel");
            // A zero sales channel marks an organization-level authorization, so the organization
            // listing table is read instead of the channel one.
            itemIds.addAll(saleChannelId != 0 ? getListedItemIds("t_ocdbd_itemchannelup", "FCHANNELID", saleChannelId, withDown)
                    : getListedItemIds("t_ocdbd_itemupmanage", "FSALEORGID", auth.getLong("saleorg"), withDown));
        }
        // With no authorization or no listed items, the set is empty.
        return new QFilter("id", "in", itemIds);
    }

    /**
     * 销售组织上架的商品
     */
    public static QFilter getItemOrgStatusFilter(long saleOrgId) {
        return new QFilter("id", "in", getListedItemIds("t_ocdbd_itemupmanage", "FSALEORGID", saleOrgId, false));
    }

    private static Set<Long> getListedItemIds(String table, String ownerField, long ownerId, boolean withDown) {
        // Table and column names come from this class's callers; the owner id and, unless withDown
        // is set, the listed status are bound as parameters.
        String sql = "SELECT FITEMID FROM " + table + " WHERE " + ownerField + " = ?" + (withDown ? "" : " AND FITEMSTATUS = ?");
        // The parameter array must match the placeholders: one value without the status condition,
        // two with it.
        Object[] params = withDown ? new Object[]{ownerId} : new Object[]{ownerId, ITEM_STATUS_UP};
        // Runs the query on the drp database route.
        DataSet dataSet = DB.queryDataSet(ItemNSaleControlUtil.class.getName(), new DBRoute("drp"), sql, params);
        Set<Long> itemIds = new HashSet<>();
        // The data set is closed in finally so it is released even if reading fails.
        try {
            while (dataSet.hasNext()) {
                itemIds.add(dataSet.next().getLong("FITEMID"));
            }
        } finally {
            dataSet.close();
        }
        return itemIds;
    }
}
