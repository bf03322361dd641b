/*
 * Looks up the channel record in ocdbd_channel that is bound to a given customer.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 渠道助手类
 */
public class ChannelHelper {

    private ChannelHelper() {
    }

    /**
     * 客户对应的渠道，没有时返回null
     */
    public static DynamicObject getChannelByCustomerId(long customerId) {
        // Filters on the customer field only and returns the fully loaded channel object rather
        // than a query row.
        return BusinessDataServiceHelper.loadSingle("ocdbd_channel", new QFilter("customer", "=", customerId).toArray());
    }
}
