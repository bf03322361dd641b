/*
 * Records an operation log for every business key carried by an entity event. It hands the ids,
 * entity number and operation to BillOperateLogHelper and writes any non-empty message it returns
 * to the info log.
 */
package kd.occ.ocbase.business.helper.datafetchrule.eventservice;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.business.helper.datafetchrule.BillOperateLogHelper;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.StringUtils;

public class BillOperateLogPlugin implements IEventServicePlugin {

	private static final Log log = LogFactory.getLog(BillOperateLogPlugin.class);

	@Override
	public Object handleEvent(KDBizEvent evt) {
		// Events that are not entity events skip logging and go straight to the default handling.
		if (evt instanceof EntityEvent) {
			List<String> list = ((EntityEvent) evt).getBusinesskeys();// 选择的数据
			String enityNubmer = ((EntityEvent) evt).getEntityNumber();
			String operate = ((EntityEvent) evt).getOperation();
			// Business keys arrive as strings and are converted to Long ids before saving.
			Long[] srcBillIds = Convert.toLongArray(list.toArray(new String[list.size()]));
			String msg = BillOperateLogHelper.batchSaveBillOperateLog(srcBillIds, enityNubmer, operate);
			if (StringUtils.isNotEmpty(msg)) {
				log.info("BillOperateLogPlugin->handleEventfailinfo:" + msg);
			}
		}
		// This is the only return path, so the caller gets the default result even when saving
		// reported a message; such failures appear only in the log.
		return IEventServicePlugin.super.handleEvent(evt);
	}

}
