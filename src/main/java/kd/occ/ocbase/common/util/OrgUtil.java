/*
 * Finds the organization that a sales organization delegates a given function to, by querying the
 * platform's delegation relations from the sales view to the target view.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织工具类：按组织委托关系取业务组织对应的组织
 */
public class OrgUtil {

    /** 销售职能视图 */
    private static final String VIEW_SALE = "03";
    /** 库存职能视图 */
    private static final String VIEW_INVENTORY = "05";
    /** 结算（核算）职能视图 */
    private static final String VIEW_ACCOUNT = "10";

    private OrgUtil() {
    }

    /**
     * 销售组织的结算业务组织，无时为0
     */
    public static long getAccountOrg2Org(long orgId) {
        return getToOrg(VIEW_ACCOUNT, orgId);
    }

    /**
     * 销售组织的默认库存组织，无时为0
     */
    public static long getDafaultInventoryIdBySaleOrgId(long saleOrgId) {
        return getToOrg(VIEW_INVENTORY, saleOrgId);
    }

    /**
     * 委托关系中的组织：优先取销售组织本身，否则取第一个
     */
    private static long getToOrg(String toView, long saleOrgId) {
        // All organizations this sales organization delegates to in the target view.
        List<Long> orgIds = OrgUnitServiceHelper.getAllToOrg(VIEW_SALE, toView, saleOrgId);
        // No delegation yields 0.
        if (orgIds.isEmpty()) {
            return 0L;
        }
        // The sales organization itself wins when listed, e.g. org 100 with [200, 100] gives 100;
        // otherwise [200, 300] gives 200.
        return orgIds.contains(saleOrgId) ? saleOrgId : orgIds.get(0);
    }
}
