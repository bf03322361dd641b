/*
 * Builds standard filters that limit base data lookups to audited and enabled records.
 */
package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.StatusEnum;

/**
 * 基础资料（F7）的常用过滤条件
 */
public class F7Utils {

    private F7Utils() {
    }

    /**
     * 可用：已审核且已启用
     */
    public static QFilter getCommonStatusFilter() {
        // The audit status condition and the enable condition are joined with AND.
        return new QFilter("status", "=", StatusEnum.AUDIT.getValue()).and(getEnableFilter());
    }

    /**
     * 已启用
     */
    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", Checked.YES.toString());
    }
}
