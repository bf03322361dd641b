// Stand-in for the price application's price service (occ/ocdbd PriceService): prices from the price lists kept in the store
// (ocdbd_pricelist, rows may name the operation mode, sale and stock attribute); a customer's or an aux property's own price comes before the one for all (0).
package standin.ocdbd;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

public class PriceService {
    /** The price of the first matching price policy and of the first matching sale price list; the discount of the one used. */
    public PriceFetchResult getItemPrice(PriceFetchParam param) {
        long owner = param.getChannelSupplyRelation() == ChannelSupplyRelation.SUPPLY_CHANNEL ? param.getOwnerId() : 0L;
        QFilter filter = new QFilter("saleorg", "=", param.getSaleorgId())
                .and("customer", "in", Arrays.asList(param.getCustomerId(), 0L))
                .and("currency", "=", param.getCurrencyId())
                .and("owner", "=", owner)
                .and("entryentity.item", "=", param.getItemId())
                .and("entryentity.unit", "=", param.getUnitId())
                .and("entryentity.auxpty", "in", Arrays.asList(param.getMaterialAssistattrId(), 0L));
        DynamicObject policy = null;
        DynamicObject list = null;
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_pricelist", "id,ispolicy,entryentity.price price,"
                + "entryentity.discounttype discounttype,entryentity.discount discount,entryentity.operationmode operationmode,"
                + "entryentity.saleattr saleattr,entryentity.stocktype stocktype", filter.toArray(), "customer desc,entryentity.auxpty desc")) {
            if (row.getBoolean("ispolicy") && policy == null) {
                policy = row;
            } else if (!row.getBoolean("ispolicy") && list == null) {
                list = row;
            }
        }
        PriceFetchResult result = new PriceFetchResult();
        if (policy != null) {
            result.setPolicyPrice(policy.getBigDecimal("price"));
            result.setPolicyId(policy.getLong("id"));
        }
        if (list != null) {
            result.setItemPrice(list.getBigDecimal("price"));
            result.setSalePriceId(list.getLong("id"));
        }
        DynamicObject used = policy != null ? policy : list;
        if (used != null) {
            result.setDiscountType(used.getString("discounttype"));
            result.setDiscount(used.getBigDecimal("discount"));
            result.setBusinessType(used.getLong("operationmode"));
            result.setItemSaleAttr(used.getLong("saleattr"));
            result.setStoreTypeId(used.getLong("stocktype"));
        }
        return result;
    }
}
