/*
 * Lists the two delivery states of a sales order, each tied to the code stored in the billstatus
 * field.
 */
package kd.occ.ocbase.common.status;

/**
 * 销售订单发货状态（字段 billstatus）
 */
public enum SaleOrderStatus {
    /**
     * 部分发货
     */
    PART_DELIVERY("D"),
    /**
     * 全部发货
     */
    ALL_DELIVERY("E");

    private final String value;

    SaleOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
