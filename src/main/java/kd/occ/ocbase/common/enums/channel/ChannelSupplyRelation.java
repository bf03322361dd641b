/*
 * Supply relation codes; both getValue and toString return the code, so either one gives the
 * stored value.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 供货关系
 */
public enum ChannelSupplyRelation {
    /** 组织供货：由销售组织供货（分销关系） */
    SUPPLY_ORG("A"),
    /** 渠道供货：由上级销售渠道供货 */
    SUPPLY_CHANNEL("B");

    private final String value;

    ChannelSupplyRelation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Inverse of getValue: "B" gives SUPPLY_CHANNEL, and a null or unknown code gives null.
     */
    public static ChannelSupplyRelation parse(String value) {
        for (ChannelSupplyRelation relation : values()) {
            if (relation.value.equals(value)) {
                return relation;
            }
        }
        return null;
    }
}
