/*
 * Tests that MobExtendHelper loads the enabled mobile-extension config for a mobile/PC entity pair
 * and turns its entries into a mobile-to-PC column map. It also tests copying mapped values from a
 * PC bill to a mobile bill, from a mobile bill back to the PC bill, and from a PC bill into a
 * mobile form's data model. The config helper saves one config record per call, and each test
 * builds its own configs before calling the helper.
 */
package kd.occ.ocbase.business.mobextends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.occ.ocbase.business.StoreTestBase;

class MobExtendHelperTest extends StoreTestBase {
    /**
     * The pair is directional: looking it up as (PC, MOB) finds nothing, as the last two checks of
     * mx1 show.
     */
    private static final String MOB = "ocbsoc_xsaleorder";
    private static final String PC = "ocbsoc_saleorder";

    /** A mobile-extension config: changereason on the mobile side is remark on the PC side; a missing column is skipped. */
    private static void config(String enable, String mobCol) {
        DynamicObject config = create("ocdbd_mobextend", "mobentity", MOB, "pcentity", PC, "enable", enable);
        fill(config.getDynamicObjectCollection("entryentity").addNew(), "mobcol", mobCol, "pccol", "remark");
        // This entry names a column the mobile entity lacks; mx2 shows that the PC billno it
        // points to keeps its value through both copies.
        fill(config.getDynamicObjectCollection("entryentity").addNew(), "mobcol", "nosuchcol", "pccol", "billno");
        save(config);
    }

    @Test
    void mx1_loadsTheEnabledMapping() {
        // A disabled config with a different first column is saved first, so getting changereason
        // back proves that the enabled one is chosen.
        config("0", "version");
        config("1", "changereason");

        assertEquals("changereason", MobExtendHelper.loadMobExtendInfo(MOB, PC)
                .getDynamicObjectCollection("entryentity").get(0).getString("mobcol"));
        Map<String, String> cols = MobExtendHelper.getExtColsMap(MOB, PC);
        assertEquals("remark", cols.get("changereason"));
        // The map has two entries because it still holds the nosuchcol entry; the unknown column
        // is dropped only when values are copied.
        assertEquals(2, cols.size());
        assertNull(MobExtendHelper.loadMobExtendInfo(PC, MOB));
        assertEquals(Collections.emptyMap(), MobExtendHelper.getExtColsMap(PC, MOB));
    }

    @Test
    void mx2_copiesMappedValuesBothWays() {
        config("1", "changereason");
        DynamicObject pc = create(PC, "remark", "pc", "billno", "SO-1");
        DynamicObject mob = create(MOB, "billno", "X-1");

        // PC to mobile: the PC remark "pc" lands in the mobile changereason field.
        MobExtendHelper.setOrmExtToMobExt(mob, pc, MOB, PC);
        assertEquals("pc", mob.getString("changereason"));

        mob.set("changereason", "mob");
        MobExtendHelper.setMobExtToOrmExt(mob, pc, MOB, PC);
        assertEquals("mob", pc.getString("remark"));
        assertEquals("SO-1", pc.getString("billno"));

        DynamicObject form = create(MOB);
        // The value read from pc ends up on form, the entity backing the model, which is why form
        // is checked rather than the model.
        MobExtendHelper.loadMobExtend(new BillDataModel(form), MOB, pc, PC);
        assertEquals("mob", form.getString("changereason"));
    }
}
