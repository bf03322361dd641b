/*
 * Helpers for pushing (converting) bills from one bill type to another. Some methods follow stored
 * push links to map entry rows up or down a chain of bills, and others run a push and load the
 * target bills it generates. The rest drive those bills through save, submit and audit, rolling
 * back by unsubmit and delete when a step fails. The link-walking methods share one loaded link
 * list per call and remove each link as it matches, so a link is used at most once within a call.
 * autoAuditBill and submitBill throw a KDBizException at the first failing step, while the two
 * autoXxxConvertDestBill methods handle each bill separately and return an OperationResult whose
 * errors are keyed by the source bill ids found on the target entries; separate methods find or
 * create customer address and customer contact records from loose string arrays.
 */
package kd.occ.ocbase.business.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

public class BotpHelper {

    /**
     * Used only to log the failure details of unsubmit and delete steps before they are thrown or
     * recorded.
     */
    private static Log log = LogFactory.getLog(BotpHelper.class);

    /**
     * Error code placed on every OperateErrorInfo this class creates, for push row failures and
     * for lifecycle step failures alike, so callers can filter an OperationResult on it.
     */
    public static final String AUTOPUSHBILL_ERROR = "autopushbill_error";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private BotpHelper() {
    }

    /**
     * 判断原单行是否下推成目标单行
     *
     * @param sourceEntityNumber
     * @param sourceEntryKey
     * @param targetEntityNumber
     * @param targetEntryKey
     * @param sourceEntryIds
     * @return
     */
    public static boolean isSourcePushTarget(String sourceEntityNumber, String sourceEntryKey, String targetEntityNumber, String targetEntryKey,Long[] sourceEntryIds){

        // Each BFRow links one source entry (getSId) to one target entry (getId); the walk below
        // treats this list as possibly holding links across several bill levels.
        List<BFRow> loadRowIds = BFTrackerServiceHelper.loadTargetRowIds(sourceEntityNumber, sourceEntryKey, sourceEntryIds);
        if (!CollectionUtils.isEmpty(loadRowIds)) {

            // Table id of the wanted target entry; a walk ends successfully only at a link whose
            // target side lies in this table.
            Long targetEntryTableId = new ConvertDataService().loadTableDefine(targetEntityNumber,targetEntryKey).getTableId();
            // Returns at the first source entry that reaches the target table; each walk removes
            // the links it matches from the shared list, so links used for an earlier entry are
            // not seen by later ones.
            for (Long sourceEntryId : sourceEntryIds) {
                //防止出现下级单据的分录ID与上级单据的分录ID相同
                List<Long> bfTargetEntryIds = new ArrayList<>();
                Long targetEntryId = getTargetEntryId(loadRowIds, targetEntryTableId, sourceEntryId, bfTargetEntryIds);
                // A result of 0 means the chain from this entry never reached the target table.
                if (targetEntryId > 0){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获取原单行下推成目标单行的映射
     *
     * @param sourceEntityNumber
     * @param sourceEntryKey
     * @param targetEntityNumber
     * @param targetEntryKey
     * @param sourceEntryIds
     * @return
     */
    public static Map<Long,Long> getSourceEntryPushTargetEntryMap(String sourceEntityNumber, String sourceEntryKey, String targetEntityNumber, String targetEntryKey,Long[] sourceEntryIds){

        // The null check only guards the sizing of the map.
        Map<Long, Long> resultMap = new HashMap<>(sourceEntryIds == null ? 0 : sourceEntryIds.length);
        List<BFRow> loadRowIds = BFTrackerServiceHelper.loadTargetRowIds(sourceEntityNumber, sourceEntryKey, sourceEntryIds);
        // With no links loaded the map comes back empty; otherwise every source entry id gets a
        // key, with value 0 when its chain does not reach the target table.
        if (!CollectionUtils.isEmpty(loadRowIds)) {

            Long targetEntryTableId = new ConvertDataService().loadTableDefine(targetEntityNumber,targetEntryKey).getTableId();
            for (Long sourceEntryId : sourceEntryIds) {
                //防止出现下级单据的分录ID与上级单据的分录ID相同
                List<Long> bfTargetEntryIds = new ArrayList<>();
                // Same consuming walk as in isSourcePushTarget: if two source entries lead into
                // the same intermediate entry, the onward link is taken by the first one processed
                // and the second maps to 0.
                Long targetEntryId = getTargetEntryId(loadRowIds, targetEntryTableId, sourceEntryId, bfTargetEntryIds);
                resultMap.put(sourceEntryId,targetEntryId);
            }
        }

        return resultMap;
    }

    /**
     * Walks downstream from sourceEntryId: it takes the first unvisited link starting at that
     * entry and removes it from loadRowIds. It then returns the link's target entry id if the
     * target lies in targetTableId, or recurses with that target entry as the next source.
     * Example: links 1→5 (table B) and 5→9 (table C), target C, start 1: matches 1→5, table B,
     * records 5 and recurses; matches 5→9, table C, returns 9. Only the first matching link at
     * each level is followed; 0 is returned when nothing matches.
     */
    private static Long getTargetEntryId(List<BFRow> loadRowIds, Long targetTableId, Long sourceEntryId,List<Long> bfTargetEntryIds){

        if(CollectionUtils.isEmpty(loadRowIds)){
            return 0L;
        }

        Iterator<BFRow> iterator = loadRowIds.iterator();
        while(iterator.hasNext()){
            BFRow bfRow = iterator.next();
            Long bfSourceEntryId = bfRow.getSId().getEntryId();
            Long bfTagertEntryId = bfRow.getId().getEntryId();
            // Matches on the link's source entry id; links leading into an already visited entry
            // id are skipped, so repeated entry ids across bill levels cannot send the walk back
            // on itself.
            if(!bfTargetEntryIds.contains(bfTagertEntryId)
                    && bfSourceEntryId != null && sourceEntryId.equals(bfSourceEntryId)){
                // Removed before the table check so this link is never matched again, neither
                // deeper in this walk nor in walks for later entries sharing the list.
                iterator.remove();
                if(targetTableId.equals(bfRow.getId().getTableId())) {
                    return bfTagertEntryId;
                }
                // Intermediate entry: remember it so deeper levels will not follow a link back
                // into it.
                bfTargetEntryIds.add(bfTagertEntryId);
                // The recursive call iterates the same list with a new iterator; this works
                // because the outer loop returns right after it and never advances its own
                // iterator again.
                return getTargetEntryId(loadRowIds, targetTableId, bfTagertEntryId,bfTargetEntryIds);
            }
        }
        return 0L;
    }

    /**
     * 判断目标单行是否由原单行下推产生
     *
     * @param sourceEntityNumber
     * @param sourceEntryKey
     * @param targetEntityNumber
     * @param targetEntryKey
     * @param sourceEntryIds
     * @return
     */
    public static boolean isSourceFromTarget(String sourceEntityNumber, String sourceEntryKey, String targetEntityNumber, String targetEntryKey,Long[] sourceEntryIds){

        // Loads the upstream links of the given entries; the walk below moves from each given
        // entry toward its source bills.
        List<BFRow> loadSourceRowIds = BFTrackerServiceHelper.loadSourceRowIds(sourceEntityNumber, sourceEntryKey, sourceEntryIds);
        if(!CollectionUtils.isEmpty(loadSourceRowIds)){

            // Table the upstream walk must end in: a link whose source side lies in this table
            // ends it.
            Long targetEntryTableId = new ConvertDataService().loadTableDefine(targetEntityNumber,targetEntryKey).getTableId();
            // Returns true at the first given entry whose upstream chain reaches that table; as in
            // the downstream case, matched links are removed from the shared list.
            for (Long sourceEntryId : sourceEntryIds) {
                //防止下级源单存在与上级源单相同的分录ID
                List<Long> bfSourceEntryIds = new ArrayList<>();
                Long targetEntryId = getSourceEntryId(loadSourceRowIds, targetEntryTableId, sourceEntryId,bfSourceEntryIds);
                // 0 means the chain from this entry ended without reaching the table.
                if (targetEntryId > 0){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获取目标单行由原单行下推产生的映射
     *
     * @param sourceEntityNumber
     * @param sourceEntryKey
     * @param targetEntityNumber
     * @param targetEntryKey
     * @param sourceEntryIds
     * @return
     */
    public static Map<Long,Long> getSourceEntryFromTargetEntryMap(String sourceEntityNumber, String sourceEntryKey, String targetEntityNumber, String targetEntryKey,Long[] sourceEntryIds){

        // Keys are the given entry ids and values the upstream entry ids found in the wanted
        // table, or 0; the map is empty when no links were loaded.
        Map<Long,Long> resultMap = new HashMap<>(sourceEntryIds == null ? 0 : sourceEntryIds.length);
        List<BFRow> loadSourceRowIds = BFTrackerServiceHelper.loadSourceRowIds(sourceEntityNumber, sourceEntryKey, sourceEntryIds);
        if(!CollectionUtils.isEmpty(loadSourceRowIds)){

            Long targetEntryTableId = new ConvertDataService().loadTableDefine(targetEntityNumber,targetEntryKey).getTableId();
            for (Long sourceEntryId : sourceEntryIds) {
                //防止下级源单存在与上级源单相同的分录ID
                List<Long> bfSourceEntryIds = new ArrayList<>();
                Long targetEntryId = getSourceEntryId(loadSourceRowIds, targetEntryTableId, sourceEntryId,bfSourceEntryIds);
                resultMap.put(sourceEntryId,targetEntryId);
            }
        }

        return resultMap;
    }

    /**
     * Mirror of getTargetEntryId walking upstream: matches the first unvisited link whose target
     * entry is targetEntryId and removes it. It returns the link's source entry id if the source
     * lies in sourceTableId, otherwise it recurses from that source entry. Example: links 3→7
     * (source table A) and 7→12 (source table B), wanted table A, start 12: matches 7→12, table B,
     * records 7 and recurses; matches 3→7, table A, returns 3.
     */
    private static Long getSourceEntryId(List<BFRow> loadSourceRowIds, Long sourceTableId, Long targetEntryId,List<Long> bfSourceEntryIds){

        if(CollectionUtils.isEmpty(loadSourceRowIds)){
            return 0L;
        }

        Iterator<BFRow> iterator = loadSourceRowIds.iterator();
        while(iterator.hasNext()){
            BFRow bfRow = iterator.next();
            Long bfSourceEntryId = bfRow.getSId().getEntryId();
            Long bfTagertEntryId = bfRow.getId().getEntryId();
            // The visited check is on the source side here, since each step moves to a link's
            // source entry.
            if(!bfSourceEntryIds.contains(bfSourceEntryId) && bfTagertEntryId != null
                    && targetEntryId.equals(bfTagertEntryId)){
                iterator.remove();
                if(sourceTableId.equals(bfRow.getSId().getTableId())) {
                    return bfSourceEntryId;
                }
                bfSourceEntryIds.add(bfSourceEntryId);
                return getSourceEntryId(loadSourceRowIds, sourceTableId, bfSourceEntryId, bfSourceEntryIds);
            }
        }
        return 0L;
    }

    /**
     * 创建客户地址
     *
     * @param addressStrs addressStrs[1]-手机号
     *                    addressStrs[2]-行政区划
     *                    addressStrs[3]-详细地址
     * @param customerId
     * @return
     */
    public static DynamicObject createCustomerAddress(String[] addressStrs, long customerId) {

        // Requires exactly four elements; index 0 is never read, and the later length checks
        // always pass once this one has.
        if (addressStrs == null || addressStrs.length != 4) {
            return null;
        }
        List<QFilter> filterList = new ArrayList<>(5);
        String phone = "";
        //手机号不为空时加入过滤条件
        if (addressStrs.length >= 2 && !CommonUtils.isNull(addressStrs[1])) {
            phone = addressStrs[1];
            filterList.add(new QFilter("phone", "=", phone));
        }
        long admindivision = 0L;
        //行政区划不为空且有效时加入过滤条件
        if (addressStrs.length >= 3 && !CommonUtils.isNull(addressStrs[2])) {
            // Text that is not a number throws NumberFormatException; 0 or a negative value adds
            // no filter but is still stored on a new address.
            admindivision = Long.parseLong(addressStrs[2]);
            if (admindivision > 0) {
                filterList.add(new QFilter("admindivision", "=", String.valueOf(admindivision)));
            }
        }
        String detailaddress = "";
        //详细地址不为空时加入过滤条件
        if (addressStrs.length == 4 && !CommonUtils.isNull(addressStrs[3])) {
            detailaddress = addressStrs[3];
            // The detailed address is matched against both detailaddress and name, matching how a
            // new address below stores it in both fields.
            filterList.add(new QFilter("detailaddress", "=", detailaddress));
            filterList.add(new QFilter("name", "=", detailaddress));
        }
        // A non-positive customerId leaves the search open to addresses of any customer.
        if (customerId > 0) {
            filterList.add(new QFilter("customerid", "=", String.valueOf(customerId)));
        }
        // With blank phone and address, no positive division and no customer there is no filter,
        // so nothing is looked up or created and null is returned. Example: {"", "", "5", "Main
        // St"} with customer 88 filters on division 5, detailaddress, name and customerid 88.
        if (filterList.size() > 0) {
            DynamicObject[] customerAddressDynObjs = BusinessDataServiceHelper.load("bd_address",
                    String.join(",", "id", "name", "phone", "admindivision", "detailaddress"),
                    filterList.toArray(new QFilter[filterList.size()]));

            // No match: a new address is built from the same values the filters used, so a repeat
            // call with the same input should find it instead of creating another.
            if (CommonUtils.isNull(customerAddressDynObjs)) {
                DynamicObject addressObj = BusinessDataServiceHelper.newDynamicObject("bd_address");
                addressObj.set("name", detailaddress);
                addressObj.set("phone", phone);
                addressObj.set("admindivision", admindivision);
                addressObj.set("admindivisiondata", admindivision);
                addressObj.set("detailaddress", detailaddress);
                // The address number is set to the customer id, so several addresses of one
                // customer share a number.
                addressObj.set("number", customerId); // 设置客户地址编号
                addressObj.set("enable", "1"); // 设置启用
                addressObj.set("status", "C");
                addressObj.set("createtime", TimeServiceHelper.now());
                addressObj.set("customerid", customerId);
                addressObj.set("iscustomeradd", "1"); // 设置客户直录地址
                SaveServiceHelper.save(new DynamicObject[]{addressObj});
                return addressObj;
            } else {
                // With several matches the first one returned by the load is used; no order is set
                // here.
                return customerAddressDynObjs[0];
            }
        }
        return null;
    }

    /**
     * 获取业务单据中,客户,联系人的信息
     * 根据客户id,contractperson,phone,新增联系人
     *
     * @param linkmanStrs       联系人,电话
     * @param customerId        客户id
     * @param customerAddressId 客户地址id
     * @return
     */
    public static long createCustomerLinkman(String[] linkmanStrs, long customerId, long customerAddressId) {

        long linkmanId = 0L;
        // Returns 0 without touching data unless exactly a contact name and phone are given and
        // customerId is nonzero; a null customer load also gives 0.
        if (linkmanStrs != null && linkmanStrs.length == 2 && customerId != 0L) {
            DynamicObject customerDynObj = BusinessDataServiceHelper.loadSingle(customerId, "bd_customer");

            if (customerDynObj != null) {
                String contactPerson = linkmanStrs[0];
                String phone = linkmanStrs[1];
                DynamicObjectCollection linkmanColl = customerDynObj.getDynamicObjectCollection("entry_linkman");
                // An existing contact is reused only when both phone and contact person match
                // exactly; a null phone in linkmanStrs throws here.
                List<DynamicObject> linkmanDynObjList = linkmanColl.stream().filter(obj -> phone.equals(obj.getString("phone"))
                        && contactPerson.equals(obj.getString("contactperson"))).collect(Collectors.toList());
                if (CommonUtils.isNull(linkmanDynObjList)) {
                    DynamicObject linkmanObj = new DynamicObject(linkmanColl.getDynamicObjectType());

                    // The new entry row gets its id from the sequence of the entry table's alias
                    // before it is added, so the id is known without reading it back after the
                    // save.
                    linkmanId = DB.genLongId(((EntryType) linkmanObj.getDataEntityType()).getAlias());
                    linkmanObj.set("id", linkmanId);
                    linkmanObj.set("phone", phone);
                    // 设置联系人
                    linkmanObj.set("contactperson", contactPerson);
                    // Links the contact to the address by writing the reference's id property
                    // directly.
                    linkmanObj.set(String.join("_", "associatedaddress", "id"), customerAddressId); // 关联地址
                    linkmanColl.add(linkmanObj);
                    // The whole customer is saved to persist the new entry row.
                    SaveServiceHelper.save(new DynamicObject[]{customerDynObj});
                } else {
                    // Existing match: the first matching contact's primary key is returned and
                    // nothing is saved.
                    linkmanId = DynamicObjectUtils.getPkValue(linkmanDynObjList.get(0));
                }
            }
        }
        return linkmanId;
    }

    /**
     * Pushes the selected rows, with ruleId when it is not blank, and returns the generated target
     * bills; any reported row message makes it throw a KDBizException instead. A selection that
     * CommonUtils.isNull judges empty returns an empty list without pushing.
     */
    public static List<DynamicObject> getConvertResultBill(List<ListSelectedRow> needPushRowList, String sourceEntityNumber, String targetEntityNumber, String ruleId) {

        if (CommonUtils.isNull(needPushRowList)) {
            return new ArrayList<>(0);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        // The push is flagged as already authorized, and a conversion report is built because
        // getConvertOperationResult reads row failures from it.
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(needPushRowList);

        if (!CommonUtils.isNull(ruleId)) {
            pushArgs.setRuleId(ruleId);
        }
        return getConvertOperationResult(pushArgs, targetEntityNumber, null);
    }

    /**
     * Same push as the four-argument overload, but row messages are added to operationResult
     * instead of thrown, and whatever target bills the push produced are still returned.
     */
    public static List<DynamicObject> getConvertResultBill(List<ListSelectedRow> needPushRowList, String sourceEntityNumber, String targetEntityNumber, String ruleId, OperationResult operationResult) {

        if (CommonUtils.isNull(needPushRowList)) {
            return new ArrayList<>(0);
        }

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(needPushRowList);

        if (!CommonUtils.isNull(ruleId)) {
            pushArgs.setRuleId(ruleId);
        }
        return getConvertOperationResult(pushArgs, targetEntityNumber, operationResult);
    }

    private static List<DynamicObject> getConvertOperationResult(PushArgs pushArgs, String billFormId, OperationResult operationResult) {

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!CommonUtils.isNull(pushResult.getBillReports())) {

            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                StringBuilder detailErrMessage = new StringBuilder();
                for (SourceRowReport rowReport : billReport.getLinkEntityRowReports()) {
                    // Row reports kept are those with no sub-entry id or a positive sub-entry
                    // sequence; each adds its row description and failure message followed by a
                    // semicolon and a newline.
                    if (StringUtils.isNull(rowReport.getSubEntryId()) || rowReport.getSubEntrySeq() > 0) {
                        detailErrMessage.append(rowReport.getRowInfo(billReport)).append(rowReport.getFailMessage()).append(";\n");
                    }
                }
                errMessage.append(detailErrMessage);
                // Collecting mode: one error per bill report that produced any message, keyed by
                // that report's bill id.
                if (operationResult != null && detailErrMessage.length() > 0) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo(BotpHelper.AUTOPUSHBILL_ERROR, ErrorLevel.Error, billReport.getBillId());
                    errorInfo.setMessage(detailErrMessage.toString());
                    operationResult.addErrorInfo(errorInfo);
                }
            }
            // Throwing mode: the messages of all bill reports go into a single exception, so no
            // target bills are loaded when any row produced a message.
            if (operationResult == null && errMessage.length() > 0) {
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("下推出现异常:{0}", "BotpHelper_0", "occ-ocbase-business"), errMessage));
            }
        }
        // Target bills are loaded with the metadata of billFormId, which both callers pass as the
        // target entity number; BusinessDataReader.loadRefence fills in their references.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(billFormId);
        return pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
    }

    /**
     * 自动保存、提交、审核单据
     *
     * @param billList
     * @param formId
     * @param msg
     */
    public static void autoAuditBill(List<DynamicObject> billList, String formId, String msg) {

        if (CommonUtils.isNull(billList)) {
            return;
        }
        /**
         * 保存，提交
         */
        List<Long> billIdList = submitBill(billList, formId, msg);

        /**
         * 审核
         */
        if (!CommonUtils.isNull(billIdList)) {
            // submitBill either returns the submitted ids or throws, so an audit runs only after
            // save and submit fully succeeded.
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", formId
                    , billIdList.toArray(), CommonUtils.getOperateOption());
            // Any audit failure, even a partial one, rolls back every submitted bill and ends in
            // an exception; msg is a MessageFormat pattern whose {0} receives the error detail.
            if (!auditResult.isSuccess()) {

                /**
                 * 审核失败则反提交，再删除
                 */
                OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", formId
                        , billIdList.toArray(), CommonUtils.getOperateOption());
                if (unSubmitResult.isSuccess()) {

                    // Only the ids the unsubmit reports as successful are deleted.
                    billIdList = unSubmitResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString()))
                            .collect(Collectors.toList());
                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", formId
                            , billIdList.toArray(), CommonUtils.getOperateOption());

                    // When the delete also fails its detail is thrown instead of the audit's, and
                    // it is logged first.
                    if (!deleteResult.isSuccess()) {
                        log.info(MessageFormat.format(msg, CommonUtils.getErrDetail(deleteResult)));
                        throw new KDBizException(MessageFormat.format(msg, CommonUtils.getErrDetail(deleteResult)));
                    } else {
                        throw new KDBizException(MessageFormat.format(msg, CommonUtils.getErrDetail(auditResult)));
                    }
                } else {
                    // Unsubmit failed: the bills stay submitted and the exception carries the
                    // unsubmit detail.
                    log.info(MessageFormat.format(msg, CommonUtils.getErrDetail(unSubmitResult)));
                    throw new KDBizException(MessageFormat.format(msg, CommonUtils.getErrDetail(unSubmitResult)));
                }
            }
        }
    }

    /**
     * Saves then submits the bills and returns the submitted ids; on a failure it deletes what it
     * had saved and throws a KDBizException built from msg with the failing step's detail. A null
     * billList throws NullPointerException.
     */
    public static List<Long> submitBill(List<DynamicObject> billList, String formId, String msg) {

        /**
         * 保存
         */
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", formId
                , billList.toArray(new DynamicObject[billList.size()]), CommonUtils.getOperateOption());
        // Ids are read from the save result before checking success, so after a partial save the
        // bills that did save can still be deleted.
        List<Long> billIdList = saveResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString()))
                .collect(Collectors.toList());
        if (!saveResult.isSuccess()) {
            // The outcome of this delete is not checked; the thrown message reports the save
            // error.
            OperationServiceHelper.executeOperate("delete", formId
                    , billIdList.toArray(), CommonUtils.getOperateOption());
            throw new KDBizException(MessageFormat.format(msg, CommonUtils.getErrDetail(saveResult)));
        }
        /**
         * 提交
         */
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", formId
                , billIdList.toArray(), CommonUtils.getOperateOption());
        if (submitResult.isSuccess()) {
            // On success the returned list is replaced by the ids the submit reports.
            billIdList = submitResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString()))
                    .collect(Collectors.toList());
        } else {
            // Submit failed: every saved bill is deleted; the thrown message carries the delete
            // detail if that delete fails, otherwise the submit detail.
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", formId
                    , billIdList.toArray(), CommonUtils.getOperateOption());
            billIdList.clear();
            if (!deleteResult.isSuccess()) {
                log.info(MessageFormat.format(msg, CommonUtils.getErrDetail(deleteResult)));
                throw new KDBizException(MessageFormat.format(msg, CommonUtils.getErrDetail(deleteResult)));
            } else {
                throw new KDBizException(MessageFormat.format(msg, CommonUtils.getErrDetail(submitResult)));
            }
        }
        return billIdList;
    }

    public static List<ListSelectedRow> getPushSelectRowList(DynamicObject[] billDynObjs, String entryEntityKey) {
        // The capacity is only a sizing hint; the list grows past it as needed, and an empty entry
        // collection adds no rows.
        List<ListSelectedRow> needPushRowList = new ArrayList<>(billDynObjs.length * 30);
        for (DynamicObject dynObj : billDynObjs) {
            DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection(entryEntityKey);
            for (DynamicObject entryDynObj : entryColl) {
                // One selected row per entry row, holding the bill id as primary key and the entry
                // id, the form the push in getConvertResultBill selects on.
                ListSelectedRow selectRow = new ListSelectedRow(dynObj.getLong("id"));
                selectRow.setEntryEntityKey(entryEntityKey);
                selectRow.setEntryPrimaryKeyValue(entryDynObj.getLong("id"));
                needPushRowList.add(selectRow);
            }
        }
        return needPushRowList;
    }

    /**
     * 自动保存、提交、审核目标单据
     *
     * @param formId
     * @param billDynObjList
     * @param entryEntityKey 源单分录key
     * @param srcBillIdKey   源单单据ID
     * @param srcBillNoKey   源单单据编号
     */
    public static OperationResult autoAditConvertDestBill(String formId, List<DynamicObject> billDynObjList, String entryEntityKey, String srcBillIdKey, String srcBillNoKey) {

        // Saves, submits and audits target bills bill by bill, reporting failures instead of
        // throwing them, and returns null for an empty input. Example with bills 1 to 4: 4 fails
        // to save and is only reported; 3 saves but fails to submit and is deleted. 2 submits but
        // fails to audit and is unsubmitted, then deleted; 1 ends audited.
        if (CommonUtils.isNull(billDynObjList)) {
            return null;
        }
        OperationResult operationResult = new OperationResult();
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", formId
                , billDynObjList.toArray(new DynamicObject[billDynObjList.size()]), CommonUtils.getOperateOption(false));

        List<Long> saveBillIdList = saveResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString()))
                .collect(Collectors.toList());

        // Failed saves are found by comparing the ids the objects already carry with the saved
        // ids, so the objects must hold their ids before the save.
        List<Long> allBillIdList = billDynObjList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        allBillIdList.removeAll(saveBillIdList);

        if (!CommonUtils.isNull(allBillIdList)) {
            List<DynamicObject> list = billDynObjList.stream().filter(obj -> allBillIdList.contains(obj.getLong("id"))).collect(Collectors.toList());
            // Bills that failed to save need no rollback; each of their source bills gets the
            // whole save error detail.
            addErrorInfo(list, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, CommonUtils.getErrDetail(saveResult));
        }

        /**
         * 提交
         */
        if (!CommonUtils.isNull(saveBillIdList)) {

            OperateOption submitOption = CommonUtils.getOperateOption(false);
            // Only the submit step sets the DRP_OP_FROM_LIST variable; save and audit use plain
            // options.
            submitOption.setVariableValue("DRP_OP_FROM_LIST", "DRP_OP_FROM_LIST");
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", formId
                    , saveBillIdList.toArray(), submitOption);
            List<Long> submitBillIdList = submitResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString()))
                    .collect(Collectors.toList());
            // After removing the submitted ids, saveBillIdList holds bills saved but not
            // submitted; these are deleted and reported with the submit detail.
            saveBillIdList.removeAll(submitBillIdList);
            if (!CommonUtils.isNull(saveBillIdList)) {
                deleteSaveBill(formId, saveBillIdList, billDynObjList, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, CommonUtils.getErrDetail(submitResult));
            }
            /**
             * 审核
             */
            if (!CommonUtils.isNull(submitBillIdList)) {

                // Audit runs only on submitted bills; those it does not pass are unsubmitted and
                // then deleted.
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", formId
                        , submitBillIdList.toArray(), CommonUtils.getOperateOption(false));
                List<Long> auditBillIdList = auditResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString()))
                        .collect(Collectors.toList());
                submitBillIdList.removeAll(auditBillIdList);
                if (!CommonUtils.isNull(submitBillIdList)) {
                    deleteSubmitBill(formId, submitBillIdList, billDynObjList, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, CommonUtils.getErrDetail(auditResult));
                }
            }
        }
        return operationResult;
    }

    /**
     * 自动保存、提交目标单据
     *
     * @param formId
     * @param billDynObjList
     * @param entryEntityKey 源单分录key
     * @param srcBillIdKey   源单单据ID
     * @param srcBillNoKey   源单单据编号
     * @return
     */
    public static OperationResult autoSubmitConvertDestBill(String formId, List<DynamicObject> billDynObjList, String entryEntityKey, String srcBillIdKey, String srcBillNoKey) {

        // Same flow as autoAditConvertDestBill up to and including submit, with no audit:
        // successful bills end submitted and failed ones are rolled back and reported.
        if (CommonUtils.isNull(billDynObjList)) {
            return null;
        }
        OperationResult operationResult = new OperationResult();
        /**
         * 保存
         */
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", formId
                , billDynObjList.toArray(new DynamicObject[billDynObjList.size()]), CommonUtils.getOperateOption(false));

        List<Long> saveBillIdList = saveResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString()))
                .collect(Collectors.toList());

        // As above, failed saves are found by comparing the ids the objects already carry with the
        // saved ids.
        List<Long> allBillIdList = billDynObjList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        allBillIdList.removeAll(saveBillIdList);

        if (!CommonUtils.isNull(allBillIdList)) {
            List<DynamicObject> list = billDynObjList.stream().filter(obj -> allBillIdList.contains(obj.getLong("id"))).collect(Collectors.toList());
            addErrorInfo(list, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, CommonUtils.getErrDetail(saveResult));
        }
        /**
         * 提交
         */
        if (!CommonUtils.isNull(saveBillIdList)) {

            OperateOption submitOption = CommonUtils.getOperateOption(false);
            submitOption.setVariableValue("DRP_OP_FROM_LIST", "DRP_OP_FROM_LIST");
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", formId
                    , saveBillIdList.toArray(), submitOption);
            List<Long> submitBillIdList = submitResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString()))
                    .collect(Collectors.toList());
            saveBillIdList.removeAll(submitBillIdList);
            if (!CommonUtils.isNull(saveBillIdList)) {
                deleteSaveBill(formId, saveBillIdList, billDynObjList, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, CommonUtils.getErrDetail(submitResult));
            }
        }
        return operationResult;
    }

    /**
     * 反提交并删除单据
     *
     * @param formId
     * @param billIdList
     * @param operationResult
     * @param entryEntityKey
     * @param errorMsg
     */
    private static void deleteSubmitBill(String formId, List<Long> billIdList, List<DynamicObject> billDynObjList, OperationResult operationResult
            , String entryEntityKey, String srcBillIdKey, String srcBillNoKey, String errorMsg) {

        // Records errorMsg first, then unsubmits; only when the unsubmit succeeds are the bills
        // deleted, with a null message so the same error is not recorded twice.
        if (!CommonUtils.isNull(billIdList)) {
            /**
             * 添加异常信息
             */
            if (StringUtils.isNotEmpty(errorMsg)) {

                List<DynamicObject> list = billDynObjList.stream().filter(obj -> billIdList.contains(obj.getLong("id"))).collect(Collectors.toList());
                addErrorInfo(list, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, errorMsg);
            }
            OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", formId
                    , billIdList.toArray(), CommonUtils.getOperateOption());
            if (!unSubmitResult.isSuccess()) {
                // Unsubmit failed: the bills stay submitted and each of their source bills gets
                // another error carrying the unsubmit detail.
                log.info(CommonUtils.getErrDetail(unSubmitResult));
                /**
                 * 添加异常信息
                 */
                List<DynamicObject> list = billDynObjList.stream().filter(obj -> billIdList.contains(obj.getLong("id"))).collect(Collectors.toList());
                addErrorInfo(list, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, CommonUtils.getErrDetail(unSubmitResult));
            } else {
                deleteSaveBill(formId, billIdList, billDynObjList, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, null);
            }
        }
    }


    /**
     * 删除单据
     *
     * @param formId
     * @param billIdList
     * @param billDynObjList
     * @param operationResult
     * @param entryEntityKey
     * @param srcBillIdKey
     * @param srcBillNoKey
     * @param errorMsg
     */
    private static void deleteSaveBill(String formId, List<Long> billIdList, List<DynamicObject> billDynObjList, OperationResult operationResult
            , String entryEntityKey, String srcBillIdKey, String srcBillNoKey, String errorMsg) {
        // Records errorMsg when it is not empty, then deletes the bills; a failed delete is logged
        // and adds another error with the delete detail.
        if (!CommonUtils.isNull(billIdList)) {

            /**
             * 添加异常信息
             */
            if (StringUtils.isNotEmpty(errorMsg)) {
                List<DynamicObject> list = billDynObjList.stream().filter(obj -> billIdList.contains(obj.getLong("id"))).collect(Collectors.toList());
                addErrorInfo(list, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, errorMsg);
            }
            /**
             * 删除
             */
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", formId
                    , billIdList.toArray(), CommonUtils.getOperateOption());
            if (!deleteResult.isSuccess()) {
                log.info(CommonUtils.getErrDetail(deleteResult));
                /**
                 * 添加异常信息
                 */
                List<DynamicObject> list = billDynObjList.stream().filter(obj -> billIdList.contains(obj.getLong("id"))).collect(Collectors.toList());
                addErrorInfo(list, operationResult, entryEntityKey, srcBillIdKey, srcBillNoKey, CommonUtils.getErrDetail(deleteResult));
            }
        }
    }

    /**
     * 匹配添加异常信息
     *
     * @param billDynObjList
     * @param operationResult
     * @param entryEntityKey
     * @param srcBillIdKey
     * @param srcBillNoKey
     * @param errorMsg
     */
    private static void addErrorInfo(List<DynamicObject> billDynObjList, OperationResult operationResult
            , String entryEntityKey, String srcBillIdKey, String srcBillNoKey, String errorMsg) {

        if (CommonUtils.isNull(billDynObjList)) {
            return;
        }
        for (DynamicObject dynObj : billDynObjList) {

            DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection(entryEntityKey);
            // Entry rows are grouped by the source bill id they carry, so each source bill gets
            // one error however many rows it fed. Example: entries from source bills 101, 101 and
            // 102 give two errors, keyed 101 and 102.
            Map<Long, List<DynamicObject>> entryMap = entryColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong(srcBillIdKey)));
            for (Map.Entry<Long, List<DynamicObject>> mapEntry : entryMap.entrySet()) {
                // The error is keyed by the source bill id, not the target bill's id, so failures
                // appear against the bills the push started from.
                OperateErrorInfo errorInfo = new OperateErrorInfo(BotpHelper.AUTOPUSHBILL_ERROR, ErrorLevel.Error, mapEntry.getKey());
                // Message is the source bill number from the group's first row, a full-width colon
                // with a space, then errorMsg.
                errorInfo.setMessage(String.join("： ", mapEntry.getValue().get(0).getString(srcBillNoKey), errorMsg));
                operationResult.addErrorInfo(errorInfo);
            }
        }
    }

}
