/*
 * Plain bean for one field of a flex field, with id, name, a type string and the flex field key;
 * all four start null and nothing checks them.
 */
package kd.occ.ocbase.common.entity.b2b;

/**
 * 弹性域的一个字段（辅助属性或SPU）
 */
public class FlexEntity {

    private String id;
    private String name;
    /**
     * Free-form type text; nothing here restricts its values.
     */
    private String type;
    private String flexfield;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFlexfield() {
        return flexfield;
    }

    public void setFlexfield(String flexfield) {
        this.flexfield = flexfield;
    }
}
