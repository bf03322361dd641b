// Stand-in for the platform's BOTP link tracker (kd.bos.servicehelper.botp.BFTrackerServiceHelper): the row links pushes recorded,
// seen once both bills are in the store, followed across several bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.botp.ConvertDataService;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.DataStore;

public class BFTrackerServiceHelper {
    private static final List<Object[]> LINKS = new ArrayList<>();

    /** Records that a target row was pushed from a source row (called by the push). */
    static synchronized void addLink(BFRow row, String sourceEntity, String targetEntity) {
        LINKS.add(new Object[]{row, sourceEntity, targetEntity});
    }

    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return follow(entityNumber, entryKey, entryIds, BFRow::getSId, BFRow::getId);
    }

    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return follow(entityNumber, entryKey, entryIds, BFRow::getId, BFRow::getSId);
    }

    /** The links reached from the given rows, going from one end of a link to the other, hop after hop. */
    private static synchronized List<BFRow> follow(String entityNumber, String entryKey, Long[] entryIds,
                                                   Function<BFRow, BFRowId> from, Function<BFRow, BFRowId> to) {
        Long tableId = new ConvertDataService().loadTableDefine(entityNumber, entryKey).getTableId();
        Set<String> reached = new HashSet<>();
        for (Long id : entryIds) {
            reached.add(tableId + "_" + id);
        }
        List<BFRow> result = new ArrayList<>();
        boolean grew = true;
        while (grew) {
            grew = false;
            for (Object[] link : LINKS) {
                BFRow row = (BFRow) link[0];
                if (!result.contains(row) && reached.contains(from.apply(row).getTableId() + "_" + from.apply(row).getEntryId())
                        && DataStore.find((String) link[1], row.getSId().getBillId()) != null
                        && DataStore.find((String) link[2], row.getId().getBillId()) != null) {
                    result.add(row);
                    reached.add(to.apply(row).getTableId() + "_" + to.apply(row).getEntryId());
                    grew = true;
                }
            }
        }
        return result;
    }
}
