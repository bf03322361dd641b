package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.entity.SaleOrderRebateAccount;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;

public class RebateServiceHelper {

    /**
     * This money account id filters the usage settings and is also passed to the rebate account
     * query. Both uses must agree so the settings and the balance describe the same account.
     */
    private static final long MONEYUSE_MONEYACCOUNTID = 1176015964144286720l;
    
    private RebateServiceHelper() {
        // 构造方法私有化
    }
    
    /**
     * 校验订单返利账户金额
     * 
     * @param billDynObjList 订单（销售订单、信用订单）
     * @return
     */
    public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(
            List<DynamicObject> billDynObjList) {
        if (CommonUtils.isNull(billDynObjList)) {
            return new ArrayList<>(0);
        }
        List<SaleOrderRebateAccount> accountList = getSaleOrderRebateAccountList(billDynObjList);
        // 获取单据对应的返利使用设置
        DynamicObject[] moneyUseDynObjs = null;
        // Only the first bill's type decides which settings apply, so all bills in one call must
        // share a type.
        if ("ocbsoc_debitorder".equals(billDynObjList.get(0).getDynamicObjectType().getName())) {
            moneyUseDynObjs = getMoneyUseSettingDynObjs("ocbsoc_debitorder");
        } else {
            moneyUseDynObjs = getMoneyUseSettingDynObjs("ocbsoc_saleorder");
        }
        
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        //启用余额模式时，按使用返利处理
        boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
        // Balance mode always forces rebate checking on, even when the rebate parameter is off.
        isuserebateamount = isuserebateamount || isEnableBalModel;
        // 1.没有返利使用设置或未使用返利，且单据类型不是订单变更，则订单不校验
        if ((CommonUtils.isNull(moneyUseDynObjs) || !isuserebateamount)
                && !"ocbsoc_xsaleorder".equals(billDynObjList.get(0).getDynamicObjectType().getName())) {
            // Change bills skip this early exit and are checked even when rebates are off or no
            // setting exists.
            return createNoProcessCheckResult(accountList);
        }
        
        List<OrderRecCheckResult> checkResultList = new ArrayList<>(accountList.size());
        //2.订单变更
        List<SaleOrderRebateAccount> changeBillAccountList = accountList.stream().filter(o -> o.isChangeBill()).collect(Collectors.toList());
        // Change bills are checked before normal orders, so their results come first. With no
        // settings the maps are empty and every change bill ends as no-process.
        checkResultList.addAll(getCheckResultList(moneyUseDynObjs, changeBillAccountList, isEnableBalModel));
        //3.订单
        List<SaleOrderRebateAccount> normalAccountList = accountList.stream().filter(o -> !o.isChangeBill()).collect(Collectors.toList());
        //a.没有开启返利校验
        if (!isuserebateamount) {
            checkResultList.addAll(createNoProcessCheckResult(normalAccountList));
        }else{
        //b.按单据类型和维度校验返利余额
            checkResultList.addAll(getCheckResultList(moneyUseDynObjs, normalAccountList, isEnableBalModel));
        }
        return checkResultList;
    }
    /**
     * 校验订单返利账户金额
     * 
     * @param billDynObjList 订单（销售订单、信用订单）
     * @return
     */
    public static List<OrderRecCheckResult> verifyRebateAccountAmountByBizValid(
            List<DynamicObject> billDynObjList) {
        // Same check as verifySaleOrderRebateAccountAmount, kept as a separate entry point.
        return verifySaleOrderRebateAccountAmount(billDynObjList);
    }

    /**
     * 查询单据对应的返利使用设置，按单据类型返回控制规则
     *
     * @param billEntityid
     * @return
     */
    public static Map<Long, String> getMoneyUseSettingDataMap(String billEntityid) {
        DynamicObject[] moneyUseDynObjs = getMoneyUseSettingDynObjs(billEntityid);
        return getMoneyUseSettingDataMap(moneyUseDynObjs);
    }
    
    /**
     * 是否匹配返利使用设置（审核时机）
     * 
     * @param returnOrderArray
     * @return
     */
    public static final Map<Long, Boolean> isMatchMoneyUseSetting(DynamicObject[] returnOrderArray) {
        // Same as isEnablePaymentRebateAccount, fixed to the audit time.
        return isEnablePaymentRebateAccount(returnOrderArray, ControlTimeEnum.AUDIT);
    }

    /**
     * 是否匹配返利使用设置
     * 
     * @param returnOrderArray
     * @param controlTimeEnum 控制时机
     * @return
     */
    public static final Map<Long, Boolean> isEnablePaymentRebateAccount(DynamicObject[] returnOrderArray, 
    		ControlTimeEnum controlTimeEnum) {
        Map<Long, Boolean> result = new HashMap<>(0);
        if (returnOrderArray != null && returnOrderArray.length > 0) {
            result = new HashMap<>(returnOrderArray.length);
            DynamicObject[] moneyUseDynObjs = getMoneyUseSettingDynObjs("ocbsoc_returnorder");
            //获取返利使用关系
            Map<Long, String> moneyUseSetDataMap = getMoneyUseSettingDataMap(moneyUseDynObjs);
            //获取维度中的数据
            Map<Long, DynamicObjectCollection> channelAreaMap = getMoneyUseSettingChannelAreaMap(moneyUseDynObjs);
            // The first order's type picks the bill type field for the whole array. Return, credit
            // and mobile-edit return orders use "billtype", the rest "billtypedata".
            String billTypeKey = !("ocbsoc_returnorder".equals(returnOrderArray[0]
                    .getDynamicObjectType().getName()))
                    && !("ocbsoc_creditorder".equals(returnOrderArray[0]
                            .getDynamicObjectType().getName()))
                    && !("ocbsoc_returnmobedit".equals(returnOrderArray[0]
                            .getDynamicObjectType().getName())) ? "billtypedata" : "billtype";
            // 按单据类型分组
            Map<Long, List<DynamicObject>> billType2ReturnOrderListMap = Arrays
                    .stream(returnOrderArray)
                    .collect(
                            Collectors.groupingBy(r -> {
                                return DynamicObjectUtils.getDynamicObjectLPkValue(r,
                                        billTypeKey);
                            }, Collectors.toList()));

            for (Map.Entry<Long, List<DynamicObject>> billType2ReturnOrderListEntry : billType2ReturnOrderListMap
                    .entrySet()) {
                long billTypeId = billType2ReturnOrderListEntry.getKey().longValue();
                //获取返利设置里返控规则
                String valueStr = moneyUseSetDataMap.get(billTypeId);
                if (StringUtils.isNotEmpty(valueStr)) {//若规则不为空
                    String[] controlStrs = valueStr.split("_");
                    for (DynamicObject returnOrder : billType2ReturnOrderListEntry.getValue()) {
                        long returnOrderId = DynamicObjectUtils.getPkValue(returnOrder);
                        //包含付款校验，包含付款状态，传入时机不为空，传入时机等于控制时机，使用该付款状态
                        //允许传递的退货单型继续进入模型
                        if ((controlStrs.length == 4 && controlTimeEnum != null
                                && controlTimeEnum.getValue().equals(controlStrs[2])
                                && controlStrs[3].contains(returnOrder.getString("paytype")))
                                || (controlStrs.length == 3 && controlTimeEnum != null && controlTimeEnum
                                        .getValue().equals(controlStrs[2]))) {
                            long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(
                                    returnOrder, "saleorg");
                            long saleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(
                                    returnOrder, "salechannel");
                            long returnChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(
                                    returnOrder, "returnchannel");
                            // The return channel fills the order-channel slot of the dimension
                            // check.
                            result.put(returnOrderId, isVerifyRebateAccountAmount(billTypeId,
                                    saleOrgId, saleChannelId, returnChannelId, channelAreaMap));
                        }
                    }
                }
                // Every order in the group that was not matched above gets FALSE, so the result
                // holds an entry for every input order id.
                for (DynamicObject returnOrder : billType2ReturnOrderListEntry.getValue()) {
                    long returnOrderId = DynamicObjectUtils.getPkValue(returnOrder);
                    if (!result.containsKey(returnOrderId)) {
                        result.put(returnOrderId, Boolean.FALSE);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 是否匹配返利使用设置
     * 
     * @param orderDynObj
     * @return
     */
    public static boolean isEnablePaymentRebateAccount(DynamicObject orderDynObj) {
        // This single-order check always reads the sales order settings, whatever the order's
        // entity.
        DynamicObject[] moneyUseDynObjs = getMoneyUseSettingDynObjs("ocbsoc_saleorder");
        Map<Long, String> moneyUseSetDataMap = getMoneyUseSettingDataMap(moneyUseDynObjs);
        long billTypeId = DynamicObjectUtils.getPkValue(orderDynObj, "billtypeid");
        
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(orderDynObj.getDataEntityType().getName());
        if (isChangeBill) {
            // A change bill is matched by its source order's bill type.
            billTypeId = orderDynObj.getLong("sourcebilltype");
        }
        String valueStr = moneyUseSetDataMap.get(billTypeId);
        if (StringUtils.isNotEmpty(valueStr)) {
            String[] controlStrs = valueStr.split("_");
            // Three parts or fewer means the setting sets no payment status limit.
            if (controlStrs.length <= 3
                    || controlStrs[3].contains(orderDynObj
                            .getString("paytype"))) {
                Map<Long, DynamicObjectCollection> channelAreaMap = getMoneyUseSettingChannelAreaMap(moneyUseDynObjs);
                if (!CommonUtils.isNull(channelAreaMap)) {
                    List<DynamicObject> billDynObjList = new ArrayList<>(1);
                    billDynObjList.add(orderDynObj);
                    // The helper already handles a change bill with a positive old rebate as
                    // always matching.
                    SaleOrderRebateAccount orderRebateAccount = getSaleOrderRebateAccountList(
                            billDynObjList).get(0);
                    Set<Long> orderBillTypeIdSet = new HashSet<>(1);
                    orderBillTypeIdSet.add(billTypeId);
                    return isVerifyRebateAccountAmount(orderRebateAccount, orderBillTypeIdSet,
                            channelAreaMap);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * 查询单据启用的返利使用设置（提交或审核时更新金额）
     * 
     * @param billEntityid
     * @return
     */
    private static DynamicObject[] getMoneyUseSettingDynObjs(String billEntityid) {
        // Only enabled rebate settings for this bill entity whose amount is updated at submit or
        // audit are loaded.
        QFilter qFilter = new QFilter("billentityid", "=", billEntityid);
        qFilter = qFilter.and(new QFilter("moneyaccountid", "=", MONEYUSE_MONEYACCOUNTID));//返利款型
        qFilter = qFilter.and(new QFilter("enable", "=", "1"));
        qFilter = qFilter.and(new QFilter("updatemoneytime", "in",new String[] {
                ControlTimeEnum.SUBMIT.getValue(),
                ControlTimeEnum.AUDIT.getValue()}));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                "occba_moneyusesetting",
                String.join(",", "number", "billtypeid", "controltype", "controltime",
                        "updatemoneytime", "saleorgid", "salechannelid", "orderchannelid",
                        "logicalrealtion","paytype"), qFilter.toArray());
        return map.values().toArray(new DynamicObject[map.size()]);
    }
    /**
     * 返回值为：key：单据类型ID  value：控制类型_控制时机_更新金额时机_付款状态
     * @param moneyUseDynObjs
     * @return Long:单据类型ID    String   控制规则
     */
    private static Map<Long, String> getMoneyUseSettingDataMap(DynamicObject[] moneyUseDynObjs) {
        // When several settings list the same bill type, the first one met wins. Which one that is
        // follows the iteration order of the loaded map.
        Map<Long, String> moneyUseSetDataMap = new HashMap<>(10);
        if (CommonUtils.isNull(moneyUseDynObjs)) {
            return moneyUseSetDataMap;
        }
        for (DynamicObject moneyUseDynObj : moneyUseDynObjs) {
            DynamicObjectCollection dynObjColl = moneyUseDynObj
                    .getDynamicObjectCollection("billtypeid");
            for (DynamicObject dynObj : dynObjColl) {
                long billTypeId = dynObj.getLong("fbasedataid_id");
                //每种单据只处理一次
                if (!moneyUseSetDataMap.containsKey(billTypeId)) {
                    moneyUseSetDataMap.put(
                            billTypeId,
                            StringUtils.join("_",
                                    new Object[] { moneyUseDynObj.getString("controltype"),
                                            moneyUseDynObj.getString("controltime"),
                                            moneyUseDynObj.getString("updatemoneytime"),
                                            moneyUseDynObj.getString("paytype")}));
                }
            }
        }
        return moneyUseSetDataMap;
    }

    /**
     * The same first-wins order as the rule map ensures one bill type takes both its rule and its
     * dimensions from the same setting.
     */
    private static Map<Long, DynamicObjectCollection> getMoneyUseSettingChannelAreaMap(
            DynamicObject[] moneyUseDynObjs) {
        Map<Long, DynamicObjectCollection> moneyUseSetDataMap = new HashMap<>(10);
        if (CommonUtils.isNull(moneyUseDynObjs)) {
            return moneyUseSetDataMap;
        }
        for (DynamicObject moneyUseDynObj : moneyUseDynObjs) {
            DynamicObjectCollection dynObjColl = moneyUseDynObj
                    .getDynamicObjectCollection("billtypeid");
            DynamicObjectCollection channelAreaColl = moneyUseDynObj
                    .getDynamicObjectCollection("entryentity");
            for (DynamicObject dynObj : dynObjColl) {
                long billTypeId = dynObj.getLong("fbasedataid_id");
                // 每种单据只处理一次
                if (!moneyUseSetDataMap.containsKey(billTypeId)) {
                    moneyUseSetDataMap.put(billTypeId, channelAreaColl);
                }
            }
        }
        return moneyUseSetDataMap;
    }

    private static List<OrderRecCheckResult> getCheckResultList(DynamicObject[] moneyUseDynObjs,
            List<SaleOrderRebateAccount> accountList, boolean isEnableBalModel) {
        List<OrderRecCheckResult> checkResultList = new ArrayList<>(accountList.size());
        Map<Long, String> moneyUseSetDataMap = getMoneyUseSettingDataMap(moneyUseDynObjs);
        Map<Long, DynamicObjectCollection> channelAreaMap = getMoneyUseSettingChannelAreaMap(moneyUseDynObjs);

        // 按结算组织、客户、收款渠道、结算币种、销售渠道、付款状态分组
        Map<String, List<SaleOrderRebateAccount>> dataMap = accountList.stream().collect(	
        		Collectors.groupingBy(account -> StringUtils.join("_",
                new Object[] { Long.valueOf(account.getSettleOrgId()),
                            Long.valueOf(account.getCustomerId()),
                            Long.valueOf(account.getBalanceChannelId()),
                        Long.valueOf(account.getSettCurrencyId()),
                            Long.valueOf(account.getSaleChannelId()),
                        account.getPayType() })));
        for (Map.Entry<String, List<SaleOrderRebateAccount>> entry : dataMap.entrySet()) {
            String[] keyStrs = entry.getKey().split("_");
            // Sorting by bill number fixes which orders get the limited balance first. For change
            // bills this is the change bill number.
            List<SaleOrderRebateAccount> list = entry.getValue().stream()
                    .sorted(Comparator.comparing(SaleOrderRebateAccount::getOrderBillNo))
                    .collect(Collectors.toList());
            checkResultList.addAll(createPyamentCheckResult(list, keyStrs, moneyUseSetDataMap,
                    channelAreaMap, isEnableBalModel));
        }
        return checkResultList;
    }

    private static List<SaleOrderRebateAccount> getSaleOrderRebateAccountList(
            List<DynamicObject> billDynObjList) {
        List<SaleOrderRebateAccount> accountList = new ArrayList<>(billDynObjList.size());
        for (DynamicObject billDynObj : billDynObjList) {
            SaleOrderRebateAccount rebateAccount = new SaleOrderRebateAccount();
            // Demand and valet orders keep the settlement currency in a differently named field.
            if(billDynObj.getDynamicObjectType().getName().equals("ocepfp_demandorder") ||
            		billDynObj.getDynamicObjectType().getName().equals("ocepfp_valetorder")) {
            	 setRebateAccount(rebateAccount, billDynObj, 1);
            }else {
            	 setRebateAccount(rebateAccount, billDynObj, 2);
            }
            DynamicObjectCollection recEntryColl = billDynObj
                    .getDynamicObjectCollection("recentryentity");
            // Offset rows of type "2" (rebate) and "3" are left out. Only the remaining used
            // amounts reduce the receivable, plus the auto-used rebate while the bill is still
            // draft or presubmitted. For example, receivable 1000, used 300 and auto rebate 50 in
            // draft gives 650 unreceived.
            List<String> typeList = Arrays.asList("3", "2");
            // 已核销金额
            boolean isDraft = StatusEnum.DRAFT.getValue().equals(
                    DynamicObjectUtils.getString(billDynObj, "billstatus"))
                    || StatusEnum.PRESUBMIT.getValue().equals(
                            DynamicObjectUtils.getString(billDynObj, "billstatus"));
            BigDecimal sumUsedAmount = 
            		recEntryColl.stream().filter(
                            obj -> !typeList.contains(DynamicObjectUtils.getString(
                                    obj.getDynamicObject("receiptoffsetid"),
                                    "type")))
                    .map(obj -> {
                        return isDraft ?
                                // 保存状态下已核销金额加自动使用返利金额
                                obj.getBigDecimal("usedamount").add(
                                        obj.getBigDecimal("autouserebateamount"))
                                : obj.getBigDecimal("usedamount");
                    }).reduce(BigDecimal.ZERO, BigDecimal::add);
            rebateAccount.setUnRecAmount(billDynObj.getBigDecimal("sumreceivableamount").subtract(
                    sumUsedAmount));
            // A change bill also subtracts the rebate its source order already used, e.g. 650 −
            // 200 = 450. It is flagged as a change bill only when that old amount is positive.
            // Otherwise it is checked like a normal order under the source bill type.
            if ("ocbsoc_xsaleorder".equals(billDynObj.getDynamicObjectType().getName())) {
                // 原单已使用返利
                BigDecimal oldUsedAmount = recEntryColl
                        .stream()
                        .filter(obj -> "2".equals(DynamicObjectUtils.getString(
                                obj.getDynamicObject("receiptoffsetid"), "type")))
                        .map(obj -> {
                            // 返利核销
                            return obj.getBigDecimal("oldusedamount");
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);
                rebateAccount.setUnRecAmount(rebateAccount.getUnRecAmount().subtract(oldUsedAmount));
                rebateAccount.setBillTypeId(DynamicObjectUtils.getLong(billDynObj, "sourcebilltype"));
                rebateAccount.setOrderBillNo(DynamicObjectUtils.getString(billDynObj, "changebillno"));

                if (oldUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
                    rebateAccount.setChangeBill(true);
                }
            } else {
                rebateAccount.setBillTypeId(
                        DynamicObjectUtils.getPkValue(billDynObj, "billtypeid"));
                rebateAccount.setOrderBillNo(DynamicObjectUtils.getString(billDynObj, "billno"));
            }
            accountList.add(rebateAccount);
        }
        return accountList;
    }

    /**
     * Each list passed in is one group sharing settle org, customer, balance channel, currency,
     * sale channel and pay type. keyStrs is that group's split key.
     */
    private static List<OrderRecCheckResult> createPyamentCheckResult(
            List<SaleOrderRebateAccount> list, String[] keyStrs,
            Map<Long, String> moneyUseSetDataMap,
            Map<Long, DynamicObjectCollection> channelAreaMap, boolean isEnableBalModel) {
        List<OrderRecCheckResult> checkResultList = new ArrayList<>(list.size());
        Set<Long> orderBillTypeIdSet = list.stream().map(SaleOrderRebateAccount::getBillTypeId)
                .collect(Collectors.toSet());
        // Every list here holds only change bills or only normal orders, and groupingBy never
        // yields an empty group, so the first element stands for the whole list.
        if (!list.get(0).isChangeBill()) {
            Set<Long> billTypeIdSet = moneyUseSetDataMap.keySet();
            // 匹配使用设置的单据类型
            orderBillTypeIdSet.retainAll(billTypeIdSet);
            if (CommonUtils.isNull(orderBillTypeIdSet)) {
                return createNoProcessCheckResult(list);
            }
        }
        BigDecimal availableBalanceAmount = BigDecimal.ZERO;
        // Outside balance mode one remote query per group fetches the shared available balance,
        // and the orders below draw it down in turn. For example, with 1000 available and orders A
        // 600, B 500, C 300 in bill-number order: A passes (400 left), B fails (500 > 400), C
        // passes (100 left). Keys 3 and 4 are swapped here because the service takes the currency
        // last.
        if (!isEnableBalModel) {
            DynamicObject rebateAccountDynObj = (DynamicObject) DispatchServiceHelper
                    .invokeBizService("occ", "occba", "Occba_rebateService",
                            "queryRebateAccount",
                            new Object[] {
                                    Long.parseLong(keyStrs[0]), // 结算组织
                                Long.parseLong(keyStrs[1]), // 客户
                                Long.parseLong(keyStrs[2]), // 收款渠道
                                Long.parseLong(keyStrs[4]), // 销售渠道
                                MONEYUSE_MONEYACCOUNTID, // 返利款型
                                Long.parseLong(keyStrs[3]) // 结算币种
                            });
            // 可用余额：额度管控可用余额
            availableBalanceAmount = DynamicObjectUtils.getBigDecimal(rebateAccountDynObj,
                    "availablebalance");
        }
        List<SaleOrderRebateAccount> noProcessAccountList = new ArrayList<>(10);
        // 按单据编号顺序依次占用可用余额
        for (SaleOrderRebateAccount orderRebateAccount : list) {
            BigDecimal unRecAmount = orderRebateAccount.getUnRecAmount();
            boolean isVerify = isVerifyRebateAccountAmount(orderRebateAccount, orderBillTypeIdSet,
                    channelAreaMap);
            if (!isVerify || !moneyUseSetDataMap.containsKey(orderRebateAccount.getBillTypeId())) {
                // 不匹配维度的不做控制
                noProcessAccountList.add(orderRebateAccount);
                continue;
            }
            
            String controlStr = moneyUseSetDataMap.get(orderRebateAccount.getBillTypeId());
            String[] controlStrs = controlStr.split("_");
            // Change bills are not limited by payment status.
            if (controlStrs.length > 3 && !controlStrs[3].contains(orderRebateAccount.getPayType()) 
                    && !orderRebateAccount.isChangeBill()) {
                // 控制付款状态：订单变更不受付款状态限制
                noProcessAccountList.add(orderRebateAccount);
                continue;
            }
            OrderRecCheckResult checkResult = new OrderRecCheckResult();
            checkResult.setControlType(ControlTypeEnum.getControlTypeEnum(controlStrs[0]));
            checkResult.setControlTime(ControlTimeEnum.getControlTimeEnum(controlStrs[1]));
            checkResult.setUpdateMoneyTime(ControlTimeEnum.getControlTimeEnum(controlStrs[2]));
            checkResult.setOrderId(orderRebateAccount.getOrderId());

            // In balance mode each order is measured only against its own unreceived amount, so
            // the comparison below always passes and no balance carries between orders.
            if (isEnableBalModel) {
                availableBalanceAmount = orderRebateAccount.getUnRecAmount();
            }

            checkResult.setAvailableBalanceAmount(availableBalanceAmount);
            checkResult.setUnRecAmount(orderRebateAccount.getUnRecAmount());
            // An unreceived amount equal to the balance still passes. Only passing orders consume
            // the balance.
            if (unRecAmount.compareTo(availableBalanceAmount) <= 0) {
                checkResult.setUsedAmount(orderRebateAccount.getUnRecAmount());
                checkResult.setRecCheckStatus(RecCheckStatusEnum.PAYMENT);
                //可用余额
                availableBalanceAmount = availableBalanceAmount.subtract(unRecAmount);
            } else {
                checkResult.setUsedAmount(BigDecimal.ZERO);
                checkResult.setRecCheckStatus(RecCheckStatusEnum.UNPAYMENT);
            }

            checkResultList.add(checkResult);
        }
        // Orders skipped by dimension, bill type or payment status are appended after the checked
        // ones, with zero used amount.
        if (!CommonUtils.isNull(noProcessAccountList)) {
            checkResultList.addAll(createNoProcessCheckResult(noProcessAccountList));
        }
        return checkResultList;
    }
    /**
     * 判断是否能使用返利使用设置（维度和单据类型）
     * 
     * @param billTypeId
     * @param saleOrgId
     * @param saleChannelId
     * @param orderChannelId
     * @param channelAreaMap 
     *                  返利使用-控制规则-单据类型
     *                  返利使用-控制规则-使用范围维度数据
     * @return
     */
    private static boolean isVerifyRebateAccountAmount(long billTypeId, long saleOrgId, long saleChannelId, long orderChannelId, 
            Map<Long, DynamicObjectCollection> channelAreaMap) {
        // 购销组织、销售渠道、订货渠道，都等于用户选择的 （且）
        // 下拉：包含（全部）等于用户选择，排除：全部不等于用户选择的值（全部和用户选择的值不可同时存在）
        boolean result = true;
        // Dimension rule. A bill type with no setting never matches, and an empty dimension list
        // always matches. Rows equal to all three ids decide the result: any exclude row ("1")
        // means no match. When no row is equal, the order matches only if the setting has no
        // include row ("0").
        if (channelAreaMap.containsKey(billTypeId)) {
            DynamicObjectCollection channelAreaColl = channelAreaMap.get(billTypeId);
            if (!CommonUtils.isNull(channelAreaColl)) {
                Set<String> logicalRealtionSet = channelAreaColl.stream()
                        .filter(obj -> 
                            // 购销组织
                            DynamicObjectUtils.getPkValue(obj, "saleorgid") == saleOrgId
                            // 销售渠道
                            && DynamicObjectUtils.getPkValue(obj, "salechannelid") == saleChannelId
                            // 订货渠道
                            && DynamicObjectUtils.getPkValue(obj, "orderchannelid") == orderChannelId
                        // 输出所有逻辑关系
                        ).map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
                if (logicalRealtionSet.contains("1")) {
                    // 匹配到排除的维度，不走返利使用设置
                    result = false;
                } else if (CommonUtils.isNull(logicalRealtionSet)) {
                    // 没选中列表的维度
                    Set<String> set = channelAreaColl.stream()
                            .map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
                    if (set.contains("0")) {
                        // 有包含的维度但没有匹配上，不走返利使用设置
                        result = false;
                    }
                }
            }
        } else {
            result = false;
        }
        return result;
    }
    /**
     * 判断是否能使用返利使用设置（维度和单据类型）
     * 
     * @param orderRebateAccount
     * @param orderBillTypeIdSet 
     *              返利使用设置的单据类型
     * @param channelAreaMap 
     *              返利使用-控制规则-使用范围维度数据
     *     
     * @return
     */
    private static boolean isVerifyRebateAccountAmount(SaleOrderRebateAccount orderRebateAccount, Set<Long> orderBillTypeIdSet,
            Map<Long, DynamicObjectCollection> channelAreaMap) {
        // Change bills skip both the bill type and the dimension checks.
        if (orderRebateAccount.isChangeBill()) {
            return true;
        }
        
        long billTypeId = orderRebateAccount.getBillTypeId();
        if (!orderBillTypeIdSet.contains(billTypeId)) {
            return false;
        }
        return isVerifyRebateAccountAmount(billTypeId, orderRebateAccount.getSaleOrgId(),
                orderRebateAccount.getSaleChannelId(), orderRebateAccount.getChannelId(), channelAreaMap);
    }
    
    /**
     * 无需校验
     * 
     * @param accountList
     * @return
     */
    private static List<OrderRecCheckResult> createNoProcessCheckResult(
            List<SaleOrderRebateAccount> accountList) {
        List<OrderRecCheckResult> checkResultList = new ArrayList<>(accountList.size());
        for (SaleOrderRebateAccount orderRebateAccount : accountList) {
            OrderRecCheckResult checkResult = new OrderRecCheckResult();
            checkResult.setOrderId(orderRebateAccount.getOrderId());
            checkResult.setUsedAmount(BigDecimal.ZERO);
            checkResult.setRecCheckStatus(RecCheckStatusEnum.NOPROCESS);
            checkResultList.add(checkResult);
        }
        return checkResultList;
    }

    private static void setRebateAccount(SaleOrderRebateAccount rebateAccount, DynamicObject billDynObj, int source) {
        if(source == 1) { 
        	 rebateAccount.setSettCurrencyId(DynamicObjectUtils.getPkValue(billDynObj, "settlecurrency"));
        }else {
        	 rebateAccount.setSettCurrencyId(DynamicObjectUtils.getPkValue(billDynObj, "settlecurrencyid"));
        }
        rebateAccount.setSettleOrgId(DynamicObjectUtils.getPkValue(billDynObj, "settleorgid"));
        rebateAccount.setChannelId(DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid"));
        rebateAccount
                .setBalanceChannelId(DynamicObjectUtils.getPkValue(billDynObj, "balancechannelid"));
        // The customer comes from the balance channel, not from the order.
        rebateAccount.setCustomerId(DynamicObjectUtils
                .getPkValue(billDynObj.getDynamicObject("balancechannelid"), "customer"));
        rebateAccount.setOrderId(DynamicObjectUtils.getPkValue(billDynObj));
        rebateAccount.setSaleOrgId(DynamicObjectUtils.getPkValue(billDynObj, "saleorgid"));
        rebateAccount.setSaleChannelId(DynamicObjectUtils.getPkValue(billDynObj, "salechannelid"));
        rebateAccount.setPayType(billDynObj.getString("paytype"));
    }
}
