/*
 * Reads the current user id from the request context and looks up a user's department.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户工具类
 */
public class UserUtil {

    private UserUtil() {
    }

    /**
     * 当前用户id，无用户上下文时为0
     */
    public static long getCurrUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 用户的默认行政组织：任职的第一个部门，无时为0
     */
    public static Object getDefaultAdminOrgID(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "entryentity.dpt dpt", new QFilter("id", "=", userId).toArray());
        // With no user row the result is a boxed 0L, so callers get a Long either way.
        return user == null ? 0L : user.getLong("dpt");
    }
}
