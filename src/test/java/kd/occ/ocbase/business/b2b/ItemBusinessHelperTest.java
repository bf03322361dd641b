/*
 * Tests ItemBusinessHelper on listing status per channel and per org, on per-user favourites, and
 * on the item filters for the mall and for platforms under status control. Each test saves its own
 * rows and sets the current user on the request context where favourites or channel membership
 * matter. Status "1" puts an item into the mall filter and "0" keeps it out.
 */
package kd.occ.ocbase.business.b2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.StoreTestBase;

class ItemBusinessHelperTest extends StoreTestBase {
    private static final String ATTENTION = "ocdbd_item_attention";

    private static List<Long> ids(Long... ids) {
        // The list is mutable because the update methods may remove ids from the list they
        // receive.
        return new ArrayList<>(Arrays.asList(ids));
    }

    private static Map<Long, String> statuses(Object... itemStatus) {
        Map<Long, String> map = new HashMap<>();
        for (int i = 0; i < itemStatus.length; i += 2) {
            map.put((Long) itemStatus[i], (String) itemStatus[i + 1]);
        }
        return map;
    }

    @Test
    void ib1_listingStatusPerChannelAndOrg() {
        ItemBusinessHelper.updateItemChannelUpManage(7L, ids(1L, 2L), "1");
        ItemBusinessHelper.updateItemUpManage(3L, ids(1L), "0");
        // Only items with a record come back; item 4 has none, and another channel or org 0 gives
        // nothing.
        assertEquals(statuses(1L, "1", 2L, "1"), ItemBusinessHelper.queryItemChannelStatus(7L, ids(1L, 2L, 4L)));
        assertEquals(statuses(), ItemBusinessHelper.queryItemChannelStatus(8L, ids(1L)));
        assertEquals(statuses(1L, "0"), ItemBusinessHelper.queryItemOrgStatus(3L, ids(1L, 2L)));
        assertEquals(statuses(), ItemBusinessHelper.queryItemOrgStatus(0L, ids(1L)));
    }

    @Test
    void ib2_upsertThenDelete() {
        ItemBusinessHelper.updateItemChannelUpManage(7L, ids(1L, 2L), "1");
        ItemBusinessHelper.updateItemChannelUpManage(8L, ids(2L), "1");
        List<Long> changed = ids(2L, 3L);
        // Item 2 already has a channel 7 record, so it is updated and dropped from changed, while
        // the new item 3 stays.
        ItemBusinessHelper.updateItemChannelUpManage(7L, changed, "0");
        assertEquals(ids(3L), changed);
        assertEquals(statuses(1L, "1", 2L, "0", 3L, "0"), ItemBusinessHelper.queryItemChannelStatus(7L, ids(1L, 2L, 3L)));
        // Deleting by item removes its records in every channel, here both 7 and 8.
        ItemBusinessHelper.deleteItemChannelUpManage(ids(2L));
        assertEquals(statuses(1L, "1", 3L, "0"), ItemBusinessHelper.queryItemChannelStatus(7L, ids(1L, 2L, 3L)));
        assertEquals(statuses(), ItemBusinessHelper.queryItemChannelStatus(8L, ids(2L)));

        ItemBusinessHelper.updateItemUpManage(3L, ids(1L), "1");
        ItemBusinessHelper.updateItemUpManage(3L, ids(1L, 2L), "0");
        assertEquals(statuses(1L, "0", 2L, "0"), ItemBusinessHelper.queryItemOrgStatus(3L, ids(1L, 2L)));
        ItemBusinessHelper.deleteItemUpManage(ids(1L, 2L));
        assertEquals(statuses(), ItemBusinessHelper.queryItemOrgStatus(3L, ids(1L, 2L)));
    }

    @Test
    void ib3_favouritesAddedOnceAndRemoved() {
        RequestContext.get().setCurrUserId(11L);
        ItemBusinessHelper.saveItemAttention(1L, ATTENTION, "itemid");
        // Item 1 is already a favourite, so the batch adds only 2 and 3.
        ItemBusinessHelper.saveItemAttention(ids(1L, 2L, 3L), ATTENTION, "itemid");
        assertEquals(3, ItemBusinessHelper.getAttentionCount());
        ItemBusinessHelper.deleteItemAttention(2L, ATTENTION, "itemid");
        assertEquals(ids(1L, 3L), ItemBusinessHelper.queryAttentionItemIds(ATTENTION, "itemid"));
        ItemBusinessHelper.deleteItemAttention(ids(1L, 3L), ATTENTION, "itemid");
        assertEquals(0, ItemBusinessHelper.getAttentionCount());
    }

    @Test
    void ib4_favouritesOfTheCurrentUserOnly() {
        RequestContext.get().setCurrUserId(11L);
        ItemBusinessHelper.saveItemAttention(ids(1L, 2L), ATTENTION, "itemid");
        // The id list narrows the answer to favourites among 2 and 5.
        assertEquals(ids(2L), ItemBusinessHelper.queryAttentionItemIds(ATTENTION, "itemid", ids(2L, 5L)));
        assertTrue(ItemBusinessHelper.checkIfAttentionItemId(1L));
        assertFalse(ItemBusinessHelper.checkIfAttentionItemId(5L));
        RequestContext.get().setCurrUserId(12L);
        assertEquals(0, ItemBusinessHelper.getAttentionCount());
        assertFalse(ItemBusinessHelper.checkIfAttentionItemId(1L));
        assertEquals(ids(), ItemBusinessHelper.queryAttentionItemIds(ATTENTION, "itemid"));
        // Deleting as user 12 leaves user 11's favourite 1 in place.
        ItemBusinessHelper.deleteItemAttention(1L, ATTENTION, "itemid");
        RequestContext.get().setCurrUserId(11L);
        assertEquals(2, ItemBusinessHelper.getAttentionCount());
    }

    @Test
    void ib5_mallShowsItemsListedForTheLoginChannel() {
        RequestContext.get().setCurrUserId(11L);
        save("ocdbd_channeluser", "channel", 20L, "user", 11L);
        // Org 3 reaches order channel 20 through sale channel 7, and org 4 reaches it directly
        // with no sale channel.
        save("ocdbd_channel_authorize", "saleorg", 3L, "salechannel", 7L, "orderchannel", 20L);
        save("ocdbd_channel_authorize", "saleorg", 4L, "orderchannel", 20L);
        ItemBusinessHelper.updateItemChannelUpManage(7L, ids(1L), "1");
        ItemBusinessHelper.updateItemChannelUpManage(7L, ids(2L), "0");
        ItemBusinessHelper.updateItemUpManage(4L, ids(5L), "1");
        ItemBusinessHelper.updateItemChannelUpManage(8L, ids(6L), "1");
        // Items 1 (listed in channel 7) and 5 (listed in org 4) show. Item 2 is unlisted, and item
        // 6 is in channel 8, which is not authorized for channel 20.
        assertEquals(new HashSet<>(ids(1L, 5L)), ItemBusinessHelper.getDpItemFilter().getValue());
        // Order channel 21 has no authorization, so the set is empty.
        assertEquals(new HashSet<>(), ItemBusinessHelper.getDpItemFilter(21L).getValue());
    }

    @Test
    void ib6_orgListingAddedOnlyWhereControlled() {
        save("ocdbd_channel_authorize", "saleorg", 3L, "salechannel", 7L, "orderchannel", 20L, "updowncontrol", true);
        // Platforms 1 and 2 are under item status control.
        save("ocdbd_sysparam", "itemstatuscontrol", "1,2");
        ItemBusinessHelper.updateItemUpManage(3L, ids(1L), "1");
        QFilter filter = new QFilter("number", "like", "A%");
        // For order channel 20, whose authorization has updowncontrol set, the given filter comes
        // back with nothing nested.
        assertSame(filter, ItemBusinessHelper.getItemStatusSysControlQFilter(3L, 7L, 20L, filter, "1"));
        assertTrue(filter.getNests().isEmpty());
        assertSame(filter, ItemBusinessHelper.getItemStatusSysControlQFilter(3L, 7L, 21L, filter, "3"));
        assertSame(filter, ItemBusinessHelper.getItemStatusSysControlQFilter(3L, 7L, 21L, filter, "2"));
        // For order channel 21 on platform 2, the org's listed items are nested into the given
        // filter, here item 1.
        assertEquals(new HashSet<>(ids(1L)), filter.getNests().get(0).getFilter().getValue());
        // With no filter given and sale channel 0, a new filter on the org's listed items is
        // returned.
        assertEquals(new HashSet<>(ids(1L)), ItemBusinessHelper.getItemStatusSysControlQFilter(3L, 0L, 20L, null, "1").getValue());
    }
}
