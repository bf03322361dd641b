/*
 * Recalculates the prices, discounts, amounts, taxes, local-currency figures and bill totals of a
 * return bill. Row fields are read and written through the base class by field key and row index.
 * Each entry point (calByChange, calByEntryChange and the public calBy* methods) runs a fixed
 * chain of private steps in which each step reads what the step before it just wrote: prices, then
 * unit discount, discount amount, settlement amounts, local amounts, actual prices and finally
 * totals. The istax flag decides whether the tax-inclusive or the tax-exclusive figure is the
 * source for the others. Three precision fields set by initPrecision control rounding, and the
 * calQtys* methods keep qty, baseqty and assistqty consistent through unit conversion.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.DiscountModeEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.item.ConversionDirection;
import kd.occ.ocbase.common.status.EnumUtil;
import kd.occ.ocbase.common.util.StringUtils;

public abstract class B2BReturnAlgorithm extends AbstractBillAlgorithm {
	
	/**
	 * Scale for settlement-currency amounts; this default, like the two below, stays in use until
	 * initPrecision finds the currency objects.
	 */
	private int amountPrecision = 2;
	/**
	 * Scale for local (base-currency) amounts: localtaxamount, localtax and localamount.
	 */
	private int curAmountPrecision = 2;
	/**
	 * Scale for every unit price written here, including the actual prices.
	 */
	private int pricePrecision = 10;
	
	public B2BReturnAlgorithm() {
		super();
	}

	/**
	 * Amount and price scale come from the settlement currency and local amount scale from the
	 * base currency; a missing currency keeps the previous value, so this must run before the
	 * rounding steps to take effect.
	 */
	@Override
	public void initPrecision() {
		DynamicObject currency = (DynamicObject) this.getValue("settlecurrencyid");
		if (currency != null) {
			amountPrecision = currency.getInt("amtprecision");
			pricePrecision = currency.getInt("priceprecision");
		}
		DynamicObject curCurrency = (DynamicObject) this.getValue("basecurrencyid");
		if (curCurrency != null) {
			curAmountPrecision = curCurrency.getInt("amtprecision");
		}
	}
	// 强制重算的字段修改事件
	@Override
	public boolean calByChange(String key) {
		// Returns true only when the key started a recalculation. Both exchange-related keys keep
		// settlement amounts and reconvert the local ones, while a settlement currency change
		// works the other way round.
		boolean hasCal = true;
		switch (key) {
		case "basecurrencyid":
			calByExchangeRate();
			break;
		case "exchangerate":	// 汇率
			calByExchangeRate();
			break;
		case "settlecurrencyid":	// 结算币别
			calBySettleCurrency();
			break;
		default:
			hasCal = false;
			break;
		}
		return hasCal;
	}
	/**
	 * Recomputes local figures for every row from the existing settlement amounts, then sums the
	 * totals once.
	 */
	@Override
	public void calByExchangeRate() {
		int size = getEntrySize();
		for(int i = 0; i < size; i++) {
			calEntryCurFileds(i);
		}
		calTotalFields();
	}
	

	/**
	 * Local amounts are treated as fixed here and settlement figures are rebuilt from them with
	 * the current exchange rate. Prices are then solved back from the amounts, and local values
	 * are recomputed from the rounded settlement values. Each call reads fields written by the
	 * call before it, so the order inside both loops must be kept.
	 */
	@Override
	public void calBySettleCurrency() {
		int size = getEntrySize();
		// 含税平台
		if (hasTax()) {
			for (int i = 0; i < size; i++) {
				// Example: localtaxamount 700 at exchange rate 7 gives taxamount 100.00; tax and
				// amount follow from it, and taxprice is then solved from taxamount plus the
				// discount.
				calAmountAndTaxByCur(i);
				calTaxAmount(i);
				calCurTaxAmount(i);
				calAmount(i);
				calCurAmount(i);
				calTaxPriceByAmountAndTax(i);
				calPrice(i);
				calUnitDiscount(i);
				calDiscountAmount(i);
				calActualPrice(i);
				calActualTaxPrice(i);
			}
		} else {
			// 不含税平台
			for (int i = 0; i < size; i++) {
				calAmountByCur(i);
				calTaxAmount(i);
				calCurTaxAmount(i);
				calAmountAndTax(i);
				calCurAmountAndTax(i);
				calPriceByAmount(i);
				calPriceAndTax(i);
				calUnitDiscount(i);
				calDiscountAmount(i);
				calActualPrice(i);
				calActualTaxPrice(i);
			}
		}
		calTotalFields();
	}
	
	/**
	 * 根据分录改变进行受限重算
	 */
	@Override
	public boolean calByEntryChange(String key, int i) {
		// Row-level counterpart of calByChange. A unit change reuses the quantity chain, which
		// only reprices the row; converting quantities between units is done by the calQtys
		// methods. All three discount keys share one chain.
		boolean hasCal = true;
		switch (key) {
		case "qty":		// 数量
			calByQty(i);
			break;
		case "unit":	// 单位
			calByQty(i);
			break;
		case "price": // 不含税单价
			calByPrice(i);
			break;
		case "taxrate": // 税率
			calByTaxRate(i);
			break;
		case "taxprice":	// 含税单价
			calByPriceAndTax(i);
			break;
		case "discounttype":
		case "discount":
		case "recdiscount":
			calByPriceDiscount(i);
			break;
		default: hasCal = false;
		break;
		}
		return hasCal;
	}
	
	/**
	 * Recalculates one row and then the bill totals.
	 */
	@Override
	public void calByQty(int i) {
		calByQty(i, true);
	}
	
	/**
	 * Tax-inclusive bills keep taxprice and derive price; exclusive bills keep price and derive
	 * taxprice. Passing false lets a caller loop over many rows and total only once.
	 */
	private void calByQty(int i, boolean isCalTotal) {
		if (hasTax()) {
			calPrice(i);
		}
		else {
			calPriceAndTax(i);
		}
		calUnitDiscount(i);
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
		calActualTaxPrice(i);
		if (isCalTotal) calTotalFields();
	}
	
	/**
	 * Recalculates every row without totals, then sums them a single time.
	 */
	public void calByQty() {
		int size = getEntrySize();
		for (int i = 0; i < size; i++) {
			calByQty(i, false);
		}
		calTotalFields();
	}
	
	/**
	 * Price is the source here, so taxprice is rebuilt from it whatever the istax flag says.
	 */
	@Override
	public void calByPrice(int i) {
		// 计算含税单价
		calPriceAndTax(i);
		// 计算单位折扣额
		calUnitDiscount(i);
		// 计算折扣额
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
		calActualTaxPrice(i);
		calTotalFields();
	}
	
	/**
	 * Keeps whichever price the bill treats as entered (taxprice when tax-inclusive, price
	 * otherwise) and re-derives the other one with the new rate.
	 */
	@Override
	public void calByTaxRate(int i) {
		if (hasTax()) {
			calByPriceAndTax(i);
		}
		else {
			calByPrice(i);
		}
	}
	
	/**
	 * Bulk form of the taxprice chain: each row without totals, then one total pass.
	 */
	public void calByPriceAndTax() {
		int size = getEntrySize();
		for (int i = 0; i < size; i++) {
			calByPriceAndTax(i, false);
		}
		calTotalFields();
	}
	
	/**
	 * Taxprice is the source: price is derived from it, then discounts, amounts and actual prices
	 * follow in dependency order.
	 */
	public void calByPriceAndTax(int i, boolean isCalTotal) {
		// 计算不含税单价
		calPrice(i);
		// 计算单位折扣额
		calUnitDiscount(i);
		// 计算折扣额
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
		calActualTaxPrice(i);
		if (isCalTotal) calTotalFields();
	}
	
	@Override
	public void calByPriceAndTax(int i) {
		calByPriceAndTax(i, true);
	}
	
	/**
	 * Both prices stay unchanged; only the discount and the values that depend on it are
	 * recalculated.
	 */
	@Override
	public void calByPriceDiscount(int i) {
		// 计算单行折扣
		calUnitDiscount(i);
		// 计算折扣额
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
		calActualTaxPrice(i);
		// 单据汇总值
		calTotalFields();
	}
	/**
	 * Each total goes through sumEntryFiled, so rows with no item or unit and combined-goods rows
	 * add nothing.
	 */
	@Override
	public void calTotalFields() {
		setValue("sumtaxamount", this.sumEntryFiled("taxamount"));
		setValue("sumamount", this.sumEntryFiled("amount"));
		setValue("sumtax", this.sumEntryFiled("tax"));
		setValue("sumlocaltaxamount", this.sumEntryFiled("localtaxamount"));
		setValue("sumlocalamount", this.sumEntryFiled("localamount"));
		setValue("sumlocaltax", this.sumEntryFiled("localtax"));
	}
	
	/**
	 * Tax-inclusive order converts localtaxamount first and takes localamount as the difference
	 * with localtax. The exclusive order converts localamount and adds localtax. Swapping the
	 * order would read values from before the change.
	 */
	@Override
	public void calEntryCurFileds(int i) {
		if (hasTax()) {
			calCurAmountAndTax(i);
			calCurTaxAmount(i);
			calCurAmount(i);
		}
		else {
			calCurAmount(i);
			calCurTaxAmount(i);
			calCurAmountAndTax(i);
		}
	}
	
	/**
	 * Same pattern for settlement amounts: taxamount, tax, amount when tax-inclusive; amount, tax,
	 * taxamount otherwise. Each step reads the field written just before it.
	 */
	@Override
	public void calEntryAmountFileds(int i) {
		if (hasTax()) {
			calAmountAndTax(i);
			calTaxAmount(i);
			calAmount(i);
		}
		else {
			calAmount(i);
			calTaxAmount(i);
			calAmountAndTax(i);
		}
	}
	
	/**
	 * Compares the item's itemtypeid_id with the combined-goods type value. It dereferences
	 * itemid, so callers check the row first.
	 */
	private boolean isCombEntry(DynamicObject entryDynObj) {
		DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
		if(GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")))) {
			return true;
		}
		return false;
	}
	
	/**
	 * A row counts only when both itemid and unit are set.
	 */
	private boolean isEntryAavailable(DynamicObject entry) {
		if (entry.get("itemid") == null || entry.get("unit") == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * rowIndex also advances on skipped rows, so it always matches the row's position for
	 * getNullToZero. Short-circuit evaluation runs the availability test first, so isCombEntry
	 * never sees a row without an item.
	 */
	private BigDecimal sumEntryFiled(String key) {
		DynamicObjectCollection entrys = this.getEntryDynColl();
		BigDecimal totleValue = BigDecimal.ZERO;
		int rowIndex = 0;
		for(DynamicObject entryDynObj : entrys) {
			if (!isEntryAavailable(entryDynObj) || isCombEntry(entryDynObj)) {
				rowIndex ++;
				continue;
			}
			BigDecimal value = this.getNullToZero(key, rowIndex);
			totleValue = totleValue.add(value);
			rowIndex ++;
		}
		return totleValue;
	}
	
	protected void calPrice(int i) {
		// The rate is a percentage and is divided by 100 with two extra digits of scale. Example:
		// taxprice 113 and taxrate 13 give 0.13, so price = 113 / 1.13 = 100 at pricePrecision.
		BigDecimal taxPrice = getNullToZero("taxprice", i);
		BigDecimal taxRate = getNullToZero("taxrate", i);
		BigDecimal price = BigDecimalConstants.ZERO;
		if (taxPrice != null) {
			taxRate = (taxRate == null) ? BigDecimalConstants.ZERO : taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
			price = taxPrice.divide(BigDecimalConstants.ONE.add(taxRate), pricePrecision, BigDecimal.ROUND_HALF_UP);
		}
		setValue("price", price, i);
	}
	
	@Override
	protected void calPriceAndTax(int i) {
		// Inverse of calPrice: price 100 at taxrate 13 gives taxprice 100 × 1.13 = 113, rounded to
		// pricePrecision.
		BigDecimal price = getNullToZero("price", i);
		BigDecimal taxRate = getNullToZero("taxrate", i);
		BigDecimal taxPrice = BigDecimalConstants.ZERO;
		taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
		taxPrice = price.multiply(BigDecimalConstants.ONE.add(taxRate));
		taxPrice = taxPrice.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
		setValue("taxprice", taxPrice, i);
	}
	
	// 单位折扣额
	protected void calUnitDiscount(int i) {
		// Writes unitdiscount as the entered discount plus the received and promotion discounts
		// spread over the row, in the unit that discounttype selects.
		String discountType = (String) this.getValue("discounttype", i);
		BigDecimal qty = this.getNullToZero("qty", i);
		BigDecimal baseQty = this.getNullToZero("baseqty", i);
		BigDecimal taxPrice = this.getNullToZero("taxprice", i);
		BigDecimal recDiscount = this.getNullToZero("recdiscount", i);
		BigDecimal unitPromotionDiscount = this.getNullToZero("unitpromotiondiscount", i);
		BigDecimal promotionDiscount = this.getNullToZero("promotiondiscount", i);
		// A nonzero per-unit promotion discount replaces the stored promotion total with baseqty ×
		// that unit value; the new total is written back at the end.
		if (BigDecimal.ZERO.compareTo(unitPromotionDiscount) != 0) {
			promotionDiscount = baseQty.multiply(unitPromotionDiscount);
		}
		BigDecimal discountRate = this.getNullToZero("discount", i);
		BigDecimal recPromotionDiscount = recDiscount.add(promotionDiscount);
		BigDecimal unitDiscount = BigDecimal.ZERO;
		DiscountModeEnum discountMode = DiscountModeEnum.NULL;
		if (StringUtils.isNotEmpty(discountType)) {
			discountMode = EnumUtil.toDiscountMode(discountType);
			discountMode = discountMode == null ? DiscountModeEnum.NULL : discountMode;
		}
		
		switch (discountMode) {
		// Converts the whole-row discounts into a percentage of qty × taxprice and adds the
		// entered rate. Example: taxprice 10, qty 5, recdiscount 5 and discount 2 give 5 / 50 ×
		// 100 = 10, so unitdiscount is 12. A zero row value keeps only the entered rate, which
		// avoids division by zero.
		case PERCENT : // 百分比
			BigDecimal taxAmount = taxPrice.multiply(qty);
			if(BigDecimal.ZERO.compareTo(recPromotionDiscount) == 0 || BigDecimal.ZERO.compareTo(taxAmount) == 0) {
				unitDiscount = discountRate;
			}else {
				BigDecimal tempUnitDiscount = recPromotionDiscount.divide(taxAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimalConstants.ONEHUNDRED);
				unitDiscount = discountRate.add(tempUnitDiscount);
			}
			break;
		// Spreads the row discounts per unit. Example: recdiscount plus promotion discount of 6
		// over qty 3 adds 2 to the entered discount.
		case PERUNIT : // 单位折扣额
			if(BigDecimal.ZERO.compareTo(recPromotionDiscount) == 0 || BigDecimal.ZERO.compareTo(qty) == 0) {
				unitDiscount = discountRate;
			}else {
				BigDecimal tempUnitDiscount = recPromotionDiscount.divide(qty, 10, RoundingMode.HALF_UP);
				unitDiscount = discountRate.add(tempUnitDiscount);
			}
			break;
		// With no recognised type but nonzero row discounts, the row is switched to per-unit mode
		// and the entered discount is replaced, not added to.
		default:
			if(BigDecimal.ZERO.compareTo(recPromotionDiscount) == 0 || BigDecimal.ZERO.compareTo(qty) == 0) {
				unitDiscount = discountRate;
			}else {
				this.setValue("discounttype", DiscountModeEnum.PERUNIT.getFlagStr(), i);
				unitDiscount = recPromotionDiscount.divide(qty, 10, RoundingMode.HALF_UP);
			}
			break;
		}
		this.setValue("unitdiscount", unitDiscount, i);
		if (BigDecimal.ZERO.compareTo(unitPromotionDiscount) != 0) {
			this.setValue("promotiondiscount", promotionDiscount, i);
		}
	}
	
	@Override
	protected void calDiscountAmount(int i) {
		// Turns unitdiscount into a row discount amount; an empty or unrecognised discounttype
		// gives zero. movePointLeft(2) turns a rate of 13 into 0.13.
		String discountType = (String) this.getValue("discounttype", i);
		BigDecimal qty = getNullToZero("qty", i);
		BigDecimal price = getNullToZero("price", i);
		BigDecimal taxRate = getNullToZero("taxrate", i).movePointLeft(2);
		BigDecimal taxPrice = getNullToZero("taxprice", i);
		BigDecimal unitDiscount = getNullToZero("unitdiscount", i);
		BigDecimal discountAmount = BigDecimal.ZERO;
		if(StringUtils.isNotEmpty(discountType)) {
			DiscountModeEnum discountMode = EnumUtil.toDiscountMode(discountType);
			discountMode = discountMode == null ? DiscountModeEnum.NULL : discountMode;
			switch (discountMode) {
			// Example: taxprice 10, qty 5 and unitdiscount 12 give 50 × 0.12 = 6. The exclusive
			// branch first rebuilds the gross price as price × (1 + rate).
			case PERCENT:	// 按百分比
				if (hasTax()) {
					discountAmount = taxPrice.multiply(qty)
							.multiply(unitDiscount.divide(BigDecimalConstants.ONEHUNDRED, unitDiscount.scale()+2, BigDecimal.ROUND_HALF_UP));
				}
				else {
					discountAmount = price.multiply(BigDecimal.ONE.add(taxRate))
							.multiply(qty)
							.multiply(unitDiscount.divide(BigDecimalConstants.ONEHUNDRED, unitDiscount.scale()+2, BigDecimal.ROUND_HALF_UP));
				}
				break;
			// The exclusive branch multiplies by 1 + rate, so the discount is stated with tax, as
			// in the tax-inclusive branch.
			case PERUNIT:	// 按单位折扣额
				if (hasTax()) {
					discountAmount = qty.multiply(unitDiscount);
				}
				else {
					discountAmount = qty.multiply(unitDiscount).multiply(BigDecimal.ONE.add(taxRate));
				}
				break;
			default: discountAmount = BigDecimal.ZERO;
			}
		}
		setValue("discountamount", discountAmount, i);
	}

	private void calActualPrice(int i) {
		// Net unit price after discount. With no discount it equals price; otherwise it is amount
		// / qty, e.g. amount 90 over qty 2 gives 45. A zero amount or zero qty gives zero.
		BigDecimal discountAmount = this.getNullToZero("discountamount", i);
		if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
			BigDecimal price = this.getNullToZero("price", i);
			setValue("actualprice", price, i);
		}
		else {
			BigDecimal amount = this.getNullToZero("amount", i);
			BigDecimal qty = this.getNullToZero("qty", i);
			if (BigDecimal.ZERO.compareTo(amount) == 0 || BigDecimal.ZERO.compareTo(qty) == 0) {
				setValue("actualprice", BigDecimal.ZERO, i);
			}
			else {
				BigDecimal price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
				setValue("actualprice", price, i);
			}
		}
	}

	private void calActualTaxPrice(int i) {
		// Same rule on the tax-inclusive side: taxprice when there is no discount, otherwise
		// taxamount / qty.
		BigDecimal discountAmount = this.getNullToZero("discountamount", i);
		if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
			BigDecimal taxPrice = this.getNullToZero("taxprice", i);
			setValue("actualtaxprice", taxPrice, i);
		}
		else {
			BigDecimal amountAndTax = this.getNullToZero("taxamount", i);
			BigDecimal qty = this.getNullToZero("qty", i);
			if (BigDecimal.ZERO.compareTo(amountAndTax) == 0 || BigDecimal.ZERO.compareTo(qty) == 0) {
				setValue("actualtaxprice", BigDecimal.ZERO, i);
			}
			else {
				BigDecimal taxPrice = amountAndTax.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
				setValue("actualtaxprice", taxPrice, i);
			}
		}
	}
	
	// 1. 从金额计算不含税单价（用于做退货单）
	// 不含税价 = (不含税金额 + 折扣额 / (1 + 税率)) / 退货数量，折扣额为含税的整行折扣额
	private void calPriceByAmount(int i) {
		// Example with the formula above: amount 90, taxrate 10 (factor 1.1), discountamount 11
		// and qty 1 give (99 + 11) / 1.1 = 100. A zero qty returns without writing, which leaves
		// the old price; a zero amount writes price zero.
		BigDecimal price = BigDecimal.ZERO;
		BigDecimal qty = getNullToZero("qty", i);
		if (qty.compareTo(BigDecimal.ZERO) == 0) return;
		BigDecimal amount = getNullToZero("amount", i);
		BigDecimal discount = getNullToZero("discountamount", i);
		BigDecimal taxFactor = BigDecimal.ONE.add(getNullToZero("taxrate", i).movePointLeft(2));
		if (amount.compareTo(BigDecimal.ZERO) != 0 ) {
			price = amount.multiply(taxFactor).add(discount).divide(qty.multiply(taxFactor), pricePrecision, BigDecimal.ROUND_HALF_UP);
		}
		setValue("price", price, i);
	}
	
	// 2. 从金额计算含税单价
	// 含税价 = (含税金额 + 折扣额) / 退货数量
	private void calTaxPriceByAmountAndTax(int i) {
		// Example: taxamount 100, discountamount 10 and qty 2 give 55. A zero qty returns early
		// and leaves taxprice unchanged.
		BigDecimal taxPrice = BigDecimal.ZERO;
		BigDecimal qty = getNullToZero("qty", i);
		if (qty.compareTo(BigDecimal.ZERO) == 0) return;
		BigDecimal itemAmount = getNullToZero("taxamount", i);
		BigDecimal discount = getNullToZero("discountamount", i);
		if (itemAmount.compareTo(BigDecimal.ZERO) != 0 ) {
			taxPrice = itemAmount.add(discount).divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		}
		setValue("taxprice", taxPrice, i);
	}
	
	// 3.含税金额计算
	private void calAmountAndTax(int i) {
		// Tax-inclusive: qty × taxprice minus the row discount, rounded to amount precision.
		// Exclusive: the sum of the already rounded amount and tax. Both results go through the
		// upper-limit check before they are stored.
		if (hasTax()) {
			BigDecimal priceAndTax = getNullToZero("taxprice", i);
			BigDecimal qty = getNullToZero("qty", i);
			BigDecimal taxAmount = BigDecimal.ZERO;
			BigDecimal discountAmount = getNullToZero("discountamount", i);
			taxAmount = qty.multiply(priceAndTax).subtract(discountAmount).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
			setTaxAmountErrorTip(taxAmount);
			setValue("taxamount", taxAmount, i);
		}
		else {
			// 不含税
			BigDecimal amount = getNullToZero("amount", i);
			BigDecimal tax = getNullToZero("tax", i);
			BigDecimal taxAmount = amount.add(tax);
			setTaxAmountErrorTip(taxAmount);
			setValue("taxamount", taxAmount, i);
		}
	}
	
	/**
	 * 金额不能大于系统定义的值
	 * @param taxAmount：处理后的金额
	 * */
	private void setTaxAmountErrorTip(BigDecimal taxAmount){
		// Only the upper bound is checked. The KDBizException propagates out of the running chain,
		// so the later steps and the totals are not reached.
		if (taxAmount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
			String msg = ResManager.loadKDString("金额超过系统预制最大值[9999999999999]，请检查录入相关数据。", "B2BReturnAlgorithm_0", "occ-ocbase-business");
			String code = "occ.ocbsoc.ERROR_MAX_TAX_AMOUNT";
			throw new KDBizException(new ErrorCode(code, msg));
		}
	}

	/**
	 * 根据本位币含税金额计算含税金额
	 */
	private void calAmountAndTaxByCur(int i) {
		// Divides by the bill-level exchange rate; a zero rate or a zero local value writes zero
		// instead of dividing.
		BigDecimal exchangeRate = getNullToZero("exchangerate");
		BigDecimal curAmountAndTax = getNullToZero("localtaxamount", i);
		BigDecimal amountAndTax = BigDecimal.ZERO;
		if (exchangeRate.compareTo(BigDecimal.ZERO) != 0 && curAmountAndTax.compareTo(BigDecimal.ZERO) != 0) {
			amountAndTax = curAmountAndTax.divide(exchangeRate, amountPrecision, BigDecimal.ROUND_HALF_UP);
		}
		setValue("taxamount", amountAndTax, i);
	}

	// 计算本位币含税金额
	private void calCurAmountAndTax(int i) {
		// Tax-inclusive converts taxamount at local precision. Exclusive adds localamount and
		// localtax, which must already be current.
		if (hasTax()) {
			BigDecimal amountAndTax = getNullToZero("taxamount", i);
			BigDecimal exchangerate = getNullToZero("exchangerate");
			BigDecimal curAmountAndTax = amountAndTax.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
			setValue("localtaxamount", curAmountAndTax, i);
		}
		else {
			BigDecimal curAmount = getNullToZero("localamount", i);
			BigDecimal curTax = getNullToZero("localtax", i);
			setValue("localtaxamount", curAmount.add(curTax), i);
		}
	}
	
	// 4.计算税额
	private void calTaxAmount(int i) {
		// Tax-inclusive extracts the tax from the gross: taxamount 113 at rate 13 gives 113 × 0.13
		// / 1.13 = 13.00. Exclusive adds it on top: amount 100 at rate 13 gives 13.00. A zero
		// amount or zero rate gives zero.
		if (hasTax()) {
			BigDecimal taxAmount = getNullToZero("taxamount", i);
			BigDecimal taxRate = getNullToZero("taxrate", i);
			BigDecimal tax = BigDecimalConstants.ZERO;
			if (taxAmount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
				taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
				tax = taxAmount.multiply(taxRate).divide(taxRate.add(BigDecimalConstants.ONE), amountPrecision, BigDecimal.ROUND_HALF_UP);
			}
			setValue("tax", tax, i);
		}
		else {
			BigDecimal amount = getNullToZero("amount", i);
			BigDecimal taxRate = getNullToZero("taxrate", i);
			BigDecimal tax = BigDecimalConstants.ZERO;
			if (amount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
				taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
				tax = amount.multiply(taxRate).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
			}
			setValue("tax", tax, i);
		}
	}
	
	// 5.本位币税额计算
	private void calCurTaxAmount(int i) {
		// Local tax is the settlement tax times the exchange rate, rounded to local precision, not
		// a tax computed from local amounts.
		BigDecimal tax = getNullToZero("tax", i);
		BigDecimal exchangerate = getNullToZero("exchangerate");
		BigDecimal curTax = tax.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
		setValue("localtax", curTax, i);
	}

	// 6.金额计算
	private void calAmount(int i) {
		// Tax-inclusive amount is the remainder taxamount − tax, so amount and tax always add back
		// to taxamount. Exclusive amount nets the discount off qty × price.
		if (hasTax()) {
			BigDecimal taxAmount = getNullToZero("taxamount", i);
			BigDecimal tax = getNullToZero("tax", i);
			BigDecimal amount = taxAmount.subtract(tax);
			setValue("amount", amount, i);
		}
		else {
			BigDecimal price = getNullToZero("price", i);
			BigDecimal qty = getNullToZero("qty", i);
			BigDecimal amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
			BigDecimal unitDiscount = this.getNullToZero("unitdiscount", i);
			String discountType = (String) this.getValue("discounttype", i);
			if (StringUtils.isNotEmpty(discountType)) {
				DiscountModeEnum discountMode = EnumUtil.toDiscountMode(discountType);
				discountMode = discountMode == null ? DiscountModeEnum.NULL : discountMode;
				switch (discountMode) {
				case PERCENT:
					// Example: qty 5, price 10 and unitdiscount 12 give 50 × 0.88 = 44.00.
					amount = qty.multiply(price).multiply(BigDecimal.ONE.subtract(unitDiscount.divide(BigDecimalConstants.ONEHUNDRED, unitDiscount.scale() + 2, BigDecimal.ROUND_HALF_UP))).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
					break;
				case PERUNIT:
					// Example: qty 3, price 10 and unitdiscount 2 give 3 × 8 = 24.00.
					amount = qty.multiply(price.subtract(unitDiscount)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
					break;
				default :
					amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
					break;
				}
			}
			setValue("amount", amount, i);
		}
	}
	
	// 根据本位币金额计算不含税金额
	private void calAmountByCur(int i) {
		// Exclusive counterpart of calAmountAndTaxByCur: localamount divided by the exchange rate,
		// or zero when either value is zero.
		BigDecimal exchangeRate = getNullToZero("exchangerate");
		BigDecimal curAmount = getNullToZero("localamount", i);
		BigDecimal amount = BigDecimal.ZERO;
		if (exchangeRate.compareTo(BigDecimal.ZERO) != 0 && curAmount.compareTo(BigDecimal.ZERO) != 0) {
			amount = curAmount.divide(exchangeRate, amountPrecision, BigDecimal.ROUND_HALF_UP);
		}
		setValue("amount", amount, i);
	}
	
	// 计算本位币金额
	private void calCurAmount(int i) {
		// Tax-inclusive takes the remainder localtaxamount − localtax; exclusive converts amount
		// with the exchange rate.
		if (hasTax()) {
			BigDecimal curAmountAndTax = getNullToZero("localtaxamount", i);
			BigDecimal curTax = getNullToZero("localtax", i);
			setValue("localamount", curAmountAndTax.subtract(curTax), i);
		}
		else {
			BigDecimal amount = getNullToZero("amount", i);
			BigDecimal exchangerate = getNullToZero("exchangerate");
			BigDecimal curAmountAndTax = amount.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
			setValue("localamount", curAmountAndTax, i);
		}
	}
	

	@Override
	public boolean hasTax() {
		// Bill-level istax flag; true selects the tax-inclusive branch in every method here that
		// checks it.
		return (boolean) this.getValue("istax");
	}
	
	/**
	 * 用于多单位时的数量转换，重新计算基本数量和辅助单位数量
	*/
	public void calQtysByQty(int rowIndex){
		// Converts qty in the row's unit to baseqty, and baseqty becomes zero when there is no
		// unit. Rows without an item are left unchanged.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		if(item == null) return;
		
		BigDecimal alterQty = orderEntry.getBigDecimal("qty");
		DynamicObject unitDynObj = orderEntry.getDynamicObject("unit");
		BigDecimal alterBaseQty = BigDecimal.ZERO;
		BigDecimal alterAssistQty = orderEntry.getBigDecimal("assistqty");
		long materialId = orderEntry.getLong(String.join("_", "materialid", "id"));
		long baseUnitId = orderEntry.getLong(String.join("_", "baseunit", "id"));
		if(unitDynObj != null) {
			alterBaseQty = UnitConvertHelper.calculateDestQty(alterQty, materialId, unitDynObj.getLong("id"), baseUnitId);
		}
		String conversionfor = item.getString("conversionfor");
		// Only the FOR_EACH and FOR_ASSISTUNIT directions refresh assistqty from the new base
		// quantity, and a missing assist unit gives zero. Other directions write the stored
		// assistqty back as it was.
		if(ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor) ||
				ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
			DynamicObject assisUnit = orderEntry.getDynamicObject("assistunitid");
			if(assisUnit != null) {
				alterAssistQty = UnitConvertHelper.calculateDestQty(alterBaseQty, materialId, baseUnitId, assisUnit.getLong("id"));
			}else {
				alterAssistQty = BigDecimal.ZERO;
			}
		}
		setValue("baseqty", alterBaseQty, rowIndex);
		setValue("assistqty", alterAssistQty, rowIndex);
	}
	
	/**
	 * 用于多单位时的辅助数量转换，重新计算基本数量和数量
	*/
	public void calQtysByAssistQty(int rowIndex){
		// Rows without an item are left unchanged.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		if(item == null) return;
		String conversionfor = item.getString("conversionfor");
		BigDecimal qty = orderEntry.getBigDecimal("qty");
		BigDecimal baseQty = orderEntry.getBigDecimal("baseqty");
		
		// For FOR_EACH and FOR_MWASUREUNIT, assistqty is converted to qty and qty then to baseqty;
		// a missing unit or assist unit sets both to zero. Other directions write back the stored
		// values.
		if(ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor) ||
				ConversionDirection.FOR_MWASUREUNIT.getConversionFor().equals(conversionfor)) {
			
			DynamicObject unit = orderEntry.getDynamicObject("unit");
			if(unit != null) {
				BigDecimal assistQty = orderEntry.getBigDecimal("assistqty");
				DynamicObject assisUnit = orderEntry.getDynamicObject("assistunitid");
				if(assisUnit != null) {
					long materialId = orderEntry.getLong(String.join("_", "materialid", "id"));
					long baseUnitId = orderEntry.getLong(String.join("_", "baseunit", "id"));
					qty = UnitConvertHelper.calculateDestQty(assistQty, materialId, assisUnit.getLong("id"), unit.getLong("id"));
					baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unit.getLong("id"), baseUnitId);
				}else {
					qty = BigDecimal.ZERO;
					baseQty = BigDecimal.ZERO;
				}
			}else {
				qty = BigDecimal.ZERO;
				baseQty = BigDecimal.ZERO;
			}
		}
		setValue("qty", qty, rowIndex);
		setValue("baseqty", baseQty, rowIndex);
	}
	
	/**
	 * 用于多单位时基本数量转换，重新计算数量和辅助数量
	*/
	public void calQtysByBaseQty(int rowIndex){
		// Unlike the other two conversions, this one still runs when the row has no item.
		DynamicObject orderEntry = this.getRowInfo(rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		BigDecimal baseQty = orderEntry.getBigDecimal("baseqty");
		BigDecimal qty;
		DynamicObject unitDynObj = orderEntry.getDynamicObject("unit");
		long materialId = orderEntry.getLong(String.join("_", "materialid", "id"));
		long baseUnitId = orderEntry.getLong(String.join("_", "baseunit", "id"));
		// With no unit, qty takes the base quantity unchanged.
		if(unitDynObj != null) {
			qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, unitDynObj.getLong("id"));
		}else {
			qty = baseQty;
		}
		
		// A missing item is treated as FOR_ASSISTUNIT, so assistqty is still derived when an
		// assist unit id is set.
		String conversionfor = ConversionDirection.FOR_ASSISTUNIT.getConversionFor();
		if(item != null) {
			 conversionfor = item.getString("conversionfor");
		}
		BigDecimal assistQty = BigDecimal.ZERO;
		if(ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor) ||
				ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
			
			long assisUnitId = orderEntry.getLong(String.join("_", "assistunitid", "id"));
			// An assist unit id of zero or less leaves assistqty at zero.
			if(assisUnitId > 0) {
				assistQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, assisUnitId);
			}
		}
		
		setValue("qty", qty, rowIndex);
		setValue("assistqty", assistQty, rowIndex);
	}
}
