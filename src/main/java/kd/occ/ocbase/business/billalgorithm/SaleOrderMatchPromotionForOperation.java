/*
 * Matches sales promotions onto a draft sales order held as a DynamicObject and rewrites that
 * order in place. matchPromotion is the entry point. It checks the bill status and the sales org
 * switches, then fetches policy results from PromotionServiceHelper and rebuilds the promotion
 * entries. It then adds gift item rows, including combination component rows, spreads the
 * promotion discounts onto ordinary item rows and flags the rows that take part. Most item writes
 * go through setValue, which also pushes changed fields, prices, quantities and discounts from a
 * combination parent row to the rows whose combineparentid equals its id. Recalculation is
 * delegated to one lazily created B2BOrderAlgorithmForBotp bound to the same bill, and receivable
 * rows in recentryentity are resynced after the discounts change.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.pagemodel.OcdbdItemcombination;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 销售订单促销匹配算法(Operation操作)
 */
public class SaleOrderMatchPromotionForOperation {
	/**
	 * 日志
	 */
	protected static Log log = LogFactory.getLog(SaleOrderMatchPromotionForOperation.class);
	
	/**
	 * The order being edited; the getters and setters read and write this object directly, so
	 * every change lands on the caller's bill.
	 */
	private DynamicObject bill = null;
	/**
	 * Item-row fields that a combination parent shares with its components. setCombineSubItemField
	 * recomputes components for taxprice, approveqty, pricediscount and promotiondiscount, and
	 * copies the parent's value for every other name in this list.
	 */
	private static final String[] SUBITEMFIELDS= new String[]{
			"saleattrid","operationmodeid","stocktype","entryrequestdate","entryreceivechannelid","entryreceiveaddressid","ispresent","orderlinetypeid","channelwarehouseid","taxprice","approveqty","pricediscount","promotiondiscount","ispromotion","isjoinpromotion"
			,"operationmodeid","saleattrid","stocktype"
			,"issale","isrebate","isbudget"};
	/**
	 * 金额精度
	 */
	private int amountPrecision = 2;

	public SaleOrderMatchPromotionForOperation(DynamicObject bill) {
		this.bill = bill;
		// Precision is read once here from the settlement currency, so setting a currency later
		// does not change amountPrecision.
		initPrecision();
	}
	
	/**
	 * 单据实体
	 */
	protected DynamicObject getDataEntity() {
		return this.bill;
	}
	
	/**
	 * 设置字段值（会区分f7与数值）
	 */
	protected void setValue(String key, Object value) {
		DataEntityPropertyCollection   properties = this.bill.getDynamicObjectType().getProperties();
		// Basedata fields are written through their key_id property, so the value may be a bare
		// primary key instead of a loaded object.
		if (properties.get(key) instanceof BasedataProp) {
			this.bill.set(key + "_id", value);
			return;
		}
		this.bill.set(key, value);
	}
	
	/**
	 * 设置字段值（会区分f7与数值） 
	 * setValue("itementry","baseunit",baseunit,index)
	 */
	protected void setValue(String entityKey,String key, Object value,int i) {
		DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection(entityKey);
		DataEntityPropertyCollection   properties = this.bill.getDynamicObjectCollection(entityKey).getDynamicObjectType().getProperties();
		// For basedata fields a DynamicObject value is reduced to its primary key before it is
		// written to key_id; any other value is written as given.
		if (properties.get(key) instanceof BasedataProp) {
			if(value instanceof DynamicObject) {
				value = ((DynamicObject)value).getPkValue();
			}
			entrys.get(i).set(key + "_id", value);
		}else {
			// After the write, the combination sync below runs for every entity key, but
			// setCombineSubItemField acts only on the names it knows and reads item rows at the
			// same index.
			entrys.get(i).set(key, value);
		}
		// 如果是组合商品，则将修改的字段同步至子项行
		setCombineSubItemField(key, i);
    }
	
	/**
	 * 单据字段值
	 */
	protected Object getValue(String key) {
		return this.bill.get(key);
	}
	
	/**
	 * 单据分录字段值
	 */
	protected Object getValue(String entityKey,String key,int i) {
		DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection(entityKey);
		return entrys.get(i).get(key);
    }
	
	/**
	 * 单据字段值
	 */
	protected boolean getBooleanValue(String key) {
		return this.bill.getBoolean(key);
	}
	
	/**
	 * 单据分录字段值
	 */
	protected boolean getBooleanValue(String entityKey,String key,int i) {
		DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection(entityKey);
		return entrys.get(i).getBoolean(key);
    }

	/**
	 * 批量增行
	 */
	protected int[] batchCreateNewEntryRow(String entityKey, int size) {
		DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection(entityKey);
		List<Integer> rownIndexList = new ArrayList<>(size);
		// New rows are appended, so their indexes start at the current size. With 3 existing rows
		// and size 2 this returns [3, 4], with seq 4 and 5.
		int rowIndex = entrys.size();

		DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
		long orderLineTypeId = SaleOrderBusinessHelper.getDefaultOrderlinetypeId(this.bill);
		// 供货关系为B时使用指定的订单行类型
		if("B".equals(this.getValue("supplyrelation"))){
			orderLineTypeId = 1275450144497713152L;
		}
		
		while(size > 0) {
			DynamicObject entrydynObj = entrys.addNew();
			entrydynObj.set("seq",rowIndex + 1);
			// Only item rows get channel, address, date and warehouse defaults and a line type;
			// rows of other entities get just seq.
			if("itementry".equals(entityKey)) {
				setItemEntryDefaultValue(orderChannelDynObj,rowIndex);
				setValue("itementry", "orderlinetypeid", orderLineTypeId, rowIndex);
			}
			size--;
			rownIndexList.add(rowIndex);
			rowIndex++;
		}
		// The entry address is cleared on every item row, not only on the new ones.
		// createPresentItemEntry refills it from each row's receive address after the order data
		// is reloaded.
		if("itementry".equals(entityKey)) {
			// 清空分录地址
			DynamicObjectCollection itemEntryColl = getItemEntryDynColl();
			for(DynamicObject entryDynObj : itemEntryColl) {
				entryDynObj.set("entryaddressid", null);
			}
		}
		
		return rownIndexList.stream().mapToInt(Integer::valueOf).toArray();
	}
	
	/**
	 * 促销分录
	 */
	protected DynamicObjectCollection getPromotionEntryDynColl() {
		return this.bill.getDynamicObjectCollection("promotion_entry");
	}
	
	/**
	 * 商品行
	 */
	protected DynamicObjectCollection getItemEntryDynColl() {
		return this.bill.getDynamicObjectCollection("itementry");
	}
	
	/**
	 * 初始化精度
	 */
	protected final void initPrecision() {
		DynamicObject currency = (DynamicObject) getValue("settlecurrencyid");
		// Without a settlement currency the default precision of 2 stays.
		if(currency != null) {
			this.amountPrecision = currency.getInt("amtprecision");
		}
	}
	
	/**
	 * 获取字段日期值
	 */
	protected Date getDateFieldValue(String fieldname) {
		return this.getDataEntity().getDate(fieldname);
    }
	
	/**
	 * 获取字段PK值
	 */
	protected Object getF7PKValue(String f7Name) {
		// 获取基础资料类型的值，返回其主键
		return DynamicObjectUtils.getPkId(getF7Value(f7Name),"id");
	}
	
	/**
	 * 获取字段值
	 */
	protected DynamicObject getF7Value(String f7Name) {
		return getDataEntity().getDynamicObject(f7Name);
	}
	
	/**
	 * 获取字段PK值
	 */
	protected Object getF7PKValue(String entityKey,String f7Name,int i) {
		// 获取基础资料类型的值，返回其主键
		return DynamicObjectUtils.getPkId(getF7Value(entityKey,f7Name,i),"id");
	}
	
	/**
	 * 获取字段值
	 */
	protected DynamicObject getF7Value(String entityKey,String f7Name,int i) {
		Object value  = getValue(entityKey, f7Name, i );
		// Returns null when the cell is empty or holds a bare value rather than a loaded object,
		// so callers must handle null.
		if(value instanceof DynamicObject){
			return (DynamicObject)value;
		}
		return null;
	}
	
	public int getAmountPrecision() {
		return amountPrecision;
	}
	
	private B2BOrderAlgorithmForBotp orderAlgoForBotp;
	
	private B2BOrderAlgorithmForBotp getOrderAlgoForBotp() {
		// Created on first use and then kept, so every recalculation in this class goes through
		// one algorithm instance bound to the same bill.
		if(orderAlgoForBotp == null) {
			orderAlgoForBotp = new B2BOrderAlgorithmForBotp(this.bill);
		}
		return orderAlgoForBotp;
	}

	/**
	 * 促销匹配逻辑
	 */
	public boolean matchPromotion() {
		boolean isMatchPromotion = false;
		// 订单为暂存状态才处理
		if (!StatusEnum.DRAFT.getValue().equals(DynamicObjectUtils.getString(bill,"billstatus"))){
			return  isMatchPromotion;
		}

		long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));

		boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
		boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);

		// 如果参数未开启则直接返回
		if (!isOpenPromotion || !isOpenAutoPromotion) {
			return  isMatchPromotion;
		}

		// 来源单据为订单、退货单暂时不支持
		String srcBillEntity = DynamicObjectUtils.getStrPkValue(this.getItemEntryDynColl().get(0), "srcbillentity");
		if("ocbsoc_saleorder".equalsIgnoreCase(srcBillEntity)
				|| "ocbsoc_returnorder".equals(srcBillEntity)){
			return isMatchPromotion;
		}
		
		// 已有促销分录则不再匹配促销
		DynamicObjectCollection promotionEntryColl = this.getPromotionEntryDynColl();
		// Matching runs only when CommonUtils.isNull accepts the current promotion entries.
		// Otherwise the existing rows are kept and only the update time below is refreshed.
		if(CommonUtils.isNull(promotionEntryColl)) {
			// 促销
			try {
				// The promotion entry type is passed along with the order id; createPromotionEntry
				// later copies each result by that type's property names.
				List<DynamicObject> orderPromotionEntryList = PromotionServiceHelper.getSaleOrderPromotionPolicyResult(this.getDataEntity().getLong("id"),promotionEntryColl.getDynamicObjectType());

				// Only a non-empty result counts as a match; an empty one leaves the bill
				// unchanged apart from the update time.
				if(!CommonUtils.isNull(orderPromotionEntryList)){
					isMatchPromotion = true;

					// 生成订单促销行
					this.createPromotionEntry(orderPromotionEntryList);
					// 生成赠品行
					// 选择的赠品行
					Set<Long> selectPromEntryIdSet = promotionEntryColl.stream().filter(obj -> 
						obj.getBoolean("promotionispresent") && ! obj.getBoolean("selectpresent")
					).map(obj-> obj.getLong("id")).collect(Collectors.toSet());
					this.createPresentItemEntry(promotionEntryColl,selectPromEntryIdSet);

					// 订单促销计算
					this.calculatePromotionDiscount();
					// 打标
					this.setIsJoinPromotionByPromotinoEntry();
				}
			} catch (KDBizException e) {
				// A KDBizException is logged at info level and not rethrown. The result is
				// whatever isMatchPromotion held when the exception was thrown, and rows already
				// written stay on the bill.
				log.info("SaleOrderMatchPromotionForOperation->matchPromotion:" + e.getMessage());
			}
		}

		int rowCount = promotionEntryColl.size();
		// The update time is set whenever promotion rows exist, including rows kept from an
		// earlier match, and is cleared to null when there are none.
		this.setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
		
		return isMatchPromotion;
	}


	/**
	 * Turns the chosen gift promotion rows into completed item rows. Only rows whose id is in
	 * selectPromEntryIdSet and whose presentqty is above zero are used. New rows get their
	 * combination fields synced, quantities recalculated, reqqty set and the knead-price flag
	 * written. The order data is then reloaded, entry addresses restored, prices fetched in one
	 * batch and inventory matched per new row.
	 */
	protected void createPresentItemEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
		// 选择的赠品行
		List<DynamicObject> presentPromotionDynObjList = promotionEntryColl.stream().filter(obj -> 
				selectPromEntryIdSet.contains(obj.getLong("id")) 
				&& obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
		// 没有赠品数量的不增加
		int entryCount = presentPromotionDynObjList.size();
		// Returns before any row is added when nothing qualifies, so no reload and no price fetch
		// happen.
		if(entryCount == 0){
			return;
		}

		// 获取行商品新增赠品的行号
		List<Integer> rowIndexList = this.addPresentEntryByPromotionEntry(presentPromotionDynObjList);

		// 加载分录引用的基础资料
		BusinessDataServiceHelper.loadRefence(getItemEntryDynColl().toArray(), getItemEntryDynColl().getDynamicObjectType());
		// 批量获取价格
		boolean paramIsKneadPrice = CustomerParamsUtil.isKneadPrice(this.getF7PKValue("saleorgid"));
		List<PriceFetchParam> priceParamsList = new ArrayList<>();
		// 计算数量及赠品含税价
		for(int rowIndex:rowIndexList){
			// 同步组合子项字段
			for(String strKey : SUBITEMFIELDS) {
				// The sync runs here, after addPresentEntryByPromotionEntry has given each parent
				// its new id and linked its components, so these copies reach the component rows.
				this.setCombineSubItemField(strKey, rowIndex);
			}

			DynamicObject entryDynObj = getItemEntryDynColl().get(rowIndex);
			// 相关数量计算
			this.getOrderAlgoForBotp().calQtysByItemApproveQty(rowIndex);
			this.getOrderAlgoForBotp().calByEntryChange("taxprice",rowIndex);
			// 赠品计划数量 = 审核数量
			this.setValue("itementry", "reqqty", this.getValue("itementry", "approveqty", rowIndex), rowIndex);
			this.getOrderAlgoForBotp().calQtysByItemReqQty(rowIndex);
			
			// 是否搓价标记
			boolean isKneadPrice = paramIsKneadPrice && DynamicObjectUtils.getBoolean(this.getF7Value("itementry","itemid",rowIndex),"iskneadprice");
			this.setValue("itementry", "iskneadprice", isKneadPrice, rowIndex);
					
			// 传价参数
			if(entryDynObj.getBoolean("ispresent") 
					&& entryDynObj.getLong("combineparentid") == 0L) {
				SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(bill);
				priceParamsList.add(fetchTaxPriceBotp.builderPriceFetchParam(rowIndex));
			}
		}

		// 自动加载订单数据
		SaleOrderBusinessHelper.autoLoadSaleOrderData(this.bill, false, false);
		
		// 根据收货地址设置分录地址
		DynamicObjectCollection itemEntryColl = getItemEntryDynColl();
		// Refills entryaddressid on every item row from the address of its receive address,
		// restoring what batchCreateNewEntryRow cleared.
		for(DynamicObject entryDynObj : itemEntryColl) {
			entryDynObj.set("entryaddressid", DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("entryreceiveaddressid"),"address"));
		}

		// 批量设置价格并计算
		SaleOrderBusinessHelper.setTaxPriceByPriceFetchResult(new DynamicObject[]{this.bill},priceParamsList);
		// Inventory matching runs per new row, components included, after prices have been set.
		for(int rowIndex:rowIndexList) {
			DynamicObject entryDynObj = getItemEntryDynColl().get(rowIndex);
			// 库存匹配
			SaleOrderBusinessHelper.inventoryMatchByEntry(this.bill, entryDynObj, false);
		}
	}


	/**
	 * 增加促销赠品行
	 * @param presentPromotionDynObjList 选择的赠品行
	 */
	private List<Integer> addPresentEntryByPromotionEntry(List<DynamicObject> presentPromotionDynObjList){
		// 赠品组合列表
		Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(16);

		// Gift item ids are taken from itemid_p in the same order as the chosen promotion rows.
		// Their combination components are fetched in one query and grouped by combitemid.
		List<Long> itemIdList = presentPromotionDynObjList.stream()
				.map(obj -> DynamicObjectUtils.getPkValue(obj, "itemid_p"))
				.collect(Collectors.toList());

		DynamicObjectCollection combineItemDynColl = SaleOrderBusinessHelper.queryCombineItemDynColl(itemIdList.toArray());
		if(!CommonUtils.isNull(combineItemDynColl)){
			// 按商品id分组
			combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
		}

		// 计算需要增加的总行数
		int entryCount = presentPromotionDynObjList.size();
		// Each gift needs one row plus one row per combination component. For two gifts where the
		// first is a combination of three items, this gives 2 + 3 = 5 rows.
		for(Long itemId:itemIdList) {
			List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
			entryCount += combineItemDynList != null ? combineItemDynList.size():0;
		}

		// 批量增行
		int[] addRowIndexs = this.batchCreateNewEntryRow("itementry",entryCount);
		// index walks addRowIndexs, and a combination gift consumes its own row and its component
		// rows. With 4 existing rows in the case above, the first gift takes row 4 with components
		// in rows 5 to 7, and the second gift takes row 8.
		int index = 0;

		List<Integer> rowIndexList = new ArrayList<>(entryCount);
		for(DynamicObject promotionEntryDynObj : presentPromotionDynObjList) {
			// Marks the promotion row as processed, so setIsJoinPromotionByPromotinoEntry flags
			// its target order row.
			promotionEntryDynObj.set("processstatus","1");
			long selectItemId = DynamicObjectUtils.getPkValue(promotionEntryDynObj, "itemid_p");

			List<DynamicObject> combineItemDynList = combineItemDynMap.get(selectItemId);
			int rowIndex = addRowIndexs[index];
			this.setValue("itementry", "ispromotion", true, rowIndex);

			BigDecimal presentprice = promotionEntryDynObj.getBigDecimal("presentprice");
			// The row is a gift only when the promotion's presentprice is zero; a priced gift
			// keeps ispresent false.
			this.setValue("itementry", "ispresent", BigDecimal.ZERO.compareTo(presentprice) == 0 ? Boolean.TRUE :Boolean.FALSE, rowIndex);
			// 设置为赠品订单行类型
			this.setValue("itementry", "orderlinetypeid", 1275450424601722880L, rowIndex);

			// 商品
			this.setValue("itementry", "itemid", selectItemId, rowIndex);
			// 规格型号
			this.setValue("itementry", "materialid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "materialid_p"), rowIndex);
			// 数量、单价
			setAddPresentDynObj(promotionEntryDynObj, rowIndex);
			// 自动加载订单数据
			SaleOrderBusinessHelper.autoLoadSaleOrderData(this.bill, false, false);
			// baseunit is read from the itemid object on the row as it stands after the reload
			// above.
			this.setValue("itementry", "baseunit", DynamicObjectUtils.getPkValue(this.getItemEntryDynColl().get(rowIndex).getDynamicObject("itemid"), "baseunit"), rowIndex);


			// 不存在组合、只有一行
			if(CommonUtils.isNull(combineItemDynList)) {
				rowIndexList.add(rowIndex);
				index++;
				continue;
			}

			// 存在组合、增加组合商品
			long combinationId = combineItemDynList.get(0).getLong("id");
			this.setValue("itementry", "combinationid", combinationId, rowIndex);
			// 填充组合子项数据
			this.fillSubItemEntryData(combineItemDynList,rowIndex);

			int count = combineItemDynList.size();
			// Skips the parent and its components in addRowIndexs. The components are taken to be
			// the rows right after the parent, which holds because batchCreateNewEntryRow appends
			// consecutive rows.
			index += count + 1;

			rowIndexList.add(rowIndex);
			while(count > 0) {
				rowIndex += 1;
				rowIndexList.add(rowIndex);
				count--;
			}
		}
		return rowIndexList;
	}

	/**
	 * 计算促销优惠金额
	 */
	protected void calculatePromotionDiscount() {
		// Spreads the planned deduction of each ordinary item row. Rows flagged ispromotion and
		// component rows are skipped. The planned amount is looked up by item row id, with zero
		// when absent, and getSelectDiscount decides which discount applies only when that amount
		// is positive. Receivable rows are resynced once at the end.
		DynamicObjectCollection promotionEntryColl = this.getPromotionEntryDynColl();
		// 获取计划扣减直降金额map
		Map<Long, BigDecimal> planeDeductAmountMap = SaleOrderBusinessHelper.getPlaneDeductAmountMap(promotionEntryColl);

		// 计算是否可以处理促销/直降
		DynamicObjectCollection itemEntryColl = getItemEntryDynColl();
		String discountType = ChannelDeployUtil.getPromotionType();

		// istax tells getSelectDiscount whether pricediscount is already tax-inclusive.
		boolean isTax = this.getBooleanValue("istax");

		// 先清空付款预扣单
		this.clearPaymentRecEntry();
		
		//均摊优惠金额
		for(DynamicObject itemEntryObj : itemEntryColl) {
			// 跳过促销行及组合子项行
			if(itemEntryObj.getBoolean("ispromotion")
					|| itemEntryObj.getLong("combineparentid") > 0L) {
				continue;
			}

			long entryId = itemEntryObj.getLong("id");

			BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
			planeDeductAmount = planeDeductAmount != null ? planeDeductAmount:BigDecimal.ZERO;

			//是否选中促销优惠显示字段
			boolean isSelectPromotionDiscount = false;
			//是否选中直降显示字段
			boolean isSelectPriceDiscount = true;
			// Without a positive plan the promotion discount stays off and the price discount is
			// kept.
			if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
				//获取选择的优惠联动到优惠权重字段
				boolean[] selectDiscount = getSelectDiscount(itemEntryObj,planeDeductAmount,discountType,isTax);
				isSelectPromotionDiscount = selectDiscount[0];
				isSelectPriceDiscount = selectDiscount[1];
			}

			// The row position comes from seq, so item rows are expected to have seq equal to
			// position plus one.
			int itemEntryRowIndex = itemEntryObj.getInt("seq") - 1;
			//设置促销行实际扣减金额并得到促销优惠
			BigDecimal promotionDiscount = this.setActualDeductAmountBySelectDiscount(promotionEntryColl, entryId,planeDeductAmount,
					isSelectPromotionDiscount, isSelectPriceDiscount, itemEntryRowIndex);

			// Writing promotiondiscount also spreads it over any component rows before the
			// algorithm recalculates this row.
			this.setValue("itementry", "promotiondiscount", promotionDiscount, itemEntryRowIndex);

			this.getOrderAlgoForBotp().calByEntryChange("promotiondiscount",itemEntryRowIndex);

			// When the price discount is not chosen it is cleared and the row is recalculated
			// without it.
			if(!isSelectPriceDiscount) {
				this.setValue("itementry", "pricediscount", null, itemEntryRowIndex);
				this.getOrderAlgoForBotp().calByEntryChange("pricediscount",itemEntryRowIndex);
			}

			//计算标准金额=标准单价*审核数量
			BigDecimal standardprice = itemEntryObj.getBigDecimal("standardprice");
			BigDecimal qty = itemEntryObj.getBigDecimal("approveqty");
			// Rounded HALF_UP to the currency precision: 3 × 9.995 = 29.985 becomes 29.99 at
			// precision 2.
			BigDecimal standardAmount = qty.multiply(standardprice).setScale(this.amountPrecision, RoundingMode.HALF_UP);
			itemEntryObj.set("standardamount", standardAmount);

		}
	
		// 金额更新后需要同步到付款预扣单上
		this.calculateRecBillAmount("pricediscount", 0);
	}

	/**
	 * 促销政策行关联销售订单是否参加促销 - 赠品单独处理
	 */
	protected void setIsJoinPromotionByPromotinoEntry() {
		DynamicObjectCollection promotionEntryColl = this.getPromotionEntryDynColl();
		DynamicObjectCollection itemEntryColl = getItemEntryDynColl();

		// Collects the order entry ids of promotion rows with processstatus 1 and sets
		// isjoinpromotion on the matching item rows; other rows keep their current value.
		Set<Long> orderEntryIdSet = promotionEntryColl.stream().filter(obj -> 
				"1".equals(obj.getString("processstatus"))).map(obj->obj.getLong("orderentryid"))
				.collect(Collectors.toSet());
		for(DynamicObject itemEntryObj : itemEntryColl) {
			long entryId = itemEntryObj.getLong("id");
			int rowIndex = itemEntryObj.getInt("seq") - 1;
			// 1、参加促销
			if(orderEntryIdSet.contains(entryId)) {
				this.setValue("itementry", "isjoinpromotion", true, rowIndex);
			}
		}
	}

	/**
	 * 通过促销优惠、直降金额来设置是否选择、以及促销优惠均摊金额
	 */
	private BigDecimal setActualDeductAmountBySelectDiscount(DynamicObjectCollection promotionEntryColl, long entryId, BigDecimal planeDeductAmount,
			boolean isSelectPromotionDiscount, boolean isSelectPriceDiscount,int itemEntryRowIndex) {
		// Returns zero unless the promotion discount was chosen and both the base amount and the
		// plan are positive. The base is taxamount when the price discount is also chosen,
		// otherwise beforetaxamount.
		BigDecimal promotionDiscount = BigDecimal.ZERO;
		// 选择了促销优惠
		if(isSelectPromotionDiscount) {
			//选择直降优惠时取价税合计，否则取折前价税合计
			BigDecimal taxAmount = isSelectPriceDiscount
					? BigDecimalUtil.toBigDecimal(getValue("itementry","taxamount",itemEntryRowIndex))
					:BigDecimalUtil.toBigDecimal(getValue("itementry","beforetaxamount",itemEntryRowIndex));
			// 选择后相关金额
			if(taxAmount.compareTo(BigDecimal.ZERO) > 0
					&& planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
				// The smaller of base and plan is used: base 80 and plan 100 give 80, which is
				// then split over this row's promotion rows.
				promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);
				this.setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
			}
		}
		return promotionDiscount;
	}

	//获取选择的优惠联动到优惠权重字段
	private boolean[] getSelectDiscount(DynamicObject itemEntryObj,BigDecimal planeDeductAmount,String discountType,boolean isTax) {
		//选择的优惠金额
		BigDecimal priceDiscount = BigDecimal.ZERO;
		//是否促销优惠，否为直降优惠
		if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
			|| PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
			// The price discount total is computed only for the two promotion-discount types and
			// stays zero for any other type. Tax-inclusive orders use approveqty × pricediscount
			// at scale 10.
			if(isTax) {
				priceDiscount = itemEntryObj.getBigDecimal("approveqty")
						.multiply(itemEntryObj.getBigDecimal("pricediscount")).setScale(10, RoundingMode.HALF_UP);
			}else {
				// Tax-exclusive orders gross pricediscount up by the tax rate. Rate 13 becomes
				// 0.13 (scale raised by two), so discount 10 and qty 2 give 2 × 11.30 = 22.60.
				BigDecimal taxRate = itemEntryObj.getBigDecimal("taxrate");
				taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED,taxRate.scale() + 2,RoundingMode.HALF_UP);
				BigDecimal taxPrice = itemEntryObj.getBigDecimal("pricediscount").multiply(BigDecimalConstants.ONE.add(taxRate));
				priceDiscount = itemEntryObj.getBigDecimal("approveqty")
					.multiply(taxPrice).setScale(10, RoundingMode.HALF_UP);
			}
		}
		//根据促销优惠类型，选择使用哪一种优惠的计算方式
		return SaleOrderBusinessHelper.getDiscountType(discountType, priceDiscount, planeDeductAmount);

	}

	/**
	 * 创建促销明细行
	 */
	private void createPromotionEntry(List<DynamicObject> orderPromotionEntryList) {
		// Existing promotion rows are cleared before new ones are appended, so rows 0 to size-1
		// are exactly the new ones and index i pairs with result i.
		this.deleteEntryData("promotion_entry");

		// 增行
		int size = orderPromotionEntryList.size();
		this.batchCreateNewEntryRow("promotion_entry",orderPromotionEntryList.size());

		DynamicObjectCollection promotionEntryColl = this.getPromotionEntryDynColl();
		DataEntityPropertyCollection propertyColl = promotionEntryColl .getDynamicObjectType().getProperties();
		for (int i = 0; i < size; i++) {
			DynamicObject entryDynObj = promotionEntryColl.get(i);

			DynamicObject orderPromotionEntry = orderPromotionEntryList.get(i);
			// 复制相同字段
			for (IDataEntityProperty iDataEntityProperty : propertyColl) {
				// Copies every property of the entry type by name from the policy result.
				String key = iDataEntityProperty.getName();
				entryDynObj.set(key, orderPromotionEntry.get(key));
			}
			// 可选赠品的促销行不生成赠品行
			if (orderPromotionEntry.getBoolean("promotionispresent") && orderPromotionEntry.getBoolean("selectpresent")) {
				entryDynObj.set("processstatus", "0");
			}else {
				entryDynObj.set("processstatus", "1");
			}

			// 行号
			entryDynObj.set("seq",i + 1);
		}
	}


	/**
	 * 设置赠品行单位、辅助属性、数量与单价
	 */
	private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {
		// 单位与辅助属性
		this.setValue("itementry", "unit", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "unitid_p"), rowIndex);
		this.setValue("itementry", "auxptyid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "auxptyid_p"), rowIndex);

		// 赠品数量、赠品单价
        this.setValue("itementry", "approveqty", promotionEntryDynObj.getBigDecimal("presentqty"), rowIndex);
        // Components are linked to the parent only later in fillSubItemEntryData, so these writes
        // do not spread to them yet; createPresentItemEntry syncs the components afterwards.
        this.setValue("itementry", "taxprice", promotionEntryDynObj.getBigDecimal("presentprice"), rowIndex);

		// 标记为参加促销
		this.setValue("itementry", "isjoinpromotion", true, rowIndex);
	}


	/**
	 * 赠品组合赠品处理
	 */
	private void fillSubItemEntryData(List<DynamicObject> combineItemDynList, int currentRowIndex) {
		// A fresh id is generated for the parent row, so its components can point to it through
		// combineparentid.
		long genLongId = DB.genLongId(getItemEntryDynColl().get(currentRowIndex).getDataEntityType().getAlias());

		// 更新父项行主键
		DynamicObject combineEntryRow = getItemEntryDynColl().get(currentRowIndex);
		combineEntryRow.set("id", genLongId);

		// Components fill the rows directly after the parent, one per combination row and in query
		// order; those rows must already exist.
		++currentRowIndex;

		// 循环子项数据及填充分录值
		for(DynamicObject subItemDynObj : combineItemDynList) {
			this.setValue("itementry", "itemid", subItemDynObj.getLong(OcdbdItemcombination.Q_EF_item), currentRowIndex);
			this.setValue("itementry", "materialid", subItemDynObj.getLong(OcdbdItemcombination.Q_EF_material), currentRowIndex);
			this.setValue("itementry", "unit", subItemDynObj.getLong(OcdbdItemcombination.Q_EF_unit), currentRowIndex);

			// 基础单位
			this.setValue("itementry", "baseunit", subItemDynObj.getLong(OcdbdItemcombination.Q_EF_baseunit), currentRowIndex);

			this.setValue("itementry", "combinationid", subItemDynObj.getLong("id"), currentRowIndex);
			this.setValue("itementry", "combineparentid", genLongId, currentRowIndex);

			this.setValue("itementry", "subitemqty", subItemDynObj.getBigDecimal(OcdbdItemcombination.Q_EF_qty), currentRowIndex);
			this.setValue("itementry", "pricepercent", subItemDynObj.getBigDecimal(OcdbdItemcombination.Q_EF_pricepercent), currentRowIndex);
			this.setValue("itementry", "auxptyid", subItemDynObj.getLong(OcdbdItemcombination.Q_EF_materialassist), currentRowIndex);

			++currentRowIndex;
		}
	}


	/**
	 * 设置促销行实际扣减金额
	 */
	private void setActualDeductAmount(DynamicObjectCollection promotionEntryColl, long entryId, BigDecimal promotionDiscount) {
		int size = promotionEntryColl.size();

		// Walks this item row's promotion rows in order. Each row gets the smaller of its planned
		// amount and what remains, and the remainder then drops by the planned amount. With 80 to
		// spread over plans of 50 and 50, the rows get 50 and 30.
		for (int i = 0; i < size; i++) {
			long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");

			DynamicObject promotionEntryDynObj = promotionEntryColl.get(i);

			BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");

			// Skips rows for other item rows, rows without a positive plan, and every row after
			// the remainder reaches zero.
			if (orderEntryId != entryId
					|| promotionDiscount.compareTo(BigDecimal.ZERO) <= 0
					|| planeAmount.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}

			// 实际优惠均摊小于计划扣减、按实际优惠均摊；反之按计划扣减
			BigDecimal actualAmount = null;
			if (planeAmount.compareTo(promotionDiscount) <= 0) {
				// 直接设置为计划扣减
				actualAmount = planeAmount;
			} else {
				actualAmount = promotionDiscount;
			}

			// The promotion row index comes from its seq.
			this.setValue("promotion_entry", "actualdeductamount", actualAmount, promotionEntryDynObj.getInt("seq") - 1);

			// 重新计算剩余优惠金额
			promotionDiscount = promotionDiscount.subtract(planeAmount);
		}
	}


	/**
	 * 删除分录
	 */
	private void deleteEntryData(String entityKey) {
		DynamicObjectCollection entrys = this.getDataEntity().getDynamicObjectCollection(entityKey);
		entrys.clear();
	}

	/**
	 * 商品行金额变化后重算付款预扣单金额
	 */
	private void calculateRecBillAmount(String key, int itemEntryRowIndex) {

		// Only the two discount keys trigger a resync; any other key does nothing.
		switch (key) {
			case "pricediscount":
			case "promotiondiscount":
				if(itemEntryRowIndex >= 0) {
					boolean autoEdit = this.getBooleanValue("autoedititementry");
					if("orderlinetypeid".equals(key) && !autoEdit) {
						long orderLineTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("itementry", "orderlinetypeid", itemEntryRowIndex));
						// 判断是否为赠品订单行类型
						boolean isPresent = 1275450424601722880L == orderLineTypeId;
						this.setValue("itementry", "ispresent", isPresent, itemEntryRowIndex);
					}
				}

				DynamicObjectCollection recEntryColl = this.getDataEntity().getDynamicObjectCollection("recentryentity");
				// Works on a snapshot list of the receivable rows.
				List<DynamicObject> recEntryList = new ArrayList<>(recEntryColl);
				DynamicObjectCollection itemEntryColl = this.getItemEntryDynColl();

				// 清空有金额或订金类型的预扣单行
				for(DynamicObject recEntryDynObj : recEntryList) {
					BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
					String type = DynamicObjectUtils.getString(recEntryDynObj.getDynamicObject("receiptoffsetid"),"type");
					// Rows with a positive bill amount, or with offset type 2, are reset: amounts
					// and tip are cleared and isenough is set to false.
					if(billAmount.compareTo(BigDecimal.ZERO) <= 0 && !"2".equals(type)) {
						continue;
					}
					int rowIndex = recEntryDynObj.getInt("seq") - 1;
					this.setValue("recentryentity", "billamount", null, rowIndex);
					this.setValue("recentryentity", "usedamount", null, rowIndex);
					this.setValue("recentryentity", "tipmsg", null, rowIndex);
					this.setValue("recentryentity", "isenough", Boolean.FALSE, rowIndex);
				}

				// 按订单行类型的资金账户分组
				Map<Long,List<DynamicObject>> orderLindeTypeMap = itemEntryColl.stream().filter(
						dynObj ->"1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),"offsettype"))
				).collect(Collectors.groupingBy(
						dynObj-> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),"moneyaccountid")));

				for(Map.Entry<Long, List<DynamicObject>> entry:orderLindeTypeMap.entrySet()) {
					// 账户id
					long accountId = entry.getKey();

					if(accountId == 0L) {
						continue;
					}

					List<DynamicObject> itemEntryDynObjList = entry.getValue();

					// Combination parent rows are left out of the sum; two ordinary rows of 100
					// and 50 give 150.
					BigDecimal sumTaxAmount = itemEntryDynObjList.stream().filter(dynObj-> !this.isCombEntry(dynObj.getDynamicObject("itemid")))
							.map(dynObj-> dynObj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

					// 账户是否存在预扣单数据
					List<DynamicObject> recEntryDynObjList = recEntryList.stream().filter(
							dynObj-> DynamicObjectUtils.getPkValue(dynObj, "accounttypeid") == accountId
							).collect(Collectors.toList());

					// Only the first receivable row for the account is updated; accounts without a
					// receivable row are left alone.
					if(!CommonUtils.isNull(recEntryDynObjList)) {
						DynamicObject recEntryDynObj = recEntryDynObjList.get(0);
						int rowIndex = recEntryDynObj.getInt("seq") -1;

						this.setValue("recentryentity", "usedamount", null, rowIndex);

						// 账户扣款金额为该账户下非组合主项商品行价税合计之和
						this.setValue("recentryentity", "billamount",sumTaxAmount, rowIndex);
						this.setTipMsgByBillAmount(rowIndex);
					}
				}
				break;
			default:
				break;
		}
	}
	

	/**
	 * 按账户维度设置过程提示 
	 * */
	private void setTipMsgByBillAmount(int rowIndex) {

		BigDecimal billAmount = BigDecimalUtil.toBigDecimal(this.getValue("recentryentity", "billamount",rowIndex));

		String tipMsg = "";
		
		// 跳过设置
		if(billAmount.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		
		boolean isEnough = this.getBooleanValue("recentryentity", "isenough", rowIndex);
		
		// 已足额则直接跳过
		if(isEnough) {
			return;
		}
		

		String accounType = DynamicObjectUtils.getString(this.getF7Value("recentryentity", "accounttypeid", rowIndex),"accounttype");
		// Account type C is the payment kind. It needs the payment rebate account switch to be on;
		// otherwise the row is left unchanged.
		boolean isPayment = "C".equals(accounType);
		
		// 付款类账户未启用付款返利账户时不处理
		if(isPayment && !RebateServiceHelper.isEnablePaymentRebateAccount(this.getDataEntity())) {
			return;
		}
		
		long accountId = DynamicObjectUtils.getPkValue(this.getF7Value("recentryentity", "accounttypeid", rowIndex));
		
		long settleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
		long customerId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"),"customer");
		long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
		long settleCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
		long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"));

		
		// The balance is looked up for the settlement org, the customer and channel of the balance
		// channel, the sales channel, the currency and the account.
		BigDecimal availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId,customerId,channelId,saleChannelId,settleCurrencyId,accountId);

		// When the balance covers the bill amount, the whole amount is used and the row is marked
		// enough; otherwise usedamount is cleared and isenough set false.
		if(availableBalanceAmount.compareTo(billAmount) >= 0) {
			tipMsg = ResManager.loadKDString("余额充足", "SaleOrderMatchPromotionForOperation_0", "occ-ocbase-business",  new Object[] {});
			this.setValue("recentryentity", "usedamount", billAmount, rowIndex);
			this.setValue("recentryentity", "isenough", true, rowIndex);
		}else {
			
			if(isPayment) {
				// For payment accounts the message shows the shortfall at currency precision: bill
				// 150 and balance 100 give 50.
				tipMsg = MessageFormat.format(ResManager.loadKDString("订单超额，至少还需打款{0}元", "SaleOrderMatchPromotionForOperation_1", "occ-ocbase-business",  new Object[] {}),
						billAmount.subtract(availableBalanceAmount).setScale(this.getAmountPrecision()));
			}else {
				tipMsg = ResManager.loadKDString("订单超额", "SaleOrderMatchPromotionForOperation_2", "occ-ocbase-business",  new Object[] {});
			}
			//超额的
			this.setValue("recentryentity", "usedamount", null, rowIndex);
			this.setValue("recentryentity", "isenough", false, rowIndex);
		}
		
		// 付款回写到实际
		if(isPayment) {
			// Payment accounts record the full bill amount as used, even when the balance falls
			// short.
			this.setValue("recentryentity", "usedamount", billAmount, rowIndex);
		}
		
		// 实际使用金额 = 使用金额 - 关闭使用金额
		BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(this.getValue("recentryentity", "usedamount", rowIndex));
		BigDecimal closeUsedAmount = BigDecimalUtil.toBigDecimal(this.getValue("recentryentity", "closeusedamount", rowIndex));
		
		// Actual use is used minus closed use, e.g. 150 − 20 = 130.
		this.setValue("recentryentity", "actualusedamount", usedAmount.subtract(closeUsedAmount),rowIndex);
		this.setValue("recentryentity", "tipmsg", tipMsg, rowIndex);
	}
	
	/**
	 * 是否组合主项
	 * */
	private boolean isCombEntry(DynamicObject itemDynObj) {
		// Compares the item's itemtypeid_id value with the combination goods type; a null item
		// never counts as a parent.
		return itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString(String.join("_", "itemtypeid","id")));
	}
	
	/**
	 * 清空付款预扣单
	 * */
	private void clearPaymentRecEntry() {
		DynamicObjectCollection recEntryColl = this.getDataEntity().getDynamicObjectCollection("recentryentity");
		for(DynamicObject recEntryDynObj : recEntryColl) {
			// 是否付款情况
			if(DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") == 1026781817216422912L) {
				this.setValue("recentryentity", "usedamount", null, recEntryDynObj.getInt("seq") - 1);
			}
		}
	}
	
	/**
	 * 设置组合商品的子项行的直降
	 * */
	private void setSubItemPriceDiscount(DynamicObjectCollection entryColl,long combineParentId,int rowIndex) {
		if(combineParentId > 0L) {
        	int index = 1;
        	BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "pricediscount",rowIndex));
        	
        	BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
        	
        	// Components are found anywhere in the entries by combineparentid equal to the parent
        	// id, then sorted by ascending taxprice.
        	List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid"))
        			.collect(Collectors.toList());
        	int count = 1;
        	// 按单价排序，尾行用总额减去已分摊金额抹平
        	subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
			for(DynamicObject entryDynObj : subEntryDynObjList) {
				index = entryDynObj.getInt("seq") - 1;
				BigDecimal subPriceDiscount;
				// 尾行特殊处理
				if(count == subEntryDynObjList.size()) {
					subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
				}else {
					// 该行子项含税直降金额 = 商品行含税直降金额 * (该行子项售价*该行子项数量/组合该挂含税组合金额)
					subPriceDiscount = this.getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId,index);
					sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
				}
				
				BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "subitemqty",index));
				// Each share is turned into a per-unit discount by dividing by subitemqty at scale
				// 10 (3 / 2 = 1.5), or zero when subitemqty is zero. oldpricediscount keeps the
				// same value.
				subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0
							? BigDecimal.ZERO:subPriceDiscount.divide(subItemQty, 10, RoundingMode.HALF_UP);
				this.setValue("itementry", "pricediscount", subPriceDiscount, index);
				this.getOrderAlgoForBotp().calByEntryChange("pricediscount",index);
				this.setValue("itementry", "oldpricediscount", subPriceDiscount, index);
				count += 1;
			}
        }
	}
	
	private BigDecimal getSubItemPriceDiscount(DynamicObjectCollection entryColl,BigDecimal priceDiscount,long combineParentId,int index) {
		// The weight is this component's taxprice × subitemqty over the sum for all components of
		// the parent, at scale 10; a zero sum gives zero.
		BigDecimal sumTaxPrice = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
				.map(obj-> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "subitemqty",index));
		BigDecimal subTaxPrice = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "taxprice",index)).multiply(subItemQty);
		return BigDecimal.ZERO.compareTo(sumTaxPrice) == 0 ?
				BigDecimal.ZERO:subTaxPrice.multiply(priceDiscount).divide(sumTaxPrice, 10, RoundingMode.HALF_UP);
	}

	/**
	 * 设置组合商品的子项行的促销均摊优惠
	 * */
	private void setSubItemPromotionDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
		if(combineParentId > 0L) {
        	int index = 1;
        	BigDecimal promotionDiscount = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "promotiondiscount",rowIndex));
        	
        	BigDecimal sumSubPromotionDiscount = BigDecimal.ZERO;
        	
        	List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid"))
        			.collect(Collectors.toList());
        	int count = 1;

        	// 按价税合计排序，尾行用总额减去已分摊金额抹平
        	subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxamount"))).collect(Collectors.toList());
			for(DynamicObject entryDynObj : subEntryDynObjList) {
				index = entryDynObj.getInt("seq") - 1;
				BigDecimal subPromotionDiscount;
				// 尾行特殊处理
				if(count == subEntryDynObjList.size()) {
					subPromotionDiscount = promotionDiscount.subtract(sumSubPromotionDiscount);
				}else {
					// 该行子项促销优惠 = 商品行促销优惠 * (该行子项售价*数量 /组合子项含税金额合计)
					subPromotionDiscount = this.getSubPromotionDiscountAmount(entryColl, promotionDiscount, combineParentId,index,this.amountPrecision);
					sumSubPromotionDiscount = sumSubPromotionDiscount.add(subPromotionDiscount);
				}

				this.setValue("itementry", "promotiondiscount", subPromotionDiscount, index);
				this.getOrderAlgoForBotp().calByEntryChange("promotiondiscount",index);

				count += 1;
		
			}
        }
	}
	
	private BigDecimal getSubPromotionDiscountAmount(DynamicObjectCollection entryColl,BigDecimal parentAmount,long combineParentId,int index,int amountPrecision) {

		// The weight here is taxprice × approveqty, rounded HALF_UP to the given precision; a zero
		// sum gives zero.
		BigDecimal sumTaxAmount = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
				.map(obj-> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("approveqty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal subTaxAmount = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "taxprice",index)).multiply(
				BigDecimalUtil.toBigDecimal(this.getValue("itementry", "approveqty",index)));
		return BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ?
				BigDecimal.ZERO:subTaxAmount.multiply(parentAmount).divide(sumTaxAmount, amountPrecision, RoundingMode.HALF_UP);
	}
	
	/**
	 * 更新组合子项的相关字段
	 * 
	 * */
	private void setCombineSubItemField(String key,int rowIndex) {
		List<String> list = Arrays.asList(SUBITEMFIELDS);

		// 数量、单价、直降、促销优惠修改需要重算子项
		if("taxprice".equals(key)
				|| "approveqty".equals(key) 
				|| "pricediscount".equals(key)
				|| "promotiondiscount".equals(key)) {

			// The parent id passed on is the primary key of the edited row; each helper acts only
			// when it is above zero and only on rows whose combineparentid matches it.
			switch (key) {
				case "taxprice":
					this.setSubItemTaxPrice(rowIndex);
					break;
				case "approveqty":
					this.setSubItemQty(this.getItemEntryDynColl(),DynamicObjectUtils.getPkValue(this.getItemEntryDynColl().get(rowIndex)),rowIndex);
					break;
				case "pricediscount":
					this.setSubItemPriceDiscount(this.getItemEntryDynColl(),DynamicObjectUtils.getPkValue(this.getItemEntryDynColl().get(rowIndex)), rowIndex);
					break;
				case "promotiondiscount":
					this.setSubItemPromotionDiscount(this.getItemEntryDynColl(), DynamicObjectUtils.getPkValue(this.getItemEntryDynColl().get(rowIndex)), rowIndex);
					break;

			}

		}else if(list.contains(key)) {
			this.setSubItemFieldValue(getItemEntryDynColl(), key, DynamicObjectUtils.getPkValue(this.getItemEntryDynColl().get(rowIndex)), rowIndex);
		}
	}
	
	/**
	 * 字段与主项保持一致
	 */
	private void setSubItemFieldValue(DynamicObjectCollection entryColl,String key,long combineParentId,int rowIndex) {
		if(combineParentId > 0L) {
        	int index = 1;
        	// Scans only the rows after rowIndex. With 5 rows and rowIndex 2 it checks rows 3 and
        	// 4 and copies the parent value into those whose combineparentid matches.
        	int count = entryColl.size() - rowIndex;
        	for(int i=1;i<count;i++) {
        		index = rowIndex + i;
        		DynamicObject entryDynObj = entryColl.get(index);
        		if(entryDynObj != null && combineParentId == entryDynObj.getLong("combineparentid")) {
                	this.setValue("itementry", key, this.getValue("itementry", key,rowIndex), index);
        		}
        	}
        }
	}
	
	private void setSubItemQty(DynamicObjectCollection entryColl,long combineParentId,int rowIndex) {
		if(combineParentId > 0L) {
        	int index = 1;
        	BigDecimal approveQty = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "approveqty",rowIndex));
        	
        	int count = entryColl.size() - rowIndex;
        	for(int i=1;i<count;i++) {
        		index = rowIndex + i;
        		DynamicObject entryDynObj = entryColl.get(index);
        		if(entryDynObj != null && combineParentId == entryDynObj.getLong("combineparentid")) {
        			BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "subitemqty",index));
                	// Component quantity is the parent quantity times subitemqty, e.g. 3 × 2 = 6.
                	this.setValue("itementry", "approveqty", approveQty.multiply(subItemQty), index);
        		}
        	}
        }
	}
	
	private void setSubItemTaxPrice(int rowIndex) {
		long combineParentId = DynamicObjectUtils.getPkValue(getItemEntryDynColl().get(rowIndex));
		if(combineParentId > 0L) {
        	int index = 1;

        	DynamicObjectCollection entryColl = getItemEntryDynColl();
        	int count = entryColl.size() - rowIndex;
        	for(int i=1;i<count;i++) {
        		index = rowIndex + i;
        		DynamicObject entryDynObj = entryColl.get(index);
        		if(entryDynObj != null && combineParentId == entryDynObj.getLong("combineparentid")){

        			// 子项单价 = 主项单价 * 价格比例 / 100 / 子项数量
        			BigDecimal taxPrice = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "taxprice",rowIndex));
        			BigDecimal pricePercent = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "pricepercent",index));
        			BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("itementry", "subitemqty",index));

        			// Component price is parent price × pricepercent / 100 / subitemqty at scale
        			// 10, e.g. 100 × 30 / 100 / 2 = 15; a zero subitemqty gives zero.
        			BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0
        					? BigDecimal.ZERO:taxPrice.multiply(
        							pricePercent.divide(BigDecimalConstants.ONEHUNDRED)).divide(subItemQty, 10, RoundingMode.HALF_UP);

        			this.setValue("itementry", "taxprice", subTaxPrice, index);

        		}
        	}
			// The parent's price discount is redistributed after the new component prices are set,
			// because its weights use taxprice.
			this.setSubItemPriceDiscount(entryColl, combineParentId, rowIndex);
        }
	}

	
	/**
	 * 商品行初始化默认值
	 * 
	 * @param orderChannelDynObj 下单渠道
	 */
	private void setItemEntryDefaultValue(DynamicObject orderChannelDynObj,int rowIndex) {
		// 收货渠道
		long receiveChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj);
		// The order channel serves as the receive channel. The invoice channel comes from the
		// balance channel, and the pay channel from the order channel's paychannel.
		this.setValue("itementry", "entryreceivechannelid", receiveChannelId, rowIndex);
		
		// 开票渠道
		this.setValue("itementry", "invoicechannelid", DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid")), rowIndex);
		
		// 付款渠道
		this.setValue("itementry", "paychannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj,"paychannel"),rowIndex);
		
		// 要货日期
		this.setValue("itementry", "entryrequestdate", this.getDateFieldValue("requestdate"),rowIndex);
		
		// 收货地址
		Map<Object, Object> receiveAddressDynObjMap = SaleOrderBusinessHelper.getDefaultChannelAddress(receiveChannelId, null);
		// Without a default address the address id is null and the contact fields are empty
		// strings.
		this.setValue("itementry", "entryreceiveaddressid", receiveAddressDynObjMap == null ? null : receiveAddressDynObjMap.get("id"),rowIndex);
		
		// 收货联系人信息带出
		this.setValue("itementry", "entrycontactname", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("contactname"),rowIndex);
		this.setValue("itementry", "entrytelephone", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("telephone"),rowIndex);
		this.setValue("itementry", "entrydetailaddress", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("address2"),rowIndex);
	
		// 仓库
		long channelWarehouseId = 0L;
		// 指定单据类型取收货渠道的默认渠道仓库
		if(100002L == DynamicObjectUtils.getPkValue(this.getF7Value("billtypeid"))) {
			channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(DynamicObjectUtils.getPkValue(this.getF7Value("itementry","entryreceivechannelid",rowIndex)));
		}
		this.setValue("itementry", "channelwarehouseid", channelWarehouseId > 0L ? channelWarehouseId:null, rowIndex);
	}

}
