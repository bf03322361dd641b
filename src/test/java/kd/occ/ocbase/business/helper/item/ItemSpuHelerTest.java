/*
 * Checks that ItemSpuHeler.getBatchSpuMapNumber hands out numbers for one SPU that never repeat
 * across calls: a batch of 3 followed by a batch of 2 gives 5 distinct values.
 */
package kd.occ.ocbase.business.helper.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.occ.ocbase.business.StoreTestBase;

class ItemSpuHelerTest extends StoreTestBase {

    @Test
    void is1_givesDistinctNumbersAcrossCalls() {
        long spuId = (long) save("ocdbd_spu", "number", "SPU1").getPkValue();

        String[] first = ItemSpuHeler.getBatchSpuMapNumber(spuId, 3);
        String[] second = ItemSpuHeler.getBatchSpuMapNumber(spuId, 2);

        Set<String> all = new HashSet<>(Arrays.asList(first));
        all.addAll(Arrays.asList(second));
        assertEquals(3, first.length);
        assertEquals(5, all.size());
    }
}
