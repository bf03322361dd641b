// Stand-in for the platform's BOTP push (kd.bos.servicehelper.botp.ConvertServiceHelper): builds unsaved target bills from the
// selected source rows with the convert rule's field maps, one target row per source row, and records the row links.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

    /**
     * Unlike the platform's push, this runs no convert plugins and no grouping, so each source
     * bill gives one target bill; the rule's conditions are read only as arrays of property,
     * operator and value.
     */
    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        ConvertRuleElement rule = args.getRuleId() == null ? ConvertRuleCache.findRule(source, target) : ConvertRuleCache.loadRule(args.getRuleId());
        if (rule == null || !rule.isEnabled()) {
            throw new KDBizException(String.format("转换规则[%s]不存在或未启用。", args.getRuleId()));
        }
        String sourceEntry = rule.getLinkEntityPolicy().getSourceEntryKey();
        Long sourceTable = new ConvertDataService().loadTableDefine(source, sourceEntry).getTableId();
        Long targetTable = new ConvertDataService().loadTableDefine(target, rule.getTargetEntryKey()).getTableId();
        Map<Object, List<Object>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>()).add(row.getEntryPrimaryKeyValue());
        }
        ConvertOperationResult result = new ConvertOperationResult();
        for (Map.Entry<Object, List<Object>> bill : rowsByBill.entrySet()) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(bill.getKey(), source);
            SourceBillReport report = new SourceBillReport(bill.getKey(), src != null && src.containsProperty("billno") ? src.getString("billno") : String.valueOf(bill.getKey()));
            result.getBillReports().add(report);
            DynamicObject dest = null;
            for (Object rowId : bill.getValue()) {
                DynamicObject row = src == null ? null : src.getDynamicObjectCollection(sourceEntry).stream()
                        .filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(rowId))).findFirst().orElse(null);
                if (row == null || !inRange(rule, source, sourceEntry, bill.getKey(), rowId)) {
                    report.getLinkEntityRowReports().add(new SourceRowReport(row == null ? 0 : row.getInt("seq"),
                            String.format("不满足转换规则“%s”的条件，不能下推。", rule.getName())));
                    continue;
                }
                if (dest == null) {
                    dest = BusinessDataServiceHelper.newDynamicObject(target);
                    dest.set("id", DB.genLongId(target));
                    fill(dest, rule.getHeaderMap(), src, row, sourceEntry);
                    result.getTargets().add(dest);
                }
                DynamicObject destRow = dest.getDynamicObjectCollection(rule.getTargetEntryKey()).addNew();
                destRow.set("id", DB.genLongId(target));
                fill(destRow, rule.getEntryMap(), src, row, sourceEntry);
                BFTrackerServiceHelper.addLink(new BFRow(new BFRowId(sourceTable, (Long) src.getPkValue(), row.getLong("id")),
                        new BFRowId(targetTable, (Long) dest.getPkValue(), destRow.getLong("id"))), source, target);
            }
        }
        return result;
    }

    /** Whether the source row meets the rule's conditions, asked of the store. */
    private static boolean inRange(ConvertRuleElement rule, String source, String sourceEntry, Object billId, Object rowId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "=", billId));
        filters.add(new QFilter(sourceEntry + ".id", "=", rowId));
        for (Object c : rule.getConditions()) {
            JSONArray condition = (JSONArray) c;
            filters.add(new QFilter(condition.getString(0), condition.getString(1), condition.get(2)));
        }
        return !DataStore.ids(source, filters.toArray(new QFilter[0])).isEmpty();
    }

    /** Sets each mapped field from a source path (on the row when it starts with the source entry) or a 'constant'. */
    private static void fill(DynamicObject dest, Map<String, Object> map, DynamicObject src, DynamicObject row, String sourceEntry) {
        for (Map.Entry<String, Object> field : map.entrySet()) {
            String path = field.getValue().toString();
            Object value = path.startsWith("'") ? path.substring(1, path.length() - 1)
                    : path.startsWith(sourceEntry + ".") ? row.get(path.substring(sourceEntry.length() + 1)) : src.get(path);
            dest.set(field.getKey(), value);
        }
    }
}
