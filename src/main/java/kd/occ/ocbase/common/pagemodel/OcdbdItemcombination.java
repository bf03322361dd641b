/*
 * Query paths into the combination goods entry. Each constant prefixes "entryentity." to reach a
 * component's item, quantity, price percent, material, auxiliary property and units. The class
 * holds only constants and cannot be instantiated.
 */
package kd.occ.ocbase.common.pagemodel;

/**
 * 组合商品（ocdbd_itemcombination）的字段标识
 */
public class OcdbdItemcombination {

    public static final String Q_EF_item = "entryentity.item";
    public static final String Q_EF_qty = "entryentity.qty";
    public static final String Q_EF_pricepercent = "entryentity.pricepercent";
    public static final String Q_EF_materialassist = "entryentity.materialassist";
    public static final String Q_EF_unit = "entryentity.unit";
    public static final String Q_EF_material = "entryentity.material";
    public static final String Q_EF_baseunit = "entryentity.baseunit";

    private OcdbdItemcombination() {
    }
}
