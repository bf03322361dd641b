// Stand-in for the platform's coding-rule service (kd.bos.servicehelper.coderule.CodeRuleServiceHelper): numbers from a per-entity sequence.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    /**
     * Ignores the bill, the org and the coding rule: a six-digit in-memory count per entity.
     */
    public static String[] getBatchNumber(String entityNumber, DynamicObject dataObject, String orgId, int count) {
        AtomicLong sequence = SEQUENCES.computeIfAbsent(entityNumber, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%06d", sequence.incrementAndGet());
        }
        return numbers;
    }
}
