/*
 * Drives the helpers end to end through the platform's data services. The two saved sale orders
 * supply their primary keys to a save EntityEvent, which BillOperateLogPlugin.handleEvent receives
 * directly. Rows of ocdbd_billoperatelog are then read back. Next, a condition-match rule for
 * REBATETARGETOBJECT is saved, with one entry that matches on customer. Only after that save is
 * the filter built from an unsaved target object carrying a saved customer.
 */
package kd.occ.ocbase.example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelper;
import kd.occ.ocbase.business.helper.datafetchrule.eventservice.BillOperateLogPlugin;

/**
 * Saves a few sale orders, hands their save event to BillOperateLogPlugin as the business-event service would,
 * prints the operation marks written, then prints the condition-match filter of a rebate target.
 */
public class Example {

    /**
     * Builds the object from name/value pairs read two at a time, so an odd-length argument list
     * fails on the last name with ArrayIndexOutOfBoundsException, and saves it before returning
     * it.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static void main(String[] args) {
        List<String> keys = new ArrayList<>();
        for (String billNo : new String[]{"SO-001", "SO-002"}) {
            // The primary key is read after the save and turned into a string, because the event
            // carries business keys as strings.
            keys.add(String.valueOf(save("ocbsoc_saleorder", "billno", billNo).getPkValue()));
        }
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(keys);
        event.setEntityNumber("ocbsoc_saleorder");
        event.setOperation("save");
        new BillOperateLogPlugin().handleEvent(event);
        // A null filter reads every log row, so marks written before this run are printed too.
        for (DynamicObject mark : QueryServiceHelper.query("ocdbd_billoperatelog", "srcbillentity,srcbillid,operation,datatype", null)) {
            System.out.println("mark: " + mark.getString("srcbillentity") + " " + mark.getLong("srcbillid") + " "
                    + mark.getString("operation") + " " + mark.getString("datatype"));
        }

        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("ocdbd_conditionmatch");
        rule.set("sourceobject", ConditionMatchHelper.REBATETARGETOBJECT);
        rule.set("enable", "1");
        // The single entry maps the source's customer column to the matched customer column, with
        // isglobalcol set and matchmode "1" as given.
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("sourcecol", "customer");
        entry.set("isglobalcol", true);
        entry.set("matchcol", "customer");
        entry.set("matchmode", "1");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // The target itself is never saved; only its customer field is filled, with a customer
        // saved just before.
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(ConditionMatchHelper.REBATETARGETOBJECT);
        target.set("customer", save("bd_customer", "number", "C001", "name", "客户一"));
        System.out.println("rebate-target filter: " + ConditionMatchHelper.buildConditionMatchHeaderFilter(target));
    }
}
