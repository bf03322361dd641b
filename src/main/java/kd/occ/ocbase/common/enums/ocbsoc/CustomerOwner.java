/*
 * Return bill type parameter that says whether the customer belongs to the enterprise ("A") or to
 * a channel ("B").
 */
package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * 客户所属方（退货单单据类型参数）
 */
public enum CustomerOwner {
    /**
     * 企业：组织供货
     */
    ENTERPRISE("A"),
    /**
     * 渠道：渠道供货
     */
    CHANNEL("B");

    private final String value;

    CustomerOwner(String value) {
        this.value = value;
    }

    /**
     * Null or unrecognised codes return null.
     */
    public static CustomerOwner parse(String value) {
        for (CustomerOwner owner : values()) {
            if (owner.value.equals(value)) {
                return owner;
            }
        }
        return null;
    }
}
