// Stand-in for the platform's base-data service (kd.bos.servicehelper.basedata.BaseDataServiceHelper): exchange rates from the
// rate table's records (bd_exrate), the latest in effect on the date; null when the table has none for the currencies.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static BigDecimal getExchangeRate(long exRateTableId, long srcCurrencyId, long targetCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", targetCurrencyId).and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
