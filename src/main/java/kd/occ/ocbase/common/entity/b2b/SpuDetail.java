/*
 * Links one spec-value combination row of an SPU to the item and auxiliary property it resolves
 * to. The ids are boxed Long, so each may be null when unset.
 */
package kd.occ.ocbase.common.entity.b2b;

/**
 * SPU规格值组合对应的SKU：规格映射行、商品、辅助属性
 */
public class SpuDetail {

    private Long detailId;
    private Long itemId;
    private Long skuId;

    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getSkuId() {
        return skuId;
    }

    public void setSkuId(Long skuId) {
        this.skuId = skuId;
    }
}
