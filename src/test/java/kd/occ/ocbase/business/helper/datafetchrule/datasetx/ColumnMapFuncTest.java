/*
 * Drives ColumnMapFunc on single rows built by map(). Each row combines a row meta from the
 * parallel NAMES and TYPES arrays, formulas and grade conditions for rule 1, and a value array
 * that func.map rewrites in place. Results are therefore read from that same array afterwards. The
 * tests assert the computed amount, the grade chosen from the conditions, the source ids copied
 * into the algox columns, and the refusal of an unknown function.
 */
package kd.occ.ocbase.business.helper.datafetchrule.datasetx;

import static kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHandleTest.when;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.business.helper.datafetchrule.ColumnMapParam;

public class ColumnMapFuncTest {
    /**
     * Column positions matter: indexes 3 and 4 receive the source ids, 9 holds amount and 10 holds
     * grade. TYPES must line up with NAMES index by index.
     */
    private static final String[] NAMES = {"algox_ruleid", "algox_srcbillentity", "algox_destbillentity", "algox_srcbillid", "algox_srcbillentryid",
        "srcbillid", "srcbillentryid", "itementry.qty", "itementry.price", "amount", "grade"};
    private static final DataType[] TYPES = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.LongType,
        DataType.LongType, DataType.LongType, DataType.ObjectType, DataType.ObjectType, DataType.BigDecimalType, DataType.StringType};

    /** The row of a sale-order line (qty, price) for the rebate table, mapped by rule 1 with that amount formula and the grade conditions. */
    private static Object[] map(String amount, int qty, int price) {
        // Field i takes name i and type i, so both arrays must keep the same length.
        Field[] fields = new Field[NAMES.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(NAMES[i], TYPES[i]);
        }
        Map<String, String> formulas = new HashMap<>();
        formulas.put("amount", amount);
        // qty and price are mapped straight through under their own names.
        formulas.put("itementry.qty", "itementry.qty");
        formulas.put("itementry.price", "itementry.price");
        Map<String, String> conditions = new HashMap<>();
        // Grade is A when qty > 5. When qty ≤ 5 and either price > 1 or qty = 0, it is the value
        // of price minus qty. Otherwise no branch matches.
        conditions.put("grade", new JSONArray().fluentAdd(when("itementry.qty", ">", 5, "itementry.qty > 5", 1, "A"))
                .fluentAdd(when("itementry.qty", "<=", 5, "itementry.qty <= 5 AND (itementry.price > 1 OR itementry.qty = 0)", 0, "itementry.price - qty"))
                .toJSONString());
        conditions.put("itementry.qty", "");
        ColumnMapFunc func = new ColumnMapFunc(new RowMeta(fields), new ColumnMapParam(Collections.singletonMap(1L, formulas),
                Collections.singletonMap(1L, conditions)));
        // Both algox source-id slots start at 0 and grade starts as an empty string, so any 11, 12
        // or null read back was written by func.map.
        Object[] values = {1L, "ocbsoc_saleorder", "occpibc_rebatebasetab", 0L, 0L, 11L, 12L, new BigDecimal(qty), new BigDecimal(price), null, ""};
        func.map(new RowX(values));
        return values;
    }

    @Test
    void df7_fillsFormulaAndConditionColumnsAndTheSourceIds() {
        String amount = "ROUND((itementry.qty + 1) * itementry.price / 3, 2)";
        // qty 2, price 10: (2 + 1) × 10 / 3 = 10.00, and the grade is 10 − 2 = 8. qty 6: 7 × 10 /
        // 3 = 23.33 rounded to two places, and the grade is A.
        assertArrayEquals(new Object[]{11L, 12L, new BigDecimal("10.00"), "8"}, pick(map(amount, 2, 10)));
        assertArrayEquals(new Object[]{11L, 12L, new BigDecimal("23.33"), "A"}, pick(map(amount, 6, 10)));
        // qty 2 with price 1 fails both branches (price is not above 1 and qty is not 0), so grade
        // becomes null, replacing the empty string.
        assertEquals(null, map(amount, 2, 1)[10]);
        // A leading minus is accepted: −2 × 2 = −4 lands in the amount column.
        assertEquals(new BigDecimal("-4"), map("-itementry.qty * 2", 2, 1)[9]);
    }

    @Test
    void df7_unknownFunctionIsRefused() {
        // FOO is not a supported function, so the call throws a KDBizException carrying the fixed
        // formula-support message.
        KDBizException e = assertThrows(KDBizException.class, () -> map("FOO(itementry.qty)", 2, 10));
        assertEquals("取值公式只支持通用函数配置。", e.getMessage());
    }

    /**
     * Picks the two algox source-id columns, amount and grade, so one array comparison covers
     * them.
     */
    private static Object[] pick(Object[] values) {
        return new Object[]{values[3], values[4], values[9], values[10]};
    }
}
