/*
 * Lists the salespeople assigned to an order channel within a sales channel.
 */
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 客户业务员工具类
 */
public class CustomerSalerUtil {

    private CustomerSalerUtil() {
    }

    /**
     * 订货渠道在销售渠道下的业务员
     */
    public static List<Object> queryCustomerSalerPK(long orderChannelId, long saleChannelId) {
        QFilter filter = new QFilter("channel", "=", orderChannelId).and("salechannel", "=", saleChannelId);
        // Each matching row contributes its raw saler value, so duplicates remain and an empty
        // list means nobody is assigned.
        return QueryServiceHelper.query("ocdbd_customersaler", "saler", filter.toArray()).stream()
                .map(o -> o.get("saler")).collect(Collectors.toList());
    }
}
