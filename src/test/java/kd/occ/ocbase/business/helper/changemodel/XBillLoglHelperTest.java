/*
 * Checks the change-log helper. It compares a saved sale order with its change bill and renders
 * the differences as markdown text plus a JSON summary, and it also checks the value comparison
 * and display methods that the helper exposes. The first test saves an order with two item rows,
 * then builds a change bill whose rows point back to those rows through srcentryid. It reads the
 * result map by key: the change entity for the header text, the entry name for the entry table,
 * mdText for both joined, and xbillchangejson for the summary.
 */
package kd.occ.ocbase.business.helper.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.occ.ocbase.business.StoreTestBase;

class XBillLoglHelperTest extends StoreTestBase {

    @Test
    void xb1_logsHeaderAndEntryChanges() {
        DynamicObject m1 = save("bd_material", "number", "M1", "name", "物料1");
        DynamicObject m2 = save("bd_material", "number", "M2", "name", "物料2");
        DynamicObject src = create("ocbsoc_saleorder", "billno", "SO-1", "remark", "old", "version", "2");
        // Quantity is given as text here and as an int on the next row; both print with six
        // decimals in the expected table.
        DynamicObject r1 = fill(src.getDynamicObjectCollection("itementry").addNew(), "materialid", m1, "qty", "10.5", "price", 2);
        DynamicObject r2 = fill(src.getDynamicObjectCollection("itementry").addNew(), "materialid", m2, "qty", 1, "price", 3);
        save(src);
        DynamicObject xBill = create("ocbsoc_xsaleorder", "billno", "SO-1", "remark", "new", "version", "2", "changereason", "加量",
                "modifier", save("bos_user", "name", "张三"), "changebizdate", new Date());
        // Type B with a source id edits r1: the expected row holds only the material, the quantity
        // change with an up arrow, and the unchanged price.
        row(xBill, r1.getPkValue(), "B", m1, "10.9", 2);
        // Id 0 with type A is an added row, expected wholly in italics.
        row(xBill, 0L, "A", m2, 5, 3);
        // Type C on r2 cancels it, and the whole row is struck through, its source id included.
        row(xBill, r2.getPkValue(), "C", m2, 1, 3);

        // Maps the entry name to the change-bill fields that hold the source row id and the change
        // type; these field keys also become the first two column headers.
        Map<String, String> rs = XBillLoglHelper.compareSrcBillNXBill(src, xBill,
                Collections.singletonMap("itementry", JSON.parseObject("{'srcid':'srcentryid','changetype':'entrychangetype'}", Map.class)));

        String head = rs.get("ocbsoc_xsaleorder");
        assertTrue(head.startsWith("### 销售订单【SO-1】变更情况 ###"), head);
        assertTrue(head.contains("> 变更人：张三  \n") && head.contains("|备注 |old |new|\n"), head);
        assertEquals("\n ####商品明细变更内容####\n\n|srcentryid|entrychangetype|物料|数量|单价|\n|:-:|:-:|:-:|:-:|:-:|"
                + "\n|物料1|10.500000 >> **10.900000**&uarr;|2.000000|"
                + "\n|*0*|*新增*|*物料2*|*5.000000*|*3.000000*|"
                + "\n|~~" + r2.getPkValue() + "~~|~~取消~~|~~物料2~~|~~1.000000~~|~~3.000000~~|", rs.get("itementry"));
        assertEquals(head + rs.get("itementry"), rs.get("mdText"));
        JSONObject json = JSON.parseObject(rs.get("xbillchangejson"));
        // Only remark is listed as a changed header field; billno and version are equal on both
        // bills.
        assertEquals("[\"remark\"]", json.getString("heads"));
        assertEquals(11, JSON.parseArray(json.getString("entrys")).size());
        // Without a change bill the result is null, not an empty map.
        assertNull(XBillLoglHelper.compareSrcBillNXBill(src, null, null));
    }

    /** Adds a change-bill row: source row id, change type, material, qty, price. */
    private static void row(DynamicObject xBill, Object srcId, String changeType, DynamicObject material, Object qty, Object price) {
        fill(xBill.getDynamicObjectCollection("itementry").addNew(), "srcentryid", srcId, "entrychangetype", changeType,
                "materialid", material, "qty", qty, "price", price);
    }

    @Test
    void xb2_comparesAndDisplaysValues() {
        assertFalse(XBillLoglHelper.compareField(new BigDecimal("10.5"), new BigDecimal("10.9")));
        // Scale is ignored, so 2.0 and 2 count as equal.
        assertTrue(XBillLoglHelper.compareField(new BigDecimal("2.0"), new BigDecimal("2")));
        assertTrue(XBillLoglHelper.compareField(new OrmLocaleValue(), new OrmLocaleValue()));
        // A string and a long with the same digits count as equal.
        assertTrue(XBillLoglHelper.compareField("1", 1L));
        DynamicObject c1 = save("bd_customer", "number", "C1", "name", "客户1");
        DynamicObject c2 = save("bd_customer", "number", "C2");
        assertFalse(XBillLoglHelper.compareField(c1, c2));
        // Data objects are matched by primary key: a fresh object carrying only c1's id equals c1.
        assertTrue(XBillLoglHelper.compareField(c1, create("bd_customer", "id", c1.getPkValue())));

        // A decrease ends with a down arrow, and both numbers print with six decimals.
        assertEquals("3.000000 >> **2.900000**&darr;", XBillLoglHelper.displayCompareFieldValue(new BigDecimal(3), new BigDecimal("2.9")));
        assertEquals("a >> **b**", XBillLoglHelper.displayCompareFieldValue("a", "b"));
        // Equal values display as an empty string rather than as an unchanged pair.
        assertEquals("", XBillLoglHelper.displayCompareFieldValue(new BigDecimal("2.0"), new BigDecimal(2)));
        assertEquals("Yes", XBillLoglHelper.displayFieldValue("f", true));
        // Six hours after the epoch prints as a bare date, which is still 1970-01-01 in any zone
        // from UTC-6 eastward.
        assertEquals("1970-01-01", XBillLoglHelper.displayFieldValue("f", new Date(3600_000L * 6)));
        assertEquals("取消", XBillLoglHelper.displayFieldValue("entrychangetype", "C"));
        assertEquals("客户1", XBillLoglHelper.displayFieldValue("customer", c1));
        // An object with no name falls back to its entity key with its primary key in brackets.
        assertEquals("ocbsoc_saleorder[0]", XBillLoglHelper.displayFieldValue("x", create("ocbsoc_saleorder")));
    }
}
