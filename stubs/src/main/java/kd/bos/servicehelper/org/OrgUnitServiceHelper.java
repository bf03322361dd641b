// Stand-in for the platform's org service (kd.bos.servicehelper.org.OrgUnitServiceHelper): superiors in an org view
// (bos_org_structure rows: org, parent, view), orgs related across views (bos_org_orgrelation) and an org's company (bos_org.iscompany).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The org's superiors in the view, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        for (long parent = parent(viewNumber, orgId); parent != 0 && !superiors.contains(parent); parent = parent(viewNumber, parent)) {
            superiors.add(parent);
        }
        return superiors;
    }

    /** The orgs of the target view that the org of the source view is related to. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        QFilter filter = new QFilter("fromview", "=", fromViewType).and("toview", "=", toViewType).and("fromorg", "=", orgId);
        return QueryServiceHelper.query("bos_org_orgrelation", "toorg", filter.toArray()).stream()
                .map(row -> row.getLong("toorg")).collect(Collectors.toList());
    }

    /** The first company at or (includeSelf false: strictly) above the org in the administrative view "01", as id, number and name; empty when none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean onlyCompany) {
        List<Long> orgs = getAllSuperiorOrgs("01", orgId);
        if (includeSelf) {
            orgs.add(0, orgId);
        }
        Map<String, Object> company = new HashMap<>();
        for (Long org : orgs) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_org", "id,number,name,iscompany", new QFilter("id", "=", org).toArray());
            if (row != null && (row.getBoolean("iscompany") || !onlyCompany)) {
                company.put("id", row.get("id"));
                company.put("number", row.get("number"));
                company.put("name", row.get("name"));
                break;
            }
        }
        return company;
    }

    private static long parent(String viewNumber, long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                new QFilter("view", "=", viewNumber).and("org", "=", orgId).toArray());
        return row == null ? 0L : row.getLong("parent");
    }
}
