/*
 * Builds the queries a sales order needs: the warehouses of a stock org, the saleable-item filters
 * and the channel authorization row for an order channel. The two item filters differ only in the
 * flag passed to ItemNSaleControlUtil.getMyItemFilter: false here for listed items only, true in
 * getItemFilter.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

/**
 * 销售订单工具类
 */
public class SaleOrderUtil {

    private SaleOrderUtil() {
    }

    /**
     * 库存组织的仓库
     */
    public static Set<Long> getWarehouseIdByStockOrgId(long stockOrgId) {
        // A LinkedHashSet keeps the query's row order and drops repeated ids.
        return QueryServiceHelper.query("bd_warehouse", "id", new QFilter("org", "=", stockOrgId).toArray()).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 可销商品（已上架）
     */
    public static List<QFilter> getItemStatusFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
        // The single filter is wrapped in an ArrayList so callers can add further filters, which a
        // singleton list alone would reject.
        return new ArrayList<>(Collections.singletonList(ItemNSaleControlUtil.getMyItemFilter(saleOrgId, saleChannelId, orderChannelId, false)));
    }

    /**
     * 可销商品（含已下架）
     */
    public static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
        return new ArrayList<>(Collections.singletonList(ItemNSaleControlUtil.getMyItemFilter(saleOrgId, saleChannelId, orderChannelId, true)));
    }

    /**
     * 订货渠道的渠道授权：渠道供货（B）时为销售渠道的授权，否则为销售组织的授权
     */
    public static DynamicObject getDefaultChannelAuthDynObj(long saleOrgId, long orderChannelId, long saleChannelId,
            String supplyRelation) {
        QFilter filter = new QFilter("orderchannel", "=", orderChannelId);
        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
            filter.and("salechannel", "=", saleChannelId);
        } else {
            // Otherwise the org-level authorization is the row whose salechannel is 0, so a row of
            // a specific sale channel is not matched.
            filter.and("saleorg", "=", saleOrgId).and("salechannel", "=", 0L);
        }
        return QueryServiceHelper.queryOne("ocdbd_channel_authorize", "id,leadtime,onlycash", filter.toArray());
    }
}
