/*
 * Holds every spec-value combination of an SPU as two maps keyed by mapping row id. One map gives
 * the chosen value for each spec, and the other gives the item and auxiliary property ids for that
 * row.
 */
package kd.occ.ocbase.common.entity.b2b;

import java.util.Map;

/**
 * SPU的全部规格值组合
 */
public class SpuGroup {

    private long spuId;
    /** 规格映射行id -> {规格id -> 规格值id} */
    private Map<Long, Map<Long, Long>> groupMap;
    /** 规格映射行id -> {"itemId" -> 商品id, "auxptyId" -> 辅助属性id} */
    private Map<Long, Map<String, Long>> itemAuxptyMap;

    public void setSpuId(long spuId) {
        this.spuId = spuId;
    }

    public Map<Long, Map<Long, Long>> getGroupMap() {
        return groupMap;
    }

    public void setGroupMap(Map<Long, Map<Long, Long>> groupMap) {
        this.groupMap = groupMap;
    }

    public Map<Long, Map<String, Long>> getItemAuxptyMap() {
        return itemAuxptyMap;
    }

    public void setItemAuxptyMap(Map<Long, Map<String, Long>> itemAuxptyMap) {
        this.itemAuxptyMap = itemAuxptyMap;
    }
}
