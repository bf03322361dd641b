/*
 * Keeps a bill's prices, discounts, amounts, taxes and local-currency amounts consistent after one
 * field changes, and converts row quantities between the entry unit, base unit, assist unit and
 * serial unit. calByChange handles header keys and calByEntryChange handles row keys; each
 * dispatches to a fixed chain of per-row steps that read fields through the inherited getValue and
 * getNullToZero and write one result with setValue, so every step sees what the steps before it
 * wrote. The istax flag chooses the direction: with tax the tax-inclusive price drives the
 * amounts, and without tax the net price does. The three precision fields are shared by all steps,
 * and most chains end in calTotalFields, which sums only rows that have an item and a unit and are
 * not combination goods.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.item.ConversionDirection;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * Subclasses supply row and field access through AbstractAlgorithm and can override
 * isEnableSerial, isEnableBaseCurrency, getRecEntryDynColl and calSaleOrderActualTaxAmount to
 * switch optional parts of the calculation on.
 */
public abstract class AbstractBillAlgorithm extends AbstractAlgorithm {

	/**
	 * 金额精度
	 */
	private int amountPrecision = 2;
	/**
	 * Scale for local-currency amounts (localamount, localtax, localtaxamount), while
	 * amountPrecision is used for document-currency amounts. Both stay at 2 until initPrecision
	 * reads them from the currencies, and pricePrecision is never changed here, so prices always
	 * round to 10 places.
	 */
	private int curAmountPrecision = 2;
	/**
	 * 价格精度
	 */
	private int pricePrecision = 10;

	/**
	 * 是否启用序列号，默认未启动
	 */
    protected boolean isEnableSerial(){
        // While this returns false, the serialqty step at the end of each calQtysByItem
        // approve-quantity method is skipped.
        return false;
    }

	/**
	 * Returning false turns off every local-currency step: calEntryCurFileds does nothing,
	 * calBySettleCurrency returns at once, and calTotalFields skips the three local sums.
	 */
	protected boolean isEnableBaseCurrency(){
		return true;
	}
    
	/**
	 * 初始化子类的精度
	 */
	protected void initPrecision() {
		// A null settlement or base currency leaves the matching precision at its current value.
		// The base currency is read only when base currency is enabled.
		DynamicObject currency = (DynamicObject) this.getValue("settlecurrencyid");
		if (currency != null) {
			this.amountPrecision = currency.getInt("amtprecision");
		} 
		if(isEnableBaseCurrency()) {
			DynamicObject curCurrency = (DynamicObject) this.getValue("basecurrencyid");
			if (curCurrency != null) {
				this.curAmountPrecision = curCurrency.getInt("amtprecision");
			}
		}
	}
	
	protected int getAmountPrecision() {
		return this.amountPrecision;
	}

	/**
	 * The default null makes sumRecEntryUsedAmount return zero. Subclasses return their receipt
	 * rows to get a received amount.
	 */
	protected DynamicObjectCollection getRecEntryDynColl() {
		//实收
		return null;
	}
	
	public boolean hasTax() {
		// The value is cast to Boolean and unboxed, so a null istax throws NullPointerException.
		// Every tax-dependent branch below calls this again instead of caching the result.
		return (Boolean)this.getValue("istax");
	}
	
	/**
	 * entity级别修改关键字段，触发计算整单，即表头字段修改
	 * @param key
	 */
	public boolean calByChange(String key) {
		// Returns true only for the three header keys it handles. Both basecurrencyid and
		// exchangerate rebuild the local amounts from the current document amounts, whereas
		// settlecurrencyid keeps the local amounts and rebuilds the document side.
		boolean hasCal = true;
		switch (key) {
			case "basecurrencyid":
				calByExchangeRate();
				break;
			case "exchangerate":
				//根据汇率计算本位币金额
				calByExchangeRate();
				break;
			case "settlecurrencyid":
				//根据单据币金额计算
				calBySettleCurrency();
				break;
			default:
				hasCal = false;
				break;
		}
		return hasCal;
	}
	
	/**
	 * 整单汇率计算，根据汇率计算本位币金额
	 */
	public void calByExchangeRate() {
		// Every row from 0 to getEntrySize() - 1 is recalculated, including rows without an item
		// or unit. Those rows are only left out later, when calTotalFields sums.
		int size = this.getEntrySize();
		for (int i = 0; i < size; i++) {
			//计算本位币字段
			calEntryCurFileds(i);
		}
		this.calTotalFields();
	}
	
	/**
	 * 根据单据币变化计算
	 */
	public void calBySettleCurrency() {
		// Runs the row chain backwards: the local amount stays fixed and is divided by
		// exchangerate. For example, localtaxamount 791 at rate 7 gives taxamount 113.00, tax
		// 13.00 at 13 %, and amount 100.00. Prices are then derived again from these amounts.
		if(!isEnableBaseCurrency()) {
			return;
		}
		//整单汇率计算
		int size  = this.getEntrySize();
		// Tax-inclusive path. taxamount comes from localtaxamount, then tax, localtax, amount and
		// localamount follow. After that, taxprice is derived from taxamount and price from
		// taxprice, and the discount and actual prices are recalculated from the new prices.
		if (this.hasTax()) {
			for (int i = 0; i < size; i++) {
				//根据本位币含税金额，算出单据币价税合计-->含税
				this.calAmountAndTaxByCur(i);
				this.calTaxAmount(i);
				this.calCurTaxAmount(i);
				this.calAmount(i);
				this.calCurAmount(i);
				this.calTaxPriceByAmountAndTax(i);
				this.calPrice(i);
				this.calDiscountAmount(i);
				this.calActualPrice(i);
				this.calBillActualTaxPrice(i);
				this.calSaleOrderActualTaxAmount(i);
			}	
		} else {
			// Net path. amount comes from localamount, then tax, localtax and taxamount, and
			// localtaxamount is the sum of localamount and localtax. price is derived from amount,
			// and taxprice from price.
			for (int i = 0; i < size; i++) {
				this.calAmountByCur(i);
				this.calTaxAmount(i);
				this.calCurTaxAmount(i);
				this.calEntryAmountAndTax(i);
				this.calCurAmountAndTax(i);
				this.calPriceByAmount(i);
				this.calPriceAndTax(i);
				this.calDiscountAmount(i);
				this.calActualPrice(i);
				this.calBillActualTaxPrice(i);
				this.calSaleOrderActualTaxAmount(i);
			}
		}
		this.calTotalFields();
	}
	

	
	/**
	 * entity级别修改指定行关键字段，触发当前行的计算
	 * @param key
	 * @param i
	 */
	public boolean calByEntryChange(String key, int i) {
		// Returns false and changes nothing for any key not listed. A change of unit is handled
		// the same way as a change of approved quantity. All five discount keys take the same
		// path, and closetaxamount only reruns the subclass hook and the header totals.
		boolean hasCal = true;
		switch (key) {
			case "approveqty":
				calByQty(i);
				break;
			case "unit":
				this.calByQty(i);
				break;
			case "price":
				//根据无税单价计算
				calByPrice(i);
				break;
			case "taxrate":
				//根据税率改变，计算
				calByTaxRate(i);
				break;
			case "taxprice":
				calByPriceAndTax(i);
				break;
			case "discounttype":
			case "discount":
			case "pricediscount":
			case "recdiscount":
			case "promotiondiscount":
				//根据折扣率改变，计算
				calByPriceDiscount(i);
				break;
			case "closetaxamount":
				this.calSaleOrderActualTaxAmount(i);
				this.calTotalFields();
				break;
			default:
				hasCal = false;
				break;
		}
		return hasCal;
	}
	
	/**
	 * 计算数量变化相关的所有字段
	 * @param i
	 */
	public void calByQty(int i) {
		// The price that is not the input is derived from the one that is: with tax, price comes
		// from taxprice, and without tax, taxprice comes from price. calDiscountAmount must run
		// before calEntryAmountFileds, because the tax-inclusive amount subtracts discountamount.
		if(hasTax()) {
			this.calPrice(i);
		}else {
			this.calPriceAndTax(i);
		}
		this.calDiscountAmount(i);
		this.calEntryAmountFileds(i);
		this.calEntryCurFileds(i);
		//根据行折扣额及金额、当前行，计算实际成交价
		this.calActualPrice(i);
		this.calBillActualTaxPrice(i);
		this.calTotalFields();
	}
	
	/**
	 * 根据无税单价，计算含税价、折扣额、金额&物料本位币金额、含税金额、币别金额&含税币别金额
	 * @param i
	 */
	public void calByPrice(int i) {
		// taxprice is always derived from price here, whatever istax says, so a net price edit
		// overwrites the tax-inclusive price even on a tax-inclusive bill.
		this.calPriceAndTax(i);
		this.calDiscountAmount(i);
		//金额、含税金额、税额
		this.calEntryAmountFileds(i);
		//本位币的金额、含税金额、税额
		this.calEntryCurFileds(i);
		//根据行折扣额及金额、当前行，计算实际成交价
		this.calActualPrice(i);
		this.calBillActualTaxPrice(i);
		this.calTotalFields();
	}
	
	/**
	 * 根据税率计算，计算折扣额、金额&物料本位币金额、含税金额、币别金额&含税币别金额
	 * @param i
	 */
	public void calByTaxRate(int i) {
		// Whichever price is the input for the current mode stays fixed, and the other price and
		// all amounts are derived again at the new rate.
		if (hasTax()) {
			calByPriceAndTax(i);
		} else {
			this.calByPrice(i);
		}
	}
	
	/**
	 * 根据含税单价计算无税单价、折扣额、金额&物料本位币金额、含税金额、币别金额&含税币别金额
	 * @param i
	 */
	public void calByPriceAndTax(int i) {
		// price is derived from taxprice at the row's current rate, and then the same amount,
		// local, actual-price and total steps run as in calByPrice.
		this.calPrice(i);
		this.calDiscountAmount(i);
		this.calEntryAmountFileds(i);
		this.calEntryCurFileds(i);
		this.calActualPrice(i);
		this.calBillActualTaxPrice(i);
		this.calTotalFields();
	}
	
	/**
	 * 根据折扣类型、折扣变化，计算折扣额、金额&本位币金额、含税金额、币别金额&含税币别金额
	 * @param i
	 */
	public void calByPriceDiscount(int i) {
		// Both prices stay as they are. Only the discount amount and everything downstream of it
		// are recalculated.
		this.calDiscountAmount(i);
		this.calEntryAmountFileds(i);
		this.calEntryCurFileds(i);
		this.calActualPrice(i);
		this.calBillActualTaxPrice(i);
		this.calTotalFields();
	}

	/**
	 * Writes the header sums from the row fields. Only rows accepted by isEntryAavailableByItem
	 * and not treated as combination goods are counted, so an empty entry gives zeros.
	 */
	public void calTotalFields() {
		//从分录汇总含税金额
		this.setValue("sumtaxamount", this.sumEntryFiled("taxamount"));
		//从分录汇总不含税金额
		this.setValue("sumamount", this.sumEntryFiled("amount"));
		//从分录汇总总税额
		this.setValue("sumtax", this.sumEntryFiled("tax"));
		if(this.isEnableBaseCurrency()) {
			//从分录汇总本位币含税金额
			this.setValue("sumlocaltaxamount", this.sumEntryFiled("localtaxamount"));
			//从分录汇总本位币不含税金额
			this.setValue("sumlocalamount", this.sumEntryFiled("localamount"));
			//从分录汇总本位币总税额
			this.setValue("sumlocaltax", this.sumEntryFiled("localtax"));
		}
	}

	/**
	 * 计算未收含税金额 = 含税金额 - 实收金额
	 */
	protected void calTransBillTotalFields(){
		// Uses the header values as already stored, so sumtaxamount and sumrecamount must be set
		// before this call.
		this.setValue("unsumtaxamount", this.getNullToZero("sumtaxamount")
				.subtract(this.getNullToZero("sumrecamount")));
	}

	public void calEntryCurFileds(int i) {
		// With tax, localtaxamount = taxamount × rate is computed first and localamount is the
		// difference. Without tax, localamount = amount × rate is computed first and
		// localtaxamount is the sum. Either way, localamount + localtax equals localtaxamount
		// exactly.
		if(this.isEnableBaseCurrency()) {
			if(hasTax()) {
				this.calCurAmountAndTax(i);
				this.calCurTaxAmount(i);
				this.calCurAmount(i);
			}else {
				this.calCurAmount(i);
				this.calCurTaxAmount(i);
				this.calCurAmountAndTax(i);
			}
		}
	}

	public void calEntryAmountFileds(int i) {
		// With tax: taxamount = qty × taxprice − discountamount, tax = taxamount × r / (1 + r),
		// and amount = taxamount − tax. Without tax: amount, then tax = amount × r, then taxamount
		// = amount + tax. For example, qty 2, price 50, rate 13 and no discount give 100.00, 13.00
		// and 113.00.
		if(hasTax()) {
			this.calEntryAmountAndTax(i);
			this.calTaxAmount(i);
			this.calAmount(i);
		}else {
			this.calAmount(i);
			this.calTaxAmount(i);
			this.calEntryAmountAndTax(i);
		}
		this.calSaleOrderActualTaxAmount(i);
	}

	private boolean isEntryAavailableByItem(DynamicObject entry) {
		// A row is counted only when the primary keys of both itemid and unit, read through
		// DynamicObjectUtils.getPkValue, are non-zero.
		return DynamicObjectUtils.getPkValue(entry, "itemid") != 0l && DynamicObjectUtils.getPkValue(entry, "unit") != 0l;
	}

	private BigDecimal sumEntryFiled(String key) {
		DynamicObjectCollection entrys = this.getEntryDynColl();
		BigDecimal totleValue = BigDecimal.ZERO;
		// rowIndex counts every row, including skipped ones, so it stays aligned with the index
		// that getNullToZero(key, rowIndex) expects. The increment must stay outside the if
		// blocks.
		int rowIndex = 0;
		for (DynamicObject entryDynObj : entrys) {
			if(isEntryAavailableByItem(entryDynObj)) {
				if (!isCombEntry(entryDynObj)) {
					BigDecimal value = this.getNullToZero(key, rowIndex);
					totleValue = totleValue.add(value);
				}
			}
			rowIndex++;
		}
		return totleValue;
	}

	/**
	 * price = taxprice / (1 + taxrate / 100), rounded to pricePrecision. For example, taxprice 113
	 * at rate 13 gives 0.13 and then 100.0000000000. The taxPrice null check only matters if
	 * getNullToZero can return null.
	 */
	private void calPrice(int i) {
		BigDecimal taxPrice = this.getNullToZero("taxprice", i);
		BigDecimal taxRate = this.getNullToZero("taxrate", i);
		BigDecimal price = BigDecimalConstants.ZERO;
		if (taxPrice != null) {
			// Dividing at the percent's own scale plus 2 keeps the rate exact, so 13.5 at scale 1
			// becomes 0.135 at scale 3.
			taxRate = taxRate == null?BigDecimalConstants.ZERO:taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
			price = taxPrice.divide(BigDecimalConstants.ONE.add(taxRate), pricePrecision, BigDecimal.ROUND_HALF_UP);
		}
		this.setValue("price", price, i);
	}

	/**
	 * taxprice = price × (1 + taxrate / 100), rounded to pricePrecision. For example, price 100 at
	 * rate 13 gives 113.0000000000.
	 */
	protected void calPriceAndTax(int i) {
		BigDecimal price = this.getNullToZero("price", i);
		BigDecimal taxRate = this.getNullToZero("taxrate", i);
		taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
		BigDecimal taxPrice = price.multiply(BigDecimalConstants.ONE.add(taxRate));
		taxPrice = taxPrice.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
		this.setValue("taxprice", taxPrice, i);
	}

	/**
	 * The discount is always expressed as a tax-inclusive amount. The result is stored unrounded,
	 * so it keeps the scale of the product.
	 */
	protected void calDiscountAmount(int i) {
		//折扣额
		BigDecimal price = this.getNullToZero("price", i);
		BigDecimal taxRate = this.getNullToZero("taxrate", i);
		taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
		BigDecimal taxPrice = this.getNullToZero("taxprice", i);
		BigDecimal qty = this.getNullToZero("approveqty", i);
		BigDecimal discountRate = this.getNullToZero("discount", i);
		BigDecimal  discountAmount;
		String discountType = this.getDiscountType(i);

		// getDiscountType turns an empty type into the literal NULL, which falls to default. Type
		// A: 113 × 2 × 10 % = 22.6. Type B without tax: qty 2 × 5 × 1.13 = 11.30.
		switch (discountType) {
			case "A":
				// 1：折扣率：含税单价 * 数量 * 折扣率
				BigDecimal rate = discountRate.divide(BigDecimalConstants.ONEHUNDRED, discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
				if(this.hasTax()) {
					discountAmount = taxPrice.multiply(qty).multiply(rate);
				}else {
					// Without tax, the tax-inclusive unit price is rebuilt from price and rate
					// here rather than read from taxprice.
					discountAmount = price.multiply(BigDecimal.ONE.add(taxRate)).multiply(qty).multiply(rate);
				}
				break;
			case "B":
				// 2：折扣额：数量 * 单位折扣额
				if(this.hasTax()) {
					discountAmount = qty.multiply(discountRate);
				}else {
					discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate));
				}
				break;
			default:
				// 3：无折扣类型：折扣额为零
				discountAmount = BigDecimal.ZERO;
		}
		this.setValue("discountamount", discountAmount, i);
	}

	/**
	 * Writes a per-unit discount to sumdiscount. promotiondiscount plus recdiscount is spread over
	 * qty at amountPrecision, then the type's unit discount is added. For example, 10 + 2 over qty
	 * 4 gives 3.00, and type B with 5 makes 8.00. A qty of zero or less spreads nothing.
	 */
	protected void calTransBillDiscountAmount(int i) {
		BigDecimal qty = this.getNullToZero("approveqty", i);
		BigDecimal discountRate = this.getNullToZero("discount", i);
		BigDecimal promotionDiscount = this.getNullToZero("promotiondiscount", i)
				.add(this.getNullToZero("recdiscount", i));
		BigDecimal promotionUnitDiscount = BigDecimal.ZERO;
		//单项优惠
		if(qty.compareTo(BigDecimal.ZERO) > 0){
			promotionUnitDiscount = promotionDiscount.divide(qty,this.getAmountPrecision(),BigDecimal.ROUND_HALF_UP);
		}
		BigDecimal  price = this.getNullToZero("price", i);
		BigDecimal taxRate = this.getNullToZero("taxrate", i);
		taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
		BigDecimal taxPrice = this.getNullToZero("taxprice", i);
		String discountType = this.getDiscountType(i);
		BigDecimal sumUnitDiscount = promotionUnitDiscount;
		switch (discountType) {
			case "A":
				// 1：折扣率：单位折扣 = 含税单价 * 折扣率
				BigDecimal rate = discountRate.divide(BigDecimalConstants.ONEHUNDRED, discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
				if(this.hasTax()) {
					BigDecimal unitDiscount = taxPrice.multiply(rate);
					sumUnitDiscount = unitDiscount.add(promotionUnitDiscount);
				}else {
					BigDecimal unitDiscount = price.multiply(BigDecimal.ONE.add(taxRate)).multiply(rate);
					sumUnitDiscount = unitDiscount.add(promotionUnitDiscount);
				}
				break;
			case "B":
				// 2：折扣额：单位折扣即折扣额
				sumUnitDiscount = discountRate.add(promotionUnitDiscount);
				break;
			default:
				break;
		}
		this.setValue("sumdiscount", sumUnitDiscount, i);
	}
	
	/**
	 * discountamount = qty × pricediscount (× (1 + r) without tax), rounded to amountPrecision,
	 * plus the promotion and received discount totals. For example, qty 4, pricediscount 1, tax
	 * on, 10 + 2 gives 4.00 + 12 = 16.00.
	 */
	protected void calSaleOrderDiscountAmount(int i) {
		BigDecimal qty = this.getNullToZero("approveqty", i);
		BigDecimal discountRate = this.getNullToZero("pricediscount", i);
		BigDecimal discountAmount;
		if(this.hasTax()) {
			discountAmount = qty.multiply(discountRate).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
		}else {
			BigDecimal taxRate = this.getNullToZero("taxrate", i);
			taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
			discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
		}
		BigDecimal sumDiscount = this.getNullToZero("promotiondiscount", i)
				.add(this.getNullToZero("recdiscount", i));
		discountAmount = discountAmount.add(sumDiscount);
		this.setValue("discountamount", discountAmount, i);
		//单项优惠
		this.setValue("unitdiscount", discountRate
				.add(qty.compareTo(BigDecimal.ZERO) == 0
						? BigDecimal.ZERO
						: sumDiscount.divide(qty,10,BigDecimal.ROUND_HALF_UP)), i);
	}

	//根据行折扣额及金额、当前行，计算实际成交价
	private void calActualPrice(int i) {
		// With no discount, actualprice copies price. Otherwise actualprice is the discounted net
		// amount per unit, for example amount 90 over qty 2 gives 45 at pricePrecision. A zero
		// amount or qty gives zero instead of dividing.
		BigDecimal discountAmount = this.getNullToZero("discountamount", i);
		//折扣额==0，实际成交价 = 物料单价
		if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
			BigDecimal price = this.getNullToZero("price", i);
			this.setValue("actualprice", price, i);
		} else {
			BigDecimal amount = this.getNullToZero("amount", i);
			BigDecimal qty = this.getNullToZero("approveqty", i);
			//金额为零或者数量为零，实际成交价 = 0
			if((BigDecimal.ZERO.compareTo(amount) == 0) || BigDecimal.ZERO.compareTo(qty) == 0) {
				this.setValue("actualprice", BigDecimal.ZERO, i);
			}else {
				//从订分录算实际成交价
				BigDecimal price = amount.divide(qty,pricePrecision,BigDecimal.ROUND_HALF_UP);
				this.setValue("actualprice", price, i);
			}
		}
	}
	
	//根据行折扣额及金额、当前行，计算实际成交含税价
	protected void calBillActualTaxPrice(int i) {
		// Same rule as calActualPrice, but on the tax-inclusive side. For example, taxamount
		// 203.40 over qty 2 gives 101.7.
		BigDecimal discountAmount = this.getNullToZero("discountamount", i);
		//折扣额==0，实际成交含税价 = 物料含税价格 
		if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
			BigDecimal taxPrice = this.getNullToZero("taxprice", i);
			this.setValue("actualtaxprice", taxPrice, i);
		} else {
			BigDecimal amountAndTax = this.getNullToZero("taxamount", i);
			BigDecimal qty = this.getNullToZero("approveqty", i);
			//含税金额为零或者数量为零，实际含税成交价 = 0
			if((BigDecimal.ZERO.compareTo(amountAndTax) == 0) || BigDecimal.ZERO.compareTo(qty) == 0) {
				this.setValue("actualtaxprice", BigDecimal.ZERO, i);
			}else {
				//从订分录算实际成交含税价
				BigDecimal taxPrice = amountAndTax.divide(qty,pricePrecision,BigDecimal.ROUND_HALF_UP);
				this.setValue("actualtaxprice", taxPrice, i);
			}
		}
	}
	/**
	 * Inverse of the net branch of calAmount. A zero qty returns early and leaves price untouched.
	 * A zero amount writes price 0.
	 */
	private void calPriceByAmount(int i) {
		BigDecimal price = BigDecimal.ZERO;
		BigDecimal qty = this.getNullToZero("approveqty", i);
		//数量为零时不重新计算
		if(qty.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		BigDecimal amount = this.getNullToZero("amount", i);
		BigDecimal discount = this.getNullToZero("discount", i);
		String discountType = this.getDiscountType(i);
		
		switch (discountType) {
			case "A":
				// 1：折扣率：单价 = 金额 / (数量 * (1 - 折扣率))
				if(amount.compareTo(BigDecimal.ZERO) != 0) {
					// Turns the percent into a fraction, for example 10 becomes 0.10. A 100 %
					// discount gives 1, and then price stays zero instead of dividing by zero.
					// Example: 90 / (2 × 0.90) = 50.
					if(discount.compareTo(BigDecimal.ZERO) != 0) {
						discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
					}
					if(discount.compareTo(BigDecimalConstants.ONE) != 0) {
						price = amount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
					}
				}
				break;
			case "B":
				if(amount.compareTo(BigDecimal.ZERO) != 0) {
					// 2：折扣额：单价 = 金额 / 数量 + 折扣额
					price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
				}
				break;
			default:
				// 3：无折扣类型：单价 = 金额 / 数量
				if(amount.compareTo(BigDecimal.ZERO) != 0) {
					price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
				}
		}
		this.setValue("price", price, i);
	}
	
	/**
	 * Same inversion as calPriceByAmount, but from taxamount to taxprice. It is used only on the
	 * tax-inclusive path of calBySettleCurrency.
	 */
	private void calTaxPriceByAmountAndTax(int i) {
		BigDecimal taxPrice = BigDecimal.ZERO;
		BigDecimal qty = this.getNullToZero("approveqty", i);
		//数量为零时不重新计算
		if(qty.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		BigDecimal itemAmount = this.getNullToZero("taxamount", i);
		BigDecimal discount = this.getNullToZero("discount", i);
		String discountType = this.getDiscountType(i);
		
		switch (discountType) {
			case "A":
				// 1：折扣率：含税单价 = 含税金额 / (数量 * (1 - 折扣率))
				if(itemAmount.compareTo(BigDecimal.ZERO) != 0) {
					if(discount.compareTo(BigDecimal.ZERO) != 0) {
						discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
					}
					if(discount.compareTo(BigDecimalConstants.ONE) != 0) {
						taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
					}
				}
				break;
			case "B":
				if(itemAmount.compareTo(BigDecimal.ZERO) != 0) {
					// 2：折扣额：含税单价 = 含税金额 / 数量 + 折扣额
					taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
				}
				break;
			default:
				// 3：无折扣类型：含税单价 = 含税金额 / 数量
				if(itemAmount.compareTo(BigDecimal.ZERO) != 0) {
					taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
				}
		}
		this.setValue("taxprice", taxPrice, i);
	}
	
	protected void calEntryAmountAndTax(int i) {
		if (this.hasTax()) {
			//含税时:从含税单价计算含税金额taxamount
			BigDecimal priceAndTax = this.getNullToZero("taxprice", i);
			BigDecimal qty = this.getNullToZero("approveqty", i);
			BigDecimal discountAmount = this.getNullToZero("discountamount", i);
			// The gross amount is rounded to amountPrecision before the unrounded discountamount
			// is subtracted. For example, 2 × 113 = 226.00 − 22.6 = 203.40.
			BigDecimal taxAmount = qty.multiply(priceAndTax).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
			//折扣后含税额 = 含税额 - 折扣额
			BigDecimal discountTaxAmount = taxAmount.subtract(discountAmount);
			this.setValue("taxamount", discountTaxAmount, i);
		} else {
			// Net path: relies on amount and tax already holding this row's new values, which is
			// why calEntryAmountFileds runs calAmount and calTaxAmount first.
			BigDecimal amount = this.getNullToZero("amount", i);
			BigDecimal tax = this.getNullToZero("tax", i);
			BigDecimal taxAmount = amount.add(tax);
			this.setValue("taxamount", taxAmount, i);
		}
	}

	/**
	 * Tax-inclusive amount before discount. The net branch multiplies by the unrounded price × (1
	 * + r), so it can differ slightly from qty × taxprice. For example, qty 2 at price 50 and rate
	 * 13 gives 113.00.
	 */
	protected void calSaleOrderBeforeTaxAmount(int i) {
		if (this.hasTax()) {
			//含税时:从含税单价计算折前含税金额
			BigDecimal priceAndTax = this.getNullToZero("taxprice", i);
			BigDecimal qty = this.getNullToZero("approveqty", i);
			BigDecimal taxAmount = qty.multiply(priceAndTax).setScale(this.getAmountPrecision(), BigDecimal.ROUND_HALF_UP);
			this.setValue("beforetaxamount", taxAmount, i);
		} else {
			BigDecimal price = this.getNullToZero("price", i);
			BigDecimal taxRate = this.getNullToZero("taxrate", i);
			taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
			BigDecimal taxPrice = price.multiply(BigDecimalConstants.ONE.add(taxRate));
			BigDecimal qty = this.getNullToZero("approveqty", i);
			BigDecimal beforeTaxAmount = qty.multiply(taxPrice).setScale(this.getAmountPrecision(), BigDecimal.ROUND_HALF_UP);
			this.setValue("beforetaxamount", beforeTaxAmount, i);
		}
	}

	protected void calSaleOrderStandardAmount(int i) {
		// The value is cast to primitive boolean, so a null ispresent throws NullPointerException.
		// Rows flagged ispresent keep their stored standardamount.
		boolean ispresent = (boolean) this.getValue("ispresent", i);   
		if(!ispresent){   
			BigDecimal standardprice = this.getNullToZero("standardprice", i);
			BigDecimal qty = this.getNullToZero("approveqty", i);
			BigDecimal standardAmount = qty.multiply(standardprice).setScale(this.getAmountPrecision(), BigDecimal.ROUND_HALF_UP);
			this.setValue("standardamount", standardAmount, i);
		}

	}

	/**
	 * 计算实际含税金额，默认不处理，由子类实现
	 * @param i
	 */
	protected void calSaleOrderActualTaxAmount(int i) {}

	//根据本位币含税金额、汇率，计算物料单据币含税金额
	private void calAmountAndTaxByCur(int i) {
		// exchangerate is a header value and is read without a row index. If either the rate or
		// the local amount is zero, taxamount is set to 0.
		BigDecimal exchangeRate = this.getNullToZero("exchangerate");
		BigDecimal curAmountAndTax = this.getNullToZero("localtaxamount", i);
		BigDecimal amountAndTax = BigDecimal.ZERO;
		if((exchangeRate.compareTo(BigDecimal.ZERO) != 0)
				&& (curAmountAndTax.compareTo(BigDecimal.ZERO) != 0)) {
			amountAndTax = curAmountAndTax.divide(exchangeRate, this.amountPrecision, BigDecimal.ROUND_HALF_UP);
		}
		this.setValue("taxamount", amountAndTax, i);
	}
	
	//物料单据币含税金额、本位币汇率，计算物料本位币含税金额
	private void calCurAmountAndTax(int i) {
		// With tax: localtaxamount = taxamount × rate at curAmountPrecision. Without tax:
		// localamount + localtax, so it must run after calCurAmount and calCurTaxAmount.
		if (this.hasTax()) {
			BigDecimal taxAmount = this.getNullToZero("taxamount", i);
			BigDecimal exchangerate = this.getNullToZero("exchangerate");
			BigDecimal localTaxAmount = taxAmount.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
			this.setValue("localtaxamount", localTaxAmount, i);
		} else {
			//本位币含税金额
			BigDecimal localAmount = this.getNullToZero("localamount", i);
			BigDecimal localTax = this.getNullToZero("localtax", i);
			this.setValue("localtaxamount", localAmount.add(localTax), i);
		}
	}
	
	//根据物料单据币含税金额、税率，计算物料单据币税额
	private void calTaxAmount(int i) {
		//计算物料单据币税额
		if (this.hasTax()) {
			// Takes the tax out of a tax-inclusive amount: T × r / (1 + r). For example, 203.40 at
			// 13 % gives 26.442 / 1.13 = 23.40. A zero amount or rate gives tax 0.
			BigDecimal taxAmount  = this.getNullToZero("taxamount", i);
			BigDecimal taxRate = this.getNullToZero("taxrate", i);
			BigDecimal tax = BigDecimalConstants.ZERO;
			if((taxAmount.compareTo(BigDecimal.ZERO) != 0) && (taxRate.compareTo(BigDecimal.ZERO) != 0)) {
				taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
				tax =  taxAmount.multiply(taxRate).divide(taxRate.add(BigDecimalConstants.ONE),
						this.amountPrecision, BigDecimal.ROUND_HALF_UP);
			}
			this.setValue("tax", tax, i);
		} else {
			// Net path: tax = amount × r rounded to amountPrecision. For example, 100.00 at 13 %
			// gives 13.00.
			BigDecimal amount  = this.getNullToZero("amount", i);
			BigDecimal taxRate = this.getNullToZero("taxrate", i);
			BigDecimal tax = BigDecimalConstants.ZERO;
			if(amount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
				taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
				tax = amount.multiply(taxRate).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
			}
			this.setValue("tax", tax, i);
		}
	}
	
	//根据物料单据币税额、本位币汇率，计算物料本位币税额
	private void calCurTaxAmount(int i) {
		// localtax = tax × exchangerate at curAmountPrecision, so it needs this row's tax to be up
		// to date first.
		BigDecimal tax = this.getNullToZero("tax", i);
		BigDecimal exchangerate = this.getNullToZero("exchangerate");
		BigDecimal localTax = tax.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
		this.setValue("localtax", localTax, i);
	}
	
	//计算物料单据币不含税金额
	private void calAmount(int i) {
		// With tax, amount is whatever is left after tax, so calTaxAmount must run before this.
		if (this.hasTax()) {
			//含税时:从含税金额计算amount
			BigDecimal taxAmount  = this.getNullToZero("taxamount", i);
			BigDecimal tax = this.getNullToZero("tax", i);
			BigDecimal amount = taxAmount.subtract(tax);
			this.setValue("amount", amount, i);
		} else {
			BigDecimal price  = this.getNullToZero("price", i);
			BigDecimal qty = this.getNullToZero("approveqty", i);
			BigDecimal discountRate = this.getNullToZero("discount", i);
			String discountType = this.getDiscountType(i);
			
			BigDecimal amount;
			// Type A treats discount as a percent: 2 × 50 × 0.90 = 90.00. Type B treats it as a
			// per-unit amount: 2 × (50 − 5) = 90.00. Any other type, including NULL, gives qty ×
			// price.
			switch (discountType) {
				case "A":
					amount =  qty.multiply(price).multiply(BigDecimal.ONE.subtract(discountRate.divide(BigDecimalConstants.ONEHUNDRED, discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP))).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
					break;
				case "B":
					amount =  qty.multiply(price.subtract(discountRate)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
					break;
				default:
					amount =  qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
					break;
			}
			
			this.setValue("amount", amount, i);
		}
	}
	
	//根据本位币汇率、物料本位币的不含税金额，计算物料单据币的不含税金额
	private void calAmountByCur(int i) {
		// Mirror of calAmountAndTaxByCur for the net amount. A zero rate or a zero localamount
		// writes amount 0.
		BigDecimal exchangeRate = this.getNullToZero("exchangerate");
		BigDecimal curAmount = this.getNullToZero("localamount", i);
		BigDecimal amount = BigDecimal.ZERO;
		if((exchangeRate.compareTo(BigDecimal.ZERO) != 0)
				&& (curAmount.compareTo(BigDecimal.ZERO) != 0)) {
			amount = curAmount.divide(exchangeRate, this.amountPrecision, BigDecimal.ROUND_HALF_UP);
		}
		this.setValue("amount", amount, i);
	}
	
	//根据物料单据币不含税金额对应本位币所必须的本位币汇率，计算物料本位币金额
	private void calCurAmount(int i) {
		// Must run after calCurAmountAndTax and calCurTaxAmount on the tax-inclusive path, because
		// it subtracts their results.
		if (this.hasTax()) {
			//含税时:本位币金额 = 本位币含税金额 - 本位币税额
			BigDecimal localTaxAmount  = this.getNullToZero("localtaxamount", i);
			BigDecimal localTax  = this.getNullToZero("localtax", i);
			this.setValue("localamount", localTaxAmount.subtract(localTax), i);
		} else {
			//从不含税金额计算本位币金额
			BigDecimal amount  = this.getNullToZero("amount", i);
			BigDecimal exchangerate = this.getNullToZero("exchangerate");
			BigDecimal localTaxAmount = amount.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
			this.setValue("localamount", localTaxAmount, i);
		}
	}

	private String getDiscountType(int i) {
		// The cast means a non-String discounttype throws ClassCastException. An empty value is
		// replaced with the literal NULL, so every switch on the type falls to its default case.
		String discountType = (String)getValue("discounttype", i);
		if(StringUtils.isEmpty(discountType)) {
			discountType = "NULL";
		}
		return discountType;
	}

	/**
	 * 以销售订单单位「批准数量」为基准计算批准基本数量、批准辅销售数量
	 * 启用序列号时同时计算序列号数量
	 */
	public void calQtysByItemApproveQty(int rowIndex) {
		// Converts approveqty from the entry unit to base units with
		// UnitConvertHelper.calculateDestQty(quantity, material, from unit, to unit). Without a
		// unit, the base quantity equals approveqty.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		BigDecimal qty = orderEntry.getBigDecimal("approveqty");
		DynamicObject unitDynObj = orderEntry.getDynamicObject("unit");
		BigDecimal assistQty = orderEntry.getBigDecimal("approveassistqty");
		// The String.join calls build the keys materialid_id and baseunit_id.
		long materialId = orderEntry.getLong(String.join("_", "materialid", "id"));
		long baseUnitId = orderEntry.getLong(String.join("_", "baseunit", "id"));
		BigDecimal baseQty;
		//得出基本数量
		if (unitDynObj != null) {
			baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitDynObj.getLong("id"), baseUnitId);
		} else {
			baseQty = qty;
		}
		// A row without an item falls back to the assist-unit direction, so its assist quantity is
		// still recalculated. Directions other than each and assist unit keep the stored
		// approveassistqty.
		String conversionfor = ConversionDirection.FOR_ASSISTUNIT.getConversionFor();
        if (item != null){
            conversionfor = item.getString("conversionfor");
        }
		if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
				|| ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
			long assisUnitId = orderEntry.getLong((String.join("_", "assistunitid","id")));
			// An assist unit id of 0 or less sets the assist quantity to zero instead of
			// converting.
			if(assisUnitId > 0) {
				assistQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, assisUnitId);
			}else {
				assistQty = BigDecimal.ZERO;
			}
		}
		this.setValue("approvebaseqty", baseQty, rowIndex);
		this.setValue("approveassistqty", assistQty, rowIndex);
		// serialqty is converted from the base quantity. A serial unit id of 0 or less gives zero.
		if(isEnableSerial()){
			//序列号数量 通过计数单位抓取
			BigDecimal serialQty = BigDecimal.ZERO;
			long serialUnitId = DynamicObjectUtils.getPkValue(orderEntry, "serialunitid");
			if(serialUnitId > 0){
				serialQty = UnitConvertHelper.calculateDestQty(baseQty,materialId,baseUnitId,serialUnitId);
			}
			this.setValue("serialqty",serialQty,rowIndex);
		}
	}

	/**
	 * 以销售订单单位「批准基本数量」为基准计算批准数量、批准辅销售数量
	 * 启用序列号时同时计算序列号数量
	 */
	public void calQtysByItemApproveBaseQty(int rowIndex) {
		// Reverse of calQtysByItemApproveQty: approveqty is converted from approvebaseqty into the
		// entry unit, and the assist quantity is still derived from the base quantity.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		BigDecimal baseQty = orderEntry.getBigDecimal("approvebaseqty");
		DynamicObject unitDynObj = orderEntry.getDynamicObject("unit");
		BigDecimal assistQty = orderEntry.getBigDecimal("approveassistqty");
		long materialId = orderEntry.getLong(String.join("_", "materialid","id"));
		long baseUnitId = orderEntry.getLong((String.join("_", "baseunit","id")));
		BigDecimal qty;
		//得出主销售数量
		if (unitDynObj != null) {
			qty = UnitConvertHelper.calculateDestQty(baseQty,materialId, baseUnitId, unitDynObj.getLong("id"));
		} else {
			qty = baseQty;
		}
		String conversionfor = ConversionDirection.FOR_ASSISTUNIT.getConversionFor();
		if (item != null){
			conversionfor = item.getString("conversionfor");
		}
		if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
				|| ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
			long assisUnitId = orderEntry.getLong(String.join("_", "assistunitid","id"));
			if(assisUnitId > 0){
				assistQty = UnitConvertHelper.calculateDestQty(baseQty,materialId,baseUnitId,assisUnitId);
			}else{
				assistQty = BigDecimal.ZERO;
			}
		}
		this.setValue("approveqty", qty, rowIndex);
		this.setValue("approveassistqty", assistQty, rowIndex);
		if(isEnableSerial()){
			//序列号数量 通过计数单位抓取
			BigDecimal serialQty = BigDecimal.ZERO;
			long serialUnitId = DynamicObjectUtils.getPkValue(orderEntry, "serialunitid");
			if(serialUnitId > 0){
				serialQty = UnitConvertHelper.calculateDestQty(baseQty,materialId,baseUnitId,serialUnitId);
			}
			this.setValue("serialqty",serialQty,rowIndex);
		}
	}

	/**
	 * 以销售订单单位「申请数量」为基准计算申请基本数量、申请辅助数量
	 */
	public void calQtysByItemReqQty(int rowIndex) {
		// Unlike the approve version, a row without an item has a null direction and keeps its
		// stored assistreqqty. The assist unit is read as an object, and a null assist unit gives
		// zero.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		BigDecimal alterQty = orderEntry.getBigDecimal("reqqty");
		DynamicObject unitDynObj = orderEntry.getDynamicObject("unit");
		BigDecimal alterAssistQty = orderEntry.getBigDecimal("assistreqqty");
		long materialId = orderEntry.getLong(String.join("_", "materialid","id"));
		long baseUnitId = orderEntry.getLong((String.join("_", "baseunit","id")));
		BigDecimal alterBaseQty;
		//得出基本数量
		if (unitDynObj != null) {
			alterBaseQty = UnitConvertHelper.calculateDestQty(alterQty,materialId,unitDynObj.getLong("id"),baseUnitId);
		} else {
			alterBaseQty = alterQty;
		}
		String conversionfor = null;
		if (item != null){
			conversionfor = item.getString("conversionfor");
		}
		if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
				|| ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
			DynamicObject assisUnit = orderEntry.getDynamicObject("assistunitid");
			if(assisUnit != null){
				alterAssistQty = UnitConvertHelper.calculateDestQty(alterBaseQty,materialId,baseUnitId,assisUnit.getLong("id"));
			}else{
				alterAssistQty = BigDecimal.ZERO;
			}
		}
		this.setValue("reqbaseqty", alterBaseQty, rowIndex);
		this.setValue("assistreqqty", alterAssistQty, rowIndex);
	}

	/**
	 * 以销售订单单位「申请基本数量」为基准计算申请数量、申请辅助数量
	 */
	public void calQtysByItemReqBaseQty(int rowIndex) {
		// Reads the material and base unit keys through DynamicObjectUtils.getPkValue, whereas the
		// other quantity methods read the _id columns directly.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		BigDecimal alterBaseQty = orderEntry.getBigDecimal("reqbaseqty");
		DynamicObject unitDynObj = orderEntry.getDynamicObject("unit");
		BigDecimal alterAssistQty = orderEntry.getBigDecimal("assistreqqty");
		long materialId = DynamicObjectUtils.getPkValue(orderEntry, "materialid");
		long baseUnitId = DynamicObjectUtils.getPkValue(orderEntry, "baseunit");
		BigDecimal alterQty;
		//得出主销售数量
		if (unitDynObj != null) {
			alterQty = UnitConvertHelper.calculateDestQty(alterBaseQty,materialId,baseUnitId,unitDynObj.getLong("id"));
		} else {
			alterQty = alterBaseQty;
		}
		String conversionfor = null;
		if (item != null){
			conversionfor = item.getString("conversionfor");
		}
		if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
				|| ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
			DynamicObject assisUnit = orderEntry.getDynamicObject("assistunitid");
			if(assisUnit != null){
				alterAssistQty = UnitConvertHelper.calculateDestQty(alterBaseQty,materialId,baseUnitId,assisUnit.getLong("id"));
			}else{
				alterAssistQty = BigDecimal.ZERO;
			}
		}
		this.setValue("reqqty", alterQty, rowIndex);
		this.setValue("assistreqqty", alterAssistQty, rowIndex);
	}

	/**
	 * 以销售订单单位「辅助批准数量」为基准计算批准数量、批准基本数量
	 * 启用序列号时同时计算序列号数量
	 */
	public void calQtysByItemAssistApproveQty(int rowIndex) {
		// Converts in two steps, assist unit to entry unit and then entry unit to base, and only
		// for the each and FOR_MWASUREUNIT directions. Any other direction writes back the stored
		// approveqty and approvebaseqty unchanged.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		String conversionfor = null;
		if(item != null) {
			conversionfor = item.getString("conversionfor");
		}
		BigDecimal qty = orderEntry.getBigDecimal("approveqty");
		BigDecimal baseQty = orderEntry.getBigDecimal("approvebaseqty");
		long materialId = orderEntry.getLong(String.join("_", "materialid","id"));
		long baseUnitId = orderEntry.getLong((String.join("_", "baseunit","id")));
		if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
				|| ConversionDirection.FOR_MWASUREUNIT.getConversionFor().equals(conversionfor)) {
			DynamicObject unit = orderEntry.getDynamicObject("unit");
			// If either the entry unit or the assist unit is missing, both quantities become zero
			// rather than keeping their old values.
			if(unit != null){
				BigDecimal assistQty = orderEntry.getBigDecimal("approveassistqty");
				DynamicObject assisUnit = orderEntry.getDynamicObject("assistunitid");
				if(assisUnit != null){
					qty = UnitConvertHelper.calculateDestQty(assistQty,materialId,assisUnit.getLong("id"),unit.getLong("id"));
					baseQty = UnitConvertHelper.calculateDestQty(qty,materialId,unit.getLong("id"),baseUnitId);
				}else{
					qty = BigDecimal.ZERO;
					baseQty = BigDecimal.ZERO;
				}
			}else{
				qty = BigDecimal.ZERO;
				baseQty = BigDecimal.ZERO;
			}
		}
		this.setValue("approveqty", qty, rowIndex);
		this.setValue("approvebaseqty", baseQty, rowIndex);
		// serialqty follows whatever baseQty ended as, so it is recalculated even when the
		// direction left the quantities unchanged.
		if(isEnableSerial()){
			//序列号数量 通过计数单位抓取
			BigDecimal serialQty = BigDecimal.ZERO;
			long serialUnitId = DynamicObjectUtils.getPkValue(orderEntry, "serialunitid");
			if(serialUnitId > 0){
				serialQty = UnitConvertHelper.calculateDestQty(baseQty,materialId,baseUnitId,serialUnitId);
			}
			this.setValue("serialqty",serialQty,rowIndex);
		}
	}

	/**
	 * 以销售订单单位「辅助申请数量」为基准计算申请数量、申请基本数量
	 */
	public void calQtysByItemAssistReqQty(int rowIndex) {
		// Request-quantity counterpart of calQtysByItemAssistApproveQty, with the same two-step
		// conversion and the same zeroing rules, but with no serial quantity.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		BigDecimal assistReqQty = orderEntry.getBigDecimal("assistreqqty");
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		String conversionfor = null;
		if(item != null) {
			conversionfor = item.getString("conversionfor");
		}
		BigDecimal qty = orderEntry.getBigDecimal("reqqty");
		BigDecimal baseQty = orderEntry.getBigDecimal("reqbaseqty");
		if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
				|| ConversionDirection.FOR_MWASUREUNIT.getConversionFor().equals(conversionfor)) {
			DynamicObject unit = orderEntry.getDynamicObject("unit");
			if(unit != null){
				DynamicObject assisUnit = orderEntry.getDynamicObject("assistunitid");
				if(assisUnit != null){
					long materialId = orderEntry.getLong(String.join("_", "materialid","id"));
					long baseUnitId = orderEntry.getLong((String.join("_", "baseunit","id")));
					qty = UnitConvertHelper.calculateDestQty(assistReqQty,materialId,assisUnit.getLong("id"),unit.getLong("id"));
					baseQty = UnitConvertHelper.calculateDestQty(qty,materialId,unit.getLong("id"),baseUnitId);
				}else{
					qty = BigDecimal.ZERO;
					baseQty = BigDecimal.ZERO;
				}
			}else{
				qty = BigDecimal.ZERO;
				baseQty = BigDecimal.ZERO;
			}
		}
		this.setValue("reqqty", qty, rowIndex);
		this.setValue("reqbaseqty", baseQty, rowIndex);
	}

	/**
	 * 根据子分录的数量，重新计算子分录的基本数量和辅单位数量
	 */
	public void calQtysBySubQty(DynamicObject planEntryDynObj){
		// Works on a sub-entry row, and takes the item, material and base unit from its parent
		// row. Nothing is written when the parent has no item.
		DynamicObject orderEntry = (DynamicObject) planEntryDynObj.getParent();
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		if(item != null){
			BigDecimal qty = planEntryDynObj.getBigDecimal("sub_qty");
			DynamicObject unitDynObj = planEntryDynObj.getDynamicObject("sub_unitid");
			BigDecimal baseQty = BigDecimal.ZERO;
			BigDecimal assistQty = planEntryDynObj.getBigDecimal("sub_assistqty");
			long materialId = orderEntry.getLong((String.join("_", "materialid","id")));
			long baseUnitId = orderEntry.getLong((String.join("_", "baseunit","id")));
			//得出基本数量
			if (unitDynObj != null) {
				baseQty = UnitConvertHelper.calculateDestQty(qty,materialId,unitDynObj.getLong("id"),baseUnitId);
			}
			String conversionfor = item.getString("conversionfor");
			if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
					|| ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
				//辅单位数量
				DynamicObject assisUnit = planEntryDynObj.getDynamicObject("sub_assistunitid");
				if(assisUnit != null){
					assistQty = UnitConvertHelper.calculateDestQty(baseQty,materialId,baseUnitId,assisUnit.getLong("id"));
				}else{
					assistQty = BigDecimal.ZERO;
				}
			}
			planEntryDynObj.set("sub_baseqty",baseQty);
			planEntryDynObj.set("sub_assistqty",assistQty);
		}
	}

	/**
	 * 销售订单表头金额计算
	 */
	protected void calSaleOrderTotalFields() {
		//获取物料总金额（物料实收数量*物料含税单价）
		this.calTotalItemAmount();
		//物料总优惠 （物料实收数量*物料优惠金额）
		BigDecimal sumPriceDiscount = this.sumEntryPriceDiscount();
		// The discount is the sum of rounded pricediscount × approveqty plus the summed
		// promotiondiscount. For example, 2 × 5 = 10.00 plus 3 gives 13.00.
		this.setValue("sumdiscountamount", sumPriceDiscount.add(sumEntryFiled("promotiondiscount")));
		//物料实收总金额（物料总金额-总优惠）
		BigDecimal sumreceivableamount = this.getNullToZero("sumitemamount").subtract(this.getNullToZero("sumdiscountamount"));
		this.setValue("sumreceivableamount", sumreceivableamount);
		BigDecimal sumRecAmount = this.sumRecEntryUsedAmount();
		this.setValue("sumrecamount", sumRecAmount);
		this.setValue("sumunrecamount", this.getNullToZero("sumreceivableamount").subtract(this.getNullToZero("sumrecamount")));
		//调用物料级别公共方法，计算基本表头总金额
		this.setValue("sumtaxamount", this.sumEntryFiled("taxamount"));
		this.setValue("sumamount", this.sumEntryFiled("amount"));
		this.setValue("sumtax", this.sumEntryFiled("tax"));
		// Unlike calTotalFields, the local sums are written here whatever isEnableBaseCurrency
		// returns.
		this.setValue("sumlocaltaxamount", this.sumEntryFiled("localtaxamount"));
		this.setValue("sumlocalamount", this.sumEntryFiled("localamount"));
		this.setValue("sumlocaltax", this.sumEntryFiled("localtax"));
		this.setValue("sumclosetaxamount", this.sumEntryFiled("closetaxamount"));
		this.setValue("sumactualtaxamount", this.sumEntryFiled("actualtaxamount"));
	}

	/**
	 * Offset rows whose receiptoffsetid type is 3 are subtracted and all other rows are added. For
	 * example, 100 from an ordinary row and 30 from a type 3 row give 70.
	 */
	public BigDecimal sumRecEntryUsedAmount() {
		DynamicObjectCollection recEntryColl = this.getRecEntryDynColl();
		BigDecimal sumUsedAmount = BigDecimal.ZERO;
		if(CommonUtils.isNull(recEntryColl)) {
			return sumUsedAmount;
		}else {
			//一般业务单据
			sumUsedAmount = recEntryColl
					.stream().filter(obj -> ! "3".equals(DynamicObjectUtils.getString(
							obj.getDynamicObject("receiptoffsetid"),"type")))
					.map(obj -> obj.getBigDecimal("usedamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			//手工业务
			BigDecimal manualUsedAmount = recEntryColl
					.stream().filter(obj -> "3".equals(DynamicObjectUtils.getString(
							obj.getDynamicObject("receiptoffsetid"),"type")))
					.map(obj -> obj.getBigDecimal("usedamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			manualUsedAmount = manualUsedAmount.negate();
			sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
		}
		return sumUsedAmount;
	}

	private BigDecimal sumEntryPriceDiscount() {
		DynamicObjectCollection entrys = this.getEntryDynColl();
		BigDecimal totleValue = BigDecimal.ZERO;
		int rowIndex = 0;
		for (DynamicObject entryDynObj : entrys) {
			if(isEntryAavailableByItem(entryDynObj)) {
				//判断是否不为组合物料
				if (!isCombEntry(entryDynObj)) {
					//总优惠 = 总优惠 + 物料实收数量*物料优惠金额
					//物料优惠金额
					BigDecimal priceDiscount = this.getNullToZero("pricediscount", rowIndex);
					//物料实收数量
					BigDecimal qty = this.getNullToZero("approveqty", rowIndex);
					// Each row is rounded to amountPrecision before it is added, so the total is a
					// sum of rounded products.
					BigDecimal sumPriceDiscount = priceDiscount.multiply(qty).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
					totleValue = totleValue.add(sumPriceDiscount);
				}
			}
			rowIndex++;
		}
		return totleValue;
	}

	/**
	 * 计算物料总金额 （物料实收数量*物料含税单价）
	 */
	private void calTotalItemAmount() {
		DynamicObjectCollection entrys = this.getEntryDynColl();
		BigDecimal totalValue = BigDecimal.ZERO;
		int rowIndex = 0;
		for (DynamicObject entryDynObj : entrys) {
			if(isEntryAavailableByItem(entryDynObj)) {
				//判断是否不为组合物料
				if (!isCombEntry(entryDynObj)) {
					//总金额 = 总金额 + 物料实收数量*物料含税单价
					//物料实收数量
					BigDecimal qty = this.getNullToZero("approveqty", rowIndex);
					//物料含税单价
					BigDecimal taxPrice = this.getNullToZero("taxprice", rowIndex);
					// qty × taxprice for each counted row, rounded before it is added. Discounts
					// are not taken off here, so this is the gross item amount.
					BigDecimal itemAmount = qty.multiply(taxPrice).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
					totalValue = totalValue.add(itemAmount);
				}
			}
			rowIndex++;
		}
		//物料总金额
		this.setValue("sumitemamount", totalValue);
	}

	/**      
	 * 判断是否是组合物料
	 * @param entryDynObj
	 * @return
	 */
	private boolean isCombEntry(DynamicObject entryDynObj) {
		// The item type primary key is compared with the numeric value of the combination-goods
		// enum. The summing loops call this only after isEntryAavailableByItem has confirmed that
		// the row has an item.
		long itemTypeId = DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("itemid"), "itemtypeid");
		return Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) == itemTypeId;
	}
}
