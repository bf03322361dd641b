// Stand-in for the inventory application's stock ledger (occ/ococic): stock records in the store (ococic_stock, kind "allot" for
// stock allotted to channels, "entity" for stock on hand); a reservation is a negative record of its bill, so what is left is the sum.
package standin.ococic;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StockLedger {
    /** The stock records' fields a stock key names, in the order of its values. */
    static final String[] KEY = {"channel", "stockorg", "warehouse", "item", "material", "auxpty", "baseunit", "invtype"};

    /** The quantity left for the key's values (null: any value; warehouse 0: every warehouse of the stock org). */
    static BigDecimal available(String kind, Long... key) {
        QFilter filter = new QFilter("kind", "=", kind);
        for (int i = 0; i < KEY.length; i++) {
            if (key[i] != null && !("warehouse".equals(KEY[i]) && key[i] == 0L)) {
                filter.and(KEY[i], "=", key[i]);
            }
        }
        return QueryServiceHelper.query("ococic_stock", "baseqty", filter.toArray()).stream()
                .map(row -> row.getBigDecimal("baseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Reserves each key's quantity for the bill in turn, replacing what the bill held; when one is not left after the ones before it,
     * reserves nothing and gives its message.
     */
    static String reserve(String kind, Object billId, List<Long[]> keys, List<BigDecimal> qtys) {
        release(kind, billId);
        for (int i = 0; i < keys.size(); i++) {
            if (available(kind, keys.get(i)).compareTo(qtys.get(i)) < 0) {
                release(kind, billId);
                return "库存不足：" + Arrays.toString(keys.get(i)) + "需要" + qtys.get(i) + "。";
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ococic_stock");
            record.set("kind", kind);
            record.set("billid", billId);
            record.set("baseqty", qtys.get(i).negate());
            for (int k = 0; k < KEY.length; k++) {
                record.set(KEY[k], keys.get(i)[k] == null ? 0L : keys.get(i)[k]);
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        return null;
    }

    static void release(String kind, Object billId) {
        DeleteServiceHelper.delete("ococic_stock", new QFilter("kind", "=", kind).and("billid", "=", billId).toArray());
    }
}
