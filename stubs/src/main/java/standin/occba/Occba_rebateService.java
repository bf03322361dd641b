// Stand-in for the rebate application's service (occ/occba Occba_rebateService), reached through DispatchServiceHelper:
// answers a rebate account from the occba_rebateaccount records in the store.
package standin.occba;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Occba_rebateService {

    /** The account of these dimensions with its available balance (balance less occupied amount, over all its records); null when there is none. */
    public DynamicObject queryRebateAccount(Long settleOrgId, Long customerId, Long channelId, Long saleChannelId, Long accountTypeId, Long currencyId) {
        QFilter filter = new QFilter("settleorg", "=", settleOrgId).and("customer", "=", customerId).and("channel", "=", channelId)
                .and("salechannel", "=", saleChannelId).and("accounttype", "=", accountTypeId).and("currency", "=", currencyId);
        DynamicObject[] records = BusinessDataServiceHelper.load("occba_rebateaccount", "balance,occupiedamount", filter.toArray());
        if (records.length == 0) {
            return null;
        }
        BigDecimal available = BigDecimal.ZERO;
        for (DynamicObject record : records) {
            available = available.add(record.getBigDecimal("balance")).subtract(record.getBigDecimal("occupiedamount"));
        }
        DynamicObject account = records[0];
        account.set("availablebalance", available);
        return account;
    }
}
