/*
 * One selectable value of an auxiliary property, with id, name and a selected flag that starts at
 * 0 (not selected) until setSelected is called.
 */
package kd.occ.ocbase.common.entity.b2b;

/**
 * 辅助属性（规格）的一个可选值
 */
public class AuxptyValue {

    private String id;
    private String name;
    /** 1 为当前选中，0 为未选中 */
    private int selected;

    public AuxptyValue(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
