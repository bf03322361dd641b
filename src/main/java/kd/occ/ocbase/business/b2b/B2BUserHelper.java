/*
 * Picks the order channel of the current mall user from the list of channels CUserHelper reports
 * as authorized.
 */
package kd.occ.ocbase.business.b2b;

import java.util.List;

import kd.occ.ocbase.common.helper.CUserHelper;

/**
 * 商城（订货端）登录用户
 */
public class B2BUserHelper {

    private B2BUserHelper() {
    }

    /**
     * 当前用户登录的订货渠道：其有权限的第一个渠道，没有时为0
     */
    public static long getLoginChannelId() {
        List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
        // The order of that list decides which channel is returned; an empty list yields 0 instead
        // of an exception.
        return channelIds.isEmpty() ? 0L : channelIds.get(0);
    }
}
