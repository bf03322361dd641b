package kd.occ.ocbase.common.enums.channel;

/**
 * 供货关系
 */
public enum ChannelSupplyRelation {
    /** 渠道供货：由上级销售渠道供货 */
    SUPPLY_CHANNEL
}
