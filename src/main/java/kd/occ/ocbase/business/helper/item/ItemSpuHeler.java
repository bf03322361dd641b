/*
 * Builds a batch of numbers from the coding rule of ocdbd_spu_map for one SPU id.
 */
package kd.occ.ocbase.business.helper.item;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * SPU辅助
 */

public class ItemSpuHeler {

	private ItemSpuHeler() {
	}
	
	
	/**
	 * 批量获取出款号
	 * @param supId
	 * @param count
	 * @return
	 */
	public static String[] getBatchSpuMapNumber(long supId,int count) {
		// A new object is built here only so the coding rule can read its fields. It is not saved.
		DynamicObject spuMapDynObj = BusinessDataServiceHelper.newDynamicObject("ocdbd_spu_map");
		DynamicObjectUtils.setDynamicObjectLPkValue(spuMapDynObj, "spuid", supId);
		// References are loaded after spuid is set, so a rule that uses the referenced SPU's
		// properties can resolve them.
		BusinessDataServiceHelper.loadRefence(new DynamicObject[] {spuMapDynObj}, spuMapDynObj.getDynamicObjectType());
		// count sets how many numbers the returned array holds.
		return CodeRuleServiceHelper.getBatchNumber("ocdbd_spu_map", spuMapDynObj, null,count);
	}

}
