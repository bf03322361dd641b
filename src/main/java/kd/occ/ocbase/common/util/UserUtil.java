package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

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
}
