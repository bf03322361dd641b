/*
 * Return status with one constant; toString gives the stored code "A" for not returned.
 */
package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * 退货状态（采购退货、销售退货）
 */
public enum ReturnStatus {
    /**
     * 未退货
     */
    WEITUIHUO("A");

    private final String value;

    ReturnStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
