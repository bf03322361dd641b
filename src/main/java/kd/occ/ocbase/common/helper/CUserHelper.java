/*
 * Static helper that cannot be instantiated and reads the current user's channel links.
 */
package kd.occ.ocbase.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 当前用户的渠道信息
 */
public class CUserHelper {

    private CUserHelper() {
    }

    /**
     * 当前用户有权限的渠道id（渠道用户 ocdbd_channeluser）
     */
    public static List<Long> getAuthorizedChannelIdList() {
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId());
        // Queries every channel user row of the current user, takes each channel id and drops
        // repeats, so two rows for one channel yield it once; no rows yield an empty list.
        return QueryServiceHelper.query("ocdbd_channeluser", "channel", filter.toArray()).stream()
                .map(r -> r.getLong("channel")).distinct().collect(Collectors.toList());
    }
}
