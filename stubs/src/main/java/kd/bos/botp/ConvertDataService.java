// Stand-in for the platform's BOTP data service (kd.bos.botp.ConvertDataService): one table id per entity entry.
package kd.bos.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertDataService {
    private static final Map<String, Long> TABLE_IDS = new ConcurrentHashMap<>();

    public TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return new TableDefine(TABLE_IDS.computeIfAbsent((entityNumber + "." + entryKey).toLowerCase(), k -> TABLE_IDS.size() + 1L));
    }
}
