/*
 * Applies the bill algorithm directly to a sale-order DynamicObject. The constructor binds the
 * order and initializes precision before any calculation runs. The overrides then supply the sale
 * order's receipt entry and its discount, actual-amount and total rules.
 */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 销售订单算法：直接计算销售订单数据包（无界面模型）
 */
public class B2BOrderAlgorithmForBotp extends AbstractBillAlgorithm {

	public B2BOrderAlgorithmForBotp(DynamicObject saleOrder) {
		this.dataEntity = saleOrder;
		this.initPrecision();
	}

	@Override
	protected DynamicObjectCollection getRecEntryDynColl() {
		return this.dataEntity.getDynamicObjectCollection("recentryentity");
	}

	/**
	 * 折扣额 = 直降金额 + 促销优惠 + 收款折扣，并计算折前含税金额
	 */
	@Override
	protected void calDiscountAmount(int i) {
		this.calSaleOrderDiscountAmount(i);
		this.calSaleOrderBeforeTaxAmount(i);
	}

	/**
	 * 实际含税金额 = 含税金额 - 关闭含税金额
	 */
	@Override
	protected void calSaleOrderActualTaxAmount(int i) {
		// Example: taxamount 100 and closetaxamount 30 give actualtaxamount 70; an empty value
		// counts as 0.
		this.setValue("actualtaxamount", this.getNullToZero("taxamount", i).subtract(this.getNullToZero("closetaxamount", i)), i);
	}

	@Override
	public void calTotalFields() {
		this.calSaleOrderTotalFields();
	}
}
