/*
 * Keeps item shelf status (listed/unlisted) in two tables reached through the "drp" database
 * route, manages the current user's item favourites in a form chosen by the caller, and builds
 * item filters for the storefront. The status tables have one row per item: one table is keyed by
 * sales channel, the other by sales organisation. Each has a bulk query, a delete by item, and an
 * upsert that reads existing rows, updates their status in one statement and inserts the rest with
 * generated ids. The favourite methods filter every read and write by the user id from UserUtil.
 * The filter methods delegate to ItemNSaleControlUtil and add the organisation status filter only
 * when the channel authorisation and the system parameter call for it.
 */
package kd.occ.ocbase.business.b2b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;

public class ItemBusinessHelper {
    /**
     * Every member is static, so the private constructor only stops instances from being created.
     */
    private ItemBusinessHelper() {

    }

    /**
     * 查询商品渠道端上下架状态.
     * 
     * 此接口通过DRP从库批量获取渠道端上下架状态.
     * @param channelId 销售渠道
     * @param itemIdList 商品ID列表
     * @return Map<Long, String> 商品渠道端上下架状态Map<商品ID,状态码>
     */
    public static Map<Long, String> queryItemChannelStatus(long channelId, List<Long> itemIdList) {
        // A zero channel or a list that CommonUtils.isNull rejects returns an empty map and skips
        // the database, so no SQL is built with an empty IN list.
        if (channelId == 0 || CommonUtils.isNull(itemIdList)) {
            return new HashMap<>(0);
        }

        int size = itemIdList.size();
        DBRoute drpRoute = new DBRoute("drp");
        final StringBuilder sqlBilder = new StringBuilder();
        sqlBilder.append("SELECT FITEMID,FITEMSTATUS FROM ").append("t_ocdbd_itemchannelup");
        sqlBilder.append(" WHERE FCHANNELID = ? AND FITEMID IN ").append(CommonUtils.getSqlInStr(size));

        //SQL参数
        List<Object> paramsList = new ArrayList<>(size + 1);
        // The channel id is added first because its placeholder comes before the IN list in the
        // SQL, and the item ids then fill the IN placeholders in list order.
        paramsList.add(channelId);
        paramsList.addAll(itemIdList);

        DataSet dataSet = DB.queryDataSet(
                ItemBusinessHelper.class.getName(),
                drpRoute,
                sqlBilder.toString(),
                paramsList.toArray());
        // Only items that have a row for this channel get a key, so a missing key means no
        // recorded status. For example, ids [1, 2] with a row only for item 1 give {1=status}.
        Map<Long, String> itemStatusMap = new HashMap<>(size);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                itemStatusMap.put(row.getLong("FITEMID"), row.getString("FITEMSTATUS"));
            }
        } finally {
            // The DataSet is closed in finally, so it is released even if reading a row throws.
            dataSet.close();
        }
        return itemStatusMap;
    }

    /**
     * 删除商品渠道端上下架状态管理
     * @param itemIdList 商品ID列表
     */
    public static void deleteItemChannelUpManage(List<Long> itemIdList) {
        if (CommonUtils.isNull(itemIdList)) {
            return;
        }
        DBRoute drpRoute = new DBRoute("drp");
        // Every id goes into one parameter array, so executeBatch runs the statement once with all
        // the ids bound to the IN placeholders.
        if (!CommonUtils.isNull(itemIdList)) {
            final StringBuilder sqlBilder = new StringBuilder();
            sqlBilder.append("DELETE ").append("t_ocdbd_itemchannelup");
            sqlBilder.append(" WHERE FITEMID IN ").append(CommonUtils.getSqlInStr(itemIdList.size()));

            //SQL参数
            List<Object[]> updateParamList = new ArrayList<>(1);
            updateParamList.add(itemIdList.toArray());
            DB.executeBatch(drpRoute, sqlBilder.toString(), updateParamList);
        }
    }

    /**
     * 更新商品渠道端上下架状态管理.
     * 在DRP从库中按销售渠道获取商品的上下架状态，不存在则新增.
     * @param saleOrgId 销售渠道
     * @param itemIdList 商品ID列表
     * @param itemStatus 商品渠道端状态
     */
    public static void updateItemChannelUpManage(long saleOrgId, List<Long> itemIdList, String itemStatus) {
        if (saleOrgId == 0 || CommonUtils.isNull(itemIdList)) {
            return;
        }
        int size = itemIdList.size();
        DBRoute drpRoute = new DBRoute("drp");

        //批量查询中间表
        final StringBuilder sqlBilder = new StringBuilder();
        sqlBilder.append("SELECT FID,FCHANNELID,FITEMID,FITEMSTATUS FROM ").append("t_ocdbd_itemchannelup");
        sqlBilder.append(" WHERE FCHANNELID = ? AND FITEMID IN ").append(CommonUtils.getSqlInStr(size));

        //SQL参数
        List<Object> paramsList = new ArrayList<>(size + 1);
        paramsList.add(saleOrgId);
        paramsList.addAll(itemIdList);

        DataSet dataSet = DB.queryDataSet(
                ItemBusinessHelper.class.getName(),
                drpRoute,
                sqlBilder.toString(),
                paramsList.toArray());
        // Collects the FID primary keys of rows that already exist, so they can be updated in a
        // single statement rather than one per item.
        List<Long> updateIdList = new ArrayList<>(size);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long itemId = row.getLong("FITEMID");
                // The contains check means a row is used only once per requested item.
                if (itemIdList.contains(itemId)) {
                    updateIdList.add(row.getLong("FID"));
                    // itemId is a Long, so this calls remove(Object) and not remove(int index). It
                    // shrinks the caller's list, which afterwards holds only the items that get
                    // inserted below.
                    itemIdList.remove(itemId);
                }
            }
        } finally {
            dataSet.close();
        }

        //更新状态
        if (!CommonUtils.isNull(updateIdList)) {
            // The same builder is reused by clearing it, so the SELECT text is dropped before the
            // UPDATE is built.
            sqlBilder.setLength(0);
            sqlBilder.append("UPDATE ").append("t_ocdbd_itemchannelup").append(" SET FITEMSTATUS=? ");
            sqlBilder.append(" WHERE FID IN ").append(CommonUtils.getSqlInStr(updateIdList.size()));

            //SQL参数
            paramsList = new ArrayList<>(updateIdList.size() + 1);
            // The status value comes first because SET FITEMSTATUS=? comes before the FID IN
            // placeholders.
            paramsList.add(itemStatus);
            paramsList.addAll(updateIdList);
            List<Object[]> updateParamList = new ArrayList<>(1);
            updateParamList.add(paramsList.toArray());
            DB.executeBatch(drpRoute, sqlBilder.toString(), updateParamList);
        }

        //新增中间表
        if (!CommonUtils.isNull(itemIdList)) {
            // One new id is generated for each item left without a row. Example: items [1, 2, 3]
            // where rows exist for 1 and 3 leave [2], so one id is generated, and pkIds[0] becomes
            // the FID of item 2's new row.
            long[] pkIds = DB.genLongIds("t_ocdbd_itemchannelup", itemIdList.size());
            sqlBilder.setLength(0);
            sqlBilder.append("INSERT INTO ").append("t_ocdbd_itemchannelup").append("(FID,FCHANNELID,FITEMID,FITEMSTATUS) ");
            sqlBilder.append(" VALUES(?,?,?,?)");
            int index = 0;
            List<Object[]> insertParamList = new ArrayList<>(itemIdList.size());
            // index moves in step with the loop, so each inserted row gets its own generated id in
            // list order.
            for (long itemId : itemIdList) {
                Object[] param = new Object[] {
                        pkIds[index], saleOrgId, itemId, itemStatus
                };
                index += 1;
                insertParamList.add(param);
            }
            DB.executeBatch(drpRoute, sqlBilder.toString(), insertParamList);
        }
    }


    /**
     * 查询商品销售组织上下架状态.
     * 
     * 此接口通过DRP从库批量获取销售组织上下架状态.
     * @param saleOrgId 销售组织
     * @param itemIdList 商品ID列表
     * @return Map<Long, String> 商品上下架状态Map<商品ID,状态码>
     */
    public static Map<Long, String> queryItemOrgStatus(long saleOrgId, List<Long> itemIdList) {
        // Mirrors queryItemChannelStatus but filters t_ocdbd_itemupmanage by FSALEORGID, with the
        // same empty-map result for a zero organisation or an empty list.
        if (saleOrgId == 0 || CommonUtils.isNull(itemIdList)) {
            return new HashMap<>(0);
        }

        int size = itemIdList.size();
        DBRoute drpRoute = new DBRoute("drp");
        final StringBuilder sqlBilder = new StringBuilder();
        sqlBilder.append("SELECT FITEMID,FITEMSTATUS FROM ").append("t_ocdbd_itemupmanage");
        sqlBilder.append(" WHERE FSALEORGID = ? AND FITEMID IN ").append(CommonUtils.getSqlInStr(size));

        //SQL参数
        List<Object> paramsList = new ArrayList<>(size + 1);
        paramsList.add(saleOrgId);
        paramsList.addAll(itemIdList);

        DataSet dataSet = DB.queryDataSet(
                ItemBusinessHelper.class.getName(),
                drpRoute,
                sqlBilder.toString(),
                paramsList.toArray());
        Map<Long, String> itemStatusMap = new HashMap<>(size);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                itemStatusMap.put(row.getLong("FITEMID"), row.getString("FITEMSTATUS"));
            }
        } finally {
            dataSet.close();
        }
        return itemStatusMap;
    }

    /**
     * 删除商品销售组织上下架状态管理
     * @param itemIdList 商品ID列表
     */
    public static void deleteItemUpManage(List<Long> itemIdList) {
        if (CommonUtils.isNull(itemIdList)) {
            return;
        }
        DBRoute drpRoute = new DBRoute("drp");
        // As in deleteItemChannelUpManage, all ids are bound in a single parameter array and
        // executed once.
        if (!CommonUtils.isNull(itemIdList)) {
            final StringBuilder sqlBilder = new StringBuilder();
            sqlBilder.append("DELETE ").append("t_ocdbd_itemupmanage");
            sqlBilder.append(" WHERE FITEMID IN ").append(CommonUtils.getSqlInStr(itemIdList.size()));

            //SQL参数
            List<Object[]> updateParamList = new ArrayList<>(1);
            updateParamList.add(itemIdList.toArray());
            DB.executeBatch(drpRoute, sqlBilder.toString(), updateParamList);
        }
    }

    /**
     * 更新商品销售组织上下架状态管理.
     * 在DRP从库中按销售组织获取商品的上下架状态，不存在则新增.
     * @param saleOrgId 销售组织
     * @param itemIdList 商品ID列表
     * @param itemStatus 商品状态
     */
    public static void updateItemUpManage(long saleOrgId, List<Long> itemIdList, String itemStatus) {
        // Same read-update-insert flow as updateItemChannelUpManage, keyed by sales organisation
        // in t_ocdbd_itemupmanage. Like that method, it removes matched ids from the caller's
        // list.
        if (saleOrgId == 0 || CommonUtils.isNull(itemIdList)) {
            return;
        }
        int size = itemIdList.size();
        DBRoute drpRoute = new DBRoute("drp");

        //批量查询中间表
        final StringBuilder sqlBilder = new StringBuilder();
        sqlBilder.append("SELECT FID,FSALEORGID,FITEMID,FITEMSTATUS FROM ").append("t_ocdbd_itemupmanage");
        sqlBilder.append(" WHERE FSALEORGID = ? AND FITEMID IN ").append(CommonUtils.getSqlInStr(size));

        //SQL参数
        List<Object> paramsList = new ArrayList<>(size + 1);
        paramsList.add(saleOrgId);
        paramsList.addAll(itemIdList);

        DataSet dataSet = DB.queryDataSet(
                ItemBusinessHelper.class.getName(),
                drpRoute,
                sqlBilder.toString(),
                paramsList.toArray());
        List<Long> updateIdList = new ArrayList<>(size);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long itemId = row.getLong("FITEMID");
                if (itemIdList.contains(itemId)) {
                    updateIdList.add(row.getLong("FID"));
                    // Removing matched ids here leaves only the items without a row, and those are
                    // inserted further down.
                    itemIdList.remove(itemId);
                }
            }
        } finally {
            dataSet.close();
        }

        //更新状态
        if (!CommonUtils.isNull(updateIdList)) {
            sqlBilder.setLength(0);
            sqlBilder.append("UPDATE ").append("t_ocdbd_itemupmanage").append(" SET FITEMSTATUS=? ");
            sqlBilder.append(" WHERE FID IN ").append(CommonUtils.getSqlInStr(updateIdList.size()));

            //SQL参数
            paramsList = new ArrayList<>(updateIdList.size() + 1);
            paramsList.add(itemStatus);
            paramsList.addAll(updateIdList);
            List<Object[]> updateParamList = new ArrayList<>(1);
            updateParamList.add(paramsList.toArray());
            DB.executeBatch(drpRoute, sqlBilder.toString(), updateParamList);
        }

        //新增中间表
        if (!CommonUtils.isNull(itemIdList)) {
            // Ids are generated against t_ocdbd_itemupmanage, one for each item still in the list.
            long[] pkIds = DB.genLongIds("t_ocdbd_itemupmanage", itemIdList.size());
            sqlBilder.setLength(0);
            sqlBilder.append("INSERT INTO ").append("t_ocdbd_itemupmanage").append("(FID,FSALEORGID,FITEMID,FITEMSTATUS) ");
            sqlBilder.append(" VALUES(?,?,?,?)");
            int index = 0;
            List<Object[]> insertParamList = new ArrayList<>(itemIdList.size());
            for (long itemId : itemIdList) {
                Object[] param = new Object[] {
                        pkIds[index], saleOrgId, itemId, itemStatus
                };
                index += 1;
                insertParamList.add(param);
            }
            DB.executeBatch(drpRoute, sqlBilder.toString(), insertParamList);
        }
    }

    /**
     * 保存商品收藏.
     * 
     * @param itemId 商品ID
     * @param formId 表单编码
     * @param itemKey 商品字段名
     */
    public static void saveItemAttention(long itemId, String formId, String itemKey) {
        // Wraps the single id in a list so that both overloads share the duplicate check and the
        // save path.
        List<Long> itemIds = new ArrayList<>();
        itemIds.add(itemId);
        saveItemAttention(itemIds, formId, itemKey);
    }

    /**
     * 保存商品收藏.
     * 
     * @param itemIds 商品列表
     * @param formId 表单编码
     * @param itemKey 商品字段名
     */
    public static void saveItemAttention(List<Long> itemIds, String formId, String itemKey) {
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        // The ids are copied because filterExistItemIds removes entries, and the caller's list
        // must not change.
        List<Long> itemIdList = new ArrayList<>(itemIds.size());
        itemIdList.addAll(itemIds);
        // The entity type is loaded from formId, so that form must have the fields set below:
        // itemKey plus "_id", userid_id and attentiondate.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        // Drops items the current user has already saved. Example: the request [7, 8] where 7 is
        // already a favourite saves only 8. If every id is already saved, an empty array reaches
        // the save operation.
        filterExistItemIds(itemIdList, formId, itemKey);
        List<DynamicObject> saveDataList = new ArrayList<>(itemIdList.size());
        for (long itemId : itemIdList) {
            DynamicObject itemAttention = new DynamicObject(dataEntityType);
            // The base data reference is set through its "_id" property, so only the item id is
            // needed and not a loaded item object.
            itemAttention.set(itemKey + "_id", itemId);
            itemAttention.set("userid_id", UserUtil.getCurrUserId());
            itemAttention.set("attentiondate", TimeServiceHelper.now());
            saveDataList.add(itemAttention);
        }
        // Every new record is saved in a single "save" operation, using the options from
        // CommonUtils.getOperateOption.
        OperationServiceHelper.executeOperate("save", formId, saveDataList.toArray(new DynamicObject[saveDataList.size()]), CommonUtils.getOperateOption());
    }
    
    /**
     * 过滤当前用户已收藏的商品ID.
     * @param itemIds 商品ID列表
     * @param formId 表单编码
     * @param itemKey 商品字段名
     */
    private static void filterExistItemIds(List<Long> itemIds, String formId, String itemKey) {
        // Only rows of the current user whose itemKey value is among the given ids are read, and
        // only the itemKey column is selected.
        QFilter filter = new QFilter(itemKey, "in", itemIds);
        filter.and("userid", "=", UserUtil.getCurrUserId());
        DynamicObjectCollection itemAttention = QueryServiceHelper.query(formId, itemKey, filter.toArray());
        List<Long> ormItemIds = itemAttention.stream().map(r->{
            return r.getLong(itemKey);
        }).collect(Collectors.toList());
        // removeAll compares Long values, so every occurrence of an already saved id is removed
        // from the list in place.
        itemIds.removeAll(ormItemIds);
    }
    
    /**
     * 取消商品收藏.
     * @param itemIds 商品列表
     * @param formId 表单编码
     * @param itemKey 商品字段名
     */
    public static void deleteItemAttention(List<Long> itemIds, String formId, String itemKey) {
        // Returns without a query when there is nothing to delete. An absent list cannot be passed
        // to the IN filter.
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter(itemKey, "in", itemIds);
        filter.and("userid", "=", UserUtil.getCurrUserId());
        // At most 1000 primary keys are fetched, so one call deletes no more than 1000 favourite
        // records.
        List<Object> attentionItemIds = QueryServiceHelper.queryPrimaryKeys(formId, filter.toArray(), null, 1000);
        if (attentionItemIds != null && !attentionItemIds.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", formId, attentionItemIds.toArray(), CommonUtils.getOperateOption());
        }
    }

    /**
     * 取消商品收藏.
     * @param itemId 商品ID
     * @param formId 表单编码
     * @param itemKey 商品字段名
     */
    public static void deleteItemAttention(long itemId, String formId, String itemKey) {
        // Single-id form of the delete. It has no zero check, so an id that matches nothing just
        // finds no keys and deletes nothing.
        QFilter filter = new QFilter(itemKey, "=", itemId);
        filter.and("userid", "=", UserUtil.getCurrUserId());
        List<Object> attentionItemIds = QueryServiceHelper.queryPrimaryKeys(formId, filter.toArray(), null, 1000);
        if (attentionItemIds != null && !attentionItemIds.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", formId, attentionItemIds.toArray(), CommonUtils.getOperateOption());
        }
    }

    /**
     * 查询商品收藏ID列表.
     * @param formId 表单编码
     * @param itemKey 商品字段名
     * @return List<Long> 商品ID列表
     */
    public static List<Long> queryAttentionItemIds(String formId, String itemKey) {
        return queryAttentionItemIds(formId, itemKey, null);
    }

    /**
     * 查询商品收藏ID列表.
     * @param formId 表单编码
     * @param itemKey 商品字段名
     * @param ids 限定的商品ID列表(可为空)
     * @return List<Long> 商品ID列表
     */
    public static List<Long> queryAttentionItemIds(String formId, String itemKey, List<Long> ids) {
        List<Long> itemIds = new ArrayList<>();
        // Results are always limited to the current user. The item restriction is added only when
        // ids is non-empty, so null or empty returns all of the user's favourites.
        QFilter filter = new QFilter("userid", "=", UserUtil.getCurrUserId());
        if (ids != null && !ids.isEmpty()) {
            filter.and(itemKey, "in", ids);
        }
        // Both id and itemKey are selected, but only the itemKey values are returned, in query
        // order.
        DynamicObjectCollection itemAttentionList = QueryServiceHelper.query(formId, String.join(",", "id", itemKey), filter.toArray());
        if (itemAttentionList != null && !itemAttentionList.isEmpty()) {
            itemIds.addAll(itemAttentionList.stream().map(r->{
                return r.getLong(itemKey);
            }).collect(Collectors.toList()));
        }
        return itemIds;
    }

    /**
     * 验证当前商品是否收藏.
     * @param itemId 商品ID
     * @return boolean 是否关注
     */
    public static boolean checkIfAttentionItemId(long itemId) {
        // Unlike the form-driven methods, this always checks the ocdbd_item_attention form and its
        // itemid field.
        QFilter filter = new QFilter("itemid", "=", itemId);
        filter.and("userid", "=", UserUtil.getCurrUserId());
        return QueryServiceHelper.exists("ocdbd_item_attention", filter.toArray());
    }

    /**
     * 查询商品关注数量.
     * @return int 商品关注数量
     */
    public static int getAttentionCount() {
        QFilter filter = new QFilter("userid", "=", UserUtil.getCurrUserId());
        DynamicObjectCollection dataList = QueryServiceHelper.query("ocdbd_item_attention", "id", filter.toArray());
        // The count is the number of id rows loaded for the user, and a null collection counts as
        // 0.
        return dataList != null ? dataList.size() : 0;
    }
    
    /**
     * 商城端默认商品过滤.
     * @return QFilter 商品过滤
     */
    public static QFilter getDpItemFilter() {
        // Uses the channel of the current B2B login as the ordering channel.
        return getDpItemFilter(B2BUserHelper.getLoginChannelId());
    }
    
    /**
     * 商城端默认商品过滤.
     * @param orderChannelId 订货渠道ID
     * @return QFilter 商品过滤
     */
    public static QFilter getDpItemFilter(long orderChannelId) {
        // The false argument is passed unchanged to ItemNSaleControlUtil.getMyItemFilter, which
        // builds the storefront item filter for this channel.
        return ItemNSaleControlUtil.getMyItemFilter(orderChannelId, false);
    }

    /**
     * 根据启用商品参数，获取附加商品上下架状态控制后的商品过滤器.
     * 
     * @param saleOrgId 客户销售组织ID
     * @param saleChannelId 客户销售渠道ID
     * @param orderChannelId 订货渠道(登录渠道ID)
     * @param filter 原始商品过滤器(可传null)
     * @param platform 需要判断的订货平台
     * @return QFilter 切换后的商品过滤器(可能为null)
     */
    public static QFilter getItemStatusSysControlQFilter(long saleOrgId, long saleChannelId, long orderChannelId, QFilter filter, String platform) {
        // 如果没有传销售渠道，直接判断启用商品管控参数
        if (saleChannelId != 0) {
            // 判断销售组织+销售渠道+订货渠道的目标对象是否是上下架管控
            QFilter channelAuthFilter = new QFilter("saleorg", "=", saleOrgId);
            // An authorisation row must match the organisation, sales channel and ordering channel
            // together. queryOne returns one row with the marketability and updowncontrol flags.
            channelAuthFilter.and("salechannel", "=", saleChannelId);
            channelAuthFilter.and("orderchannel", "=", orderChannelId);
            String selectFields = String.join(",", "marketability", "updowncontrol");
            DynamicObject channelAuth = QueryServiceHelper.queryOne("ocdbd_channel_authorize",
                    selectFields, channelAuthFilter.toArray());
            // 如果为可销售控制或上下架管控则直接返回原始商品过滤器
            if (channelAuth != null &&  (channelAuth.getBoolean("marketability") || channelAuth.getBoolean("updowncontrol"))) {
                // When either flag is set, the caller's filter is returned unchanged and the
                // system parameter is not checked.
                return filter;
            }
        }
        // 根据启用商品参数判断是否需要挂上商品上下架状态过滤
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        // contains is a substring test, so the platform matches wherever its code appears in the
        // parameter string.
        boolean needControl = itemStatusControl.contains(platform);
        if (needControl) {
            // With a null filter, only the organisation status filter is returned. Otherwise it is
            // combined with the caller's filter through and. With no control, the result can be
            // null when null was passed in.
            return filter != null ? filter.and(ItemNSaleControlUtil.getItemOrgStatusFilter(saleOrgId)) : ItemNSaleControlUtil.getItemOrgStatusFilter(saleOrgId);
        } else {
            return filter;
        }
    }
}
