/*
 * Binds a return order to B2BReturnAlgorithm for direct calculation, inheriting every rule and
 * only setting the data and precision.
 */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 销售退货单算法：直接计算退货单数据包（无界面模型）
 */
public class B2BReturnAlgorithmForBotp extends B2BReturnAlgorithm {

	public B2BReturnAlgorithmForBotp(DynamicObject returnOrder) {
		this.dataEntity = returnOrder;
		this.initPrecision();
	}
}
