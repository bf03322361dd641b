/*
 * Builds a Markdown change log and a JSON change summary by comparing an original bill with its
 * change bill. compareSrcBillNXBill writes the header lines and a table of changed head fields.
 * For each child entity that has a mapping, it calls genMDFormatString, which writes the column
 * header and runs CompareEntryMd once for entries directly under the bill, or once per parent row
 * for sub-entries. CompareEntryMd uses compareField to find differences and
 * displayCompareFieldValue and displayFieldValue to render cells. All entry sections share one
 * list of changed-cell maps, which the caller serializes at the end.
 */
package kd.occ.ocbase.business.helper.changemodel;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.occ.ocbase.common.enums.changemodel.BizChangeTypeEnum;
import kd.occ.ocbase.common.enums.changemodel.ChangeTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;

/**
 * XBillLoglHelper
 * @descricao 日志辅助类-单据变更日志
 */
public class XBillLoglHelper {


    /**
     * compareSrcBillNXBill
     *
     * @param srcBill     原单
     * @param XBill       变更单
     * @param xBillEntryAndField 分录标识对应的源分录ID字段与变更类型字段
     * @return
     */
    public static Map<String, String> compareSrcBillNXBill(DynamicObject srcBill, DynamicObject XBill, Map<String, Map<String, String>> xBillEntryAndField) {
        // If either bill is null the method returns null, not an empty map, so callers must check
        // for null.
        if (srcBill == null || XBill == null) {
            return null;
        }
        // Keys in rs: the bill entity name holds the head-only text, each logged entry name holds
        // its own section, "mdText" grows into the full text, and "xbillchangejson" holds the JSON
        // summary.
        HashMap<String, String> rs = new HashMap<>();
        // changeHeads collects the names of changed head fields; ChangeEntrys is filled by
        // CompareEntryMd across every entry section.
        List<String> changeHeads = new ArrayList(0);
        List<Map<String, Object>> ChangeEntrys = new ArrayList(0);
        // The list of loggable head fields comes from the change bill's type, and each field is
        // read from both bills by the same key.
        String[] billfields = ChangeModelHelper.getCanLogProperty(XBill.getDynamicObjectType());
        StringBuilder billMD = new StringBuilder();
        // The title uses the original bill's display name and billno, while the metadata lines
        // that follow are read from the change bill.
        billMD.append(String.format(ResManager.loadKDString("### %1$s【%2$s】变更情况 ###", "XBillLoglHelper_12", "occ-ocbase-business"), srcBill.getDataEntityType().getDisplayName(), srcBill.getString("billno")));
        billMD.append("\n --- \n");
        billMD.append(String.format(ResManager.loadKDString("> 变更人：%1$s  ", "XBillLoglHelper_13", "occ-ocbase-business"), displayFieldValue("modifier", XBill.get("modifier"))));
        billMD.append("\n");
        billMD.append(String.format(ResManager.loadKDString("> 变更时间：%1$s  ", "XBillLoglHelper_14", "occ-ocbase-business"), displayFieldValue("changebizdate", XBill.get("changebizdate"))));
        billMD.append("\n");
        billMD.append(String.format(ResManager.loadKDString("> 变更版本：%1$s  ", "XBillLoglHelper_15", "occ-ocbase-business"), XBill.get("version")));
        billMD.append("\n");
        billMD.append(String.format(ResManager.loadKDString("> 变更原因：%1$s  ", "XBillLoglHelper_16", "occ-ocbase-business"), XBill.get("changereason")));
        billMD.append("\n");
        billMD.append(ResManager.loadKDString("#### 变更内容 ####", "XBillLoglHelper_17", "occ-ocbase-business"));
        billMD.append("\n");
        billMD.append(ResManager.loadKDString("|字段名称|原值|变更值|", "XBillLoglHelper_18", "occ-ocbase-business"));
        billMD.append("\n --- \n");
        // The isNull check lets a null field list produce no head rows instead of throwing.
        for (int fi = 0; fi < (CommonUtils.isNull(billfields) ? 0 : billfields.length); fi++) {
            // An exception on one field is swallowed, so only that field's row is skipped and the
            // loop goes on to the next field.
            try {
                String fieldAlias = null;
                String srcValue = null;
                String newValue = null;
                Object srcField = srcBill.get(billfields[fi]);
                Object newField = XBill.get(billfields[fi]);
                // compareField returns true when the values are equal, so only changed fields get
                // a row; for example, BigDecimal 1.0 against 1.00 counts as equal and produces no
                // row.
                if (!XBillLoglHelper.compareField(srcField, newField)) {
                    //单据字段
                    changeHeads.add(billfields[fi]);
                    fieldAlias = MetaDataHelper.getPropertyAlias(srcBill.getDataEntityType(), billfields[fi]);
                    srcValue = XBillLoglHelper.displayFieldValue(billfields[fi], srcField);
                    newValue = XBillLoglHelper.displayFieldValue(billfields[fi], newField);
                    // Each row reads like "|Qty |1.000000 |2.000000|", with a space after the
                    // alias and after the original value.
                    billMD.append('|').append(fieldAlias).append(' ').append('|').append(srcValue).append(' ').append('|').append(newValue).append("|\n");
                }
            } catch (Exception e) {
            }
        }
        // The head-only text is stored under the entity name before "mdText" has the entry
        // sections appended to it.
        rs.put(XBill.getDataEntityType().getName(), billMD.toString());
        rs.put("mdText", billMD.toString());
        List<EntityType> entryEntities = ChangeModelHelper.getChildEntities(XBill.getDataEntityType());
        for (EntityType entryEntity : entryEntities
        ) {
            //跳过未配置字段映射的分录
            if (null == xBillEntryAndField.get(entryEntity.getName())) {
                continue;
            }
            //生成明细字段列表
            String[] canLogProperty = ChangeModelHelper.getCanLogProperty(XBill.getDataEntityType(), entryEntity.getName());
            // An entry with no loggable properties produces no section and no key in rs.
            if (CommonUtils.isNull(canLogProperty)) {
                continue;
            }
            StringBuilder sb = new StringBuilder(500);
            sb.append("\n ");
            sb.append(String.format(ResManager.loadKDString("####%1$s变更内容####", "XBillLoglHelper_20", "occ-ocbase-business"), entryEntity.getDisplayName()));
            sb.append("\n");
            // The same entry name is passed for both bills, so entry keys must match between the
            // original and change bill types.
            String billEntryMD = genMDFormatString(srcBill, XBill, entryEntity.getName(), entryEntity.getName(), canLogProperty, xBillEntryAndField.get(entryEntity.getName()).get("srcid"), xBillEntryAndField.get(entryEntity.getName()).get("changetype"), ChangeEntrys);
            sb.append(billEntryMD);
            billEntryMD = sb.toString();
            rs.put(entryEntity.getName(), billEntryMD);
            // The section is appended to the running full text, so sections appear in the order
            // that getChildEntities returns them.
            rs.put("mdText", rs.get("mdText") + billEntryMD);
        }
        JSONObject jsonOb = new JSONObject();
        // heads and entrys are each serialized to a JSON string and then stored as string values,
        // so a consumer must parse them twice.
        jsonOb.put("heads", SerializationUtils.toJsonString(changeHeads));
        jsonOb.put("entrys", SerializationUtils.toJsonString(ChangeEntrys));
        rs.put("xbillchangejson", jsonOb.toJSONString());
        return rs;
    }

    /**
     * genMDFormatString
     *
     * @param oldBill
     * @param newBill
     * @param entryName
     * @param billEntryFields
     * @return
     */
    public static String genMDFormatString(DynamicObject oldBill, DynamicObject newBill, String entryName, String xEntryName, String[] billEntryFields, String SrcBillEntryID, String EntryChangeType, List<Map<String, Object>> ChangeEntrys) {
        // Builds the header row: for example, fields qty and price with aliases Qty and Price give
        // "\n|Qty|Price|".
        StringBuilder billEntryMD = new StringBuilder("\n|");
        IDataEntityType srcBilldt = oldBill.getDataEntityType();
        for (int fi = 0; fi < billEntryFields.length; fi++) {
            billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt, entryName, billEntryFields[fi]));
            billEntryMD.append('|');
        }
        // The casts require both bills' types to be MainEntityType.
        MainEntityType sem = (MainEntityType) oldBill.getDataEntityType();
        EntityType oete = sem.getAllEntities().get(entryName);
        MainEntityType xem = (MainEntityType) newBill.getDataEntityType();
        EntityType nete = xem.getAllEntities().get(entryName);
        // If the entry's parent is the change bill itself, its rows are compared directly with
        // parentIndex 0; otherwise the entry is a sub-entry and its parent rows are walked.
        if (nete.getParent().getName().equalsIgnoreCase(xem.getName())) {
            DynamicObjectCollection oldBillEntrys = oldBill.getDynamicObjectCollection(entryName);
            DynamicObjectCollection newBillEntrys = newBill.getDynamicObjectCollection(xEntryName);
            CompareEntryMd(newBillEntrys, oldBillEntrys, billEntryFields, SrcBillEntryID, EntryChangeType, ChangeEntrys, billEntryMD, 0);
        } else {
            DynamicObjectCollection oldBillEntrys = oldBill.getDynamicObjectCollection(oete.getParent().getName());
            DynamicObjectCollection newBillEntrys = newBill.getDynamicObjectCollection(nete.getParent().getName());

            // Parent rows are paired by position i, so the change bill needs at least as many
            // parent rows as the original, in the same order. The change bill's parent seq is
            // passed as parentIndex.
            for (int i = 0; i < oldBillEntrys.size(); i++) {
                DynamicObjectCollection oldBillDetails = oldBillEntrys.get(i).getDynamicObjectCollection(oete.getName());
                DynamicObjectCollection newBillDetails = newBillEntrys.get(i).getDynamicObjectCollection(nete.getName());
                int index = newBillEntrys.get(i).getInt("seq");
                CompareEntryMd(newBillDetails, oldBillDetails, billEntryFields, SrcBillEntryID, EntryChangeType, ChangeEntrys, billEntryMD, index);
            }
        }


        return billEntryMD.toString();
    }

    /**
     * 变更前后明细行数据对比，生成MD语句
     *
     * @param newBillEntrys
     * @param oldBillEntrys
     * @param billEntryFields
     * @param SrcBillEntryID
     * @param EntryChangeType
     * @param ChangeEntrys
     * @param billEntryMD
     * @param parentIndex
     */
    public static void CompareEntryMd(DynamicObjectCollection newBillEntrys, DynamicObjectCollection oldBillEntrys, String[] billEntryFields, String SrcBillEntryID, String EntryChangeType, List<Map<String, Object>> ChangeEntrys, StringBuilder billEntryMD, int parentIndex) {
        // A null or empty new collection writes nothing, not even the alignment row.
        if (CommonUtils.isNull(newBillEntrys)) return;
        // The ":-:|" alignment row is written only once per builder. Because one builder is shared
        // across all parent rows of an entry, only the first non-empty call adds it.
        if (billEntryMD.indexOf(":-:|") < 0) {
            billEntryMD.append("\n|");
            for (int fi = 0; fi < billEntryFields.length; fi++) {
                billEntryMD.append(":-:|");
            }
        }
        // The method makes three passes, for updated, added and cancelled rows in that order, so
        // the output is grouped by change type rather than by seq.
        for (int i = 0; i < newBillEntrys.size(); i++) {
            DynamicObject newBillEntry = newBillEntrys.get(i);
            Long srcBillEntryID = newBillEntry.getLong(SrcBillEntryID);
            if (!ChangeTypeEnum.UPDATE.getValue().equals(newBillEntry.get(EntryChangeType)))
                continue;

            // Each updated row scans every old row for a primary key equal to its source entry id;
            // the cast on the next line requires Long primary keys.
            for (int j = 0; j < oldBillEntrys.size(); j++) {
                DynamicObject oldBillEntry = oldBillEntrys.get(j);
                Long oldBillEntryID = (Long) oldBillEntry.getPkValue();

                if (srcBillEntryID.longValue() == oldBillEntryID.longValue()) {
                    StringBuilder rowMD = new StringBuilder("\n|");
                    boolean isChange = false;
                    for (int fi = 0; fi < billEntryFields.length; fi++) {
                        // A field missing on either row is skipped without a cell, so such a row
                        // can have fewer cells than the header.
                        if (CommonUtils.checkPropertyIsExist(oldBillEntry, billEntryFields[fi]) && CommonUtils.checkPropertyIsExist(newBillEntry, billEntryFields[fi])) {
                            Object srcField = oldBillEntry.get(billEntryFields[fi]);
                            Object newField = newBillEntry.get(billEntryFields[fi]);
                            if (!XBillLoglHelper.compareField(srcField, newField)) {
                                // A changed cell shows "old >> **new**", while an unchanged cell
                                // in the same row shows only the new value.
                                rowMD.append(displayCompareFieldValue(srcField, newField));
                                rowMD.append('|');
                                isChange = true;

                                // One map is recorded per changed cell, giving the entry entity
                                // name, field, the row's seq, and the parent seq (0 for top-level
                                // entries).
                                Map<String, Object> changeMap = new HashMap<String, Object>(0);
                                changeMap.put("entryKey", newBillEntry.getDataEntityType().getName());
                                changeMap.put("entryField", billEntryFields[fi]);
                                changeMap.put("index", newBillEntry.getInt("seq"));
                                changeMap.put("supindex", parentIndex);
                                ChangeEntrys.add(changeMap);
                            } else {
                                rowMD.append(displayFieldValue(billEntryFields[fi], newField));
                                rowMD.append('|');
                            }
                        }
                    }
                    // An updated row with no differing field is left out of the Markdown.
                    if (isChange) {
                        billEntryMD.append(rowMD);
                    }
                }
            }

        }

        for (int i = 0; i < newBillEntrys.size(); i++) {
            DynamicObject newBillEntry = newBillEntrys.get(i);
            if (!ChangeTypeEnum.ADDNEW.getValue().equals(newBillEntry.get(EntryChangeType)))
                continue;

            // Added rows wrap every cell in "*" for italics, and every field is recorded in
            // ChangeEntrys whatever its value; this pass does not check whether the property
            // exists.
            billEntryMD.append("\n|");
            for (int fi = 0; fi < billEntryFields.length; fi++) {
                Object newField = newBillEntry.get(billEntryFields[fi]);
                billEntryMD.append('*');
                billEntryMD.append(displayFieldValue(billEntryFields[fi], newField));
                billEntryMD.append("*|");
                Map<String, Object> changeMap = new HashMap<String, Object>(0);
                changeMap.put("entryKey", newBillEntry.getDataEntityType().getName());
                changeMap.put("entryField", billEntryFields[fi]);
                changeMap.put("index", newBillEntry.getInt("seq"));
                changeMap.put("supindex", parentIndex);
                ChangeEntrys.add(changeMap);
            }
        }
        for (int i = 0; i < newBillEntrys.size(); i++) {
            DynamicObject newBillEntry = newBillEntrys.get(i);
            if (!ChangeTypeEnum.CANCEL.getValue().equals(newBillEntry.get(EntryChangeType)))
                continue;

            // Cancelled rows are struck through with "~~" and show values from the change bill
            // row; every field is recorded, as for added rows.
            billEntryMD.append("\n|");
            for (int fi = 0; fi < billEntryFields.length; fi++) {
                Object newField = newBillEntry.get(billEntryFields[fi]);
                billEntryMD.append("~~");
                billEntryMD.append(displayFieldValue(billEntryFields[fi], newField));
                billEntryMD.append("~~|");
                Map<String, Object> changeMap = new HashMap<String, Object>(0);
                changeMap.put("entryKey", newBillEntry.getDataEntityType().getName());
                changeMap.put("entryField", billEntryFields[fi]);
                changeMap.put("index", newBillEntry.getInt("seq"));
                changeMap.put("supindex", parentIndex);
                ChangeEntrys.add(changeMap);
            }
        }
    }


    /**
     * compareField 判断原值与新值是否相同，相同返回true
     *
     * @param srcField 原值
     * @param newField 新值
     * @return
     */
    public static boolean compareField(Object srcField, Object newField) {
        // Checks run in order: both null, both empty locale values, numeric compareTo for
        // BigDecimal, primary key for DynamicObject, equals in both directions, then toString. One
        // null and one non-null value ends as false.
        if (srcField == null && newField == null) {
            return true;
        }
        if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue) srcField).isEmpty()
                && newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty()) {
            return true;
        }
        // compareTo ignores scale, so 2.50 and 2.5 count as equal here even though
        // BigDecimal.equals would say otherwise.
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal
                && ((BigDecimal) srcField).compareTo((BigDecimal) newField) == 0) {
            return true;
        }
        if (srcField instanceof DynamicObject && newField instanceof DynamicObject
                && Objects.equals(((DynamicObject) srcField).getPkValue(), ((DynamicObject) newField).getPkValue())) {
            return true;
        }
        // Two DynamicObjects with different primary keys return false here, before the toString
        // fallback could match them.
        if (srcField instanceof DynamicObject && newField instanceof DynamicObject
                && !Objects.equals(((DynamicObject) srcField).getPkValue(), ((DynamicObject) newField).getPkValue())) {
            return false;
        }
        if (newField != null && newField.equals(srcField)) {
            return true;
        }
        if (srcField != null && srcField.equals(newField)) {
            return true;
        }
        // The toString fallback treats values of different types as equal when their text matches;
        // for example, Integer 5 and Long 5 both give "5".
        if (srcField != null && newField != null && srcField.toString().equals(newField.toString())) {
            return true;
        }

        return false;
    }

    /**
     * displayCompareFieldValue
     *
     * @param srcField
     * @param newField
     * @return
     */
    public static String displayCompareFieldValue(Object srcField, Object newField) {
        // Equal values render as an empty string, judged by a subset of compareField's checks;
        // CompareEntryMd calls this method only after compareField reports a difference.
        if (srcField == null && newField == null) {
            return "";
        }
        if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue) srcField).isEmpty()
                && newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty()) {
            return "";
        }
        if (newField != null && newField.equals(srcField)) {
            return "";
        }
        if (srcField != null && srcField.equals(newField)) {
            return "";
        }
        // Numeric changes get an arrow: 3 to 5 gives "3.000000 >> **5.000000**&uarr;" and 5 to 3
        // ends with "&darr;".
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
            if (((BigDecimal) srcField).compareTo((BigDecimal) newField) == 0) {
                return "";
            } else {
                if (((BigDecimal) srcField).compareTo((BigDecimal) newField) < 0) {
                    return displayFieldValue(null, srcField) + " >> **" + displayFieldValue(null, newField) + "**&uarr;";
                } else if (((BigDecimal) srcField).compareTo((BigDecimal) newField) > 0) {
                    return displayFieldValue(null, srcField) + " >> **" + displayFieldValue(null, newField) + "**&darr;";
                }
            }
        }

        // Other values render as "old >> **new**", and a null side shows as empty text.
        return displayFieldValue(null, srcField) + " >> **" + displayFieldValue(null, newField) + "**";
    }

    /**
     * displayFieldValue
     *
     * @param newFieldName
     * @param newField
     * @return
     */
    public static String displayFieldValue(String newFieldName, Object newField) {
        if (newField == null) {
            return "";
        } else if (newFieldName != null && newFieldName.indexOf("changetype") > 0) {
            return BizChangeTypeEnum.getName((String) newField);
        } else if (newField instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) newField;
            // The value goes through double and the "#.000000" pattern, giving six decimals with
            // no leading zero: 0.5 becomes ".500000".
            DecimalFormat df = new DecimalFormat("#.000000");
            return df.format(b.doubleValue());
        } else if (newField instanceof java.util.Date) {
            java.util.Date d = (java.util.Date) newField;
            // Only the date is shown and the time of day is dropped; a new formatter is created on
            // each call.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            return df.format(d);
        } else if (newField instanceof Boolean) {
            Boolean b = (Boolean) newField;
            // Booleans render as the literal English "Yes" or "No" and are not loaded through
            // ResManager.
            return b.booleanValue() ? "Yes" : "No";
        } else if (newField instanceof DynamicObject) {
            DynamicObject dyo = (DynamicObject) newField;
            if (dyo.getDataEntityType() instanceof BasedataEntityType) {
                // Material sales and purchase info show the name of their masterid object,
                // operators show the name of their operatorid object, and both linkman types show
                // contactperson.
                if ("bd_materialsalinfo".equals(dyo.getDataEntityType().getName())
                        || "bd_materialpurchaseinfo".equals(dyo.getDataEntityType().getName())) {
                    return dyo.getDynamicObject("masterid").getString("name");
                } else if ("bd_operator".equals(dyo.getDataEntityType().getName())) {
                    return dyo.getDynamicObject("operatorid").getString("name");
                } else if ("bd_supplierlinkman".equals(dyo.getDataEntityType().getName())) {
                    return dyo.getString("contactperson");
                } else if ("bd_customerlinkman".equals(dyo.getDataEntityType().getName())) {
                    return dyo.getString("contactperson");
                } else {
                    // Other base data shows name if that property exists, else number, else id.
                    DataEntityPropertyCollection propertys = dyo.getDataEntityType().getProperties();
                    String disPlayname = "";
                    if (propertys.containsKey("name")) {
                        disPlayname = dyo.getString("name");
                    } else if (propertys.containsKey("number")) {
                        disPlayname = dyo.getString("number");
                    } else {
                        disPlayname = dyo.getString("id");
                    }
                    return disPlayname;
                }
            } else {
                // A DynamicObject that is not base data falls back to its toString output.
                return dyo.toString();
            }
        } else {
            return newField.toString();
        }
    }

}
