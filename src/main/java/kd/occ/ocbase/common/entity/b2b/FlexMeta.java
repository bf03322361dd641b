/*
 * Groups a product's flex field metadata: an id, a type string and the list of FlexEntity fields,
 * plus the nested FlexMetaType enum for type codes.
 */
package kd.occ.ocbase.common.entity.b2b;

import java.util.List;

/**
 * 商品的弹性域元数据：辅助属性或SPU的字段列表
 */
public class FlexMeta {

    private String id;
    private String type;
    private List<FlexEntity> flexEntities;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<FlexEntity> getFlexEntities() {
        return flexEntities;
    }

    public void setFlexEntities(List<FlexEntity> flexEntities) {
        this.flexEntities = flexEntities;
    }

    /**
     * 元数据类型
     */
    public enum FlexMetaType {
        /**
         * SPU is the only constant; getValue returns "spu" for comparing with the type string.
         */
        SPU("spu");

        private final String value;

        FlexMetaType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
