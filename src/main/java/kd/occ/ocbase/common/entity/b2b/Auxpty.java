/*
 * Models one auxiliary property (spec) with its selectable values. The value list starts as an
 * empty ArrayList and is replaced wholesale by the four-argument constructor or setAuxptyValues.
 */
package kd.occ.ocbase.common.entity.b2b;

import java.util.ArrayList;
import java.util.List;

/**
 * 辅助属性（规格）及其可选值
 */
public class Auxpty {

    private String auxptyId;
    private String auxptyName;
    private String flexField;
    private List<AuxptyValue> auxptyValues = new ArrayList<>();

    public Auxpty(String auxptyId, String auxptyName) {
        this.auxptyId = auxptyId;
        this.auxptyName = auxptyName;
    }

    /**
     * Chains to the two-argument constructor, then keeps the given list itself, so later changes
     * to that list show here and a null argument leaves the list null.
     */
    public Auxpty(String auxptyId, String auxptyName, String flexField, List<AuxptyValue> auxptyValues) {
        this(auxptyId, auxptyName);
        this.flexField = flexField;
        this.auxptyValues = auxptyValues;
    }

    public String getAuxptyId() {
        return auxptyId;
    }

    public String getAuxptyName() {
        return auxptyName;
    }

    public String getFlexField() {
        return flexField;
    }

    public List<AuxptyValue> getAuxptyValues() {
        return auxptyValues;
    }

    public void setAuxptyValues(List<AuxptyValue> auxptyValues) {
        this.auxptyValues = auxptyValues;
    }
}
