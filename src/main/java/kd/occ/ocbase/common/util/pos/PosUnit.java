package kd.occ.ocbase.common.util.pos;

import kd.bos.context.RequestContext;

/**
 * 门店 POS 工具
 */
public class PosUnit {

    private PosUnit() {
    }

    /**
     * 当前登录客户端的 IP 地址，未知时为空
     */
    public static String getIpAddress() {
        // Read from the current request context on every call.
        return RequestContext.get().getLoginIP();
    }
}
