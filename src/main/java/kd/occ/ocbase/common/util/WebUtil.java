/*
 * Builds the access_token query suffix, starting with "?", from the current request context's
 * token.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

/**
 * Web 工具
 */
public class WebUtil {

    private WebUtil() {
    }

    /**
     * 开放接口地址后附加的访问令牌参数
     */
    public static String getAccessToken() {
        return "?access_token=" + RequestContext.get().getAccessToken();
    }
}
