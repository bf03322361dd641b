/*
 * Fills derived columns of each dataset row during an algox map step, driven by per-rule settings
 * in the column parameter. For every row, formula settings run first and then condition settings,
 * each only for the rule whose id equals the row's algox_ruleid column. After that, for two
 * destination entities, the source bill id and entry id columns are copied from fixed fields.
 * Column positions are resolved once in the constructor into indexsMap and srcIdIndexMap, and map
 * reuses them for every row.
 */
package kd.occ.ocbase.business.helper.datafetchrule.datasetx;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.business.helper.datafetchrule.ColumnMapParam;
import kd.occ.ocbase.common.pagemodel.ocmem.OcmemBudgetdatapool;
import kd.occ.ocbase.common.util.ColMapUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.TransformUtil;

/**
 * @Description 根据取数规则及取值方案设置列值function
 */
public class ColumnMapFunc extends MapFunction {

    private static final long serialVersionUID = 1000000099111L;

    /**
     * Used both to resolve column indexes and, unchanged, as the output layout, so map may only
     * rewrite existing columns.
     */
    private RowMeta rowMeta;

    /**
     * Keyed by fetch rule id: column name to position for algox_ruleid, algox_srcbillentity and
     * every property that rule's formula or condition settings write.
     */
    private Map<Long, Map<String, Integer>> indexsMap;

    // 取值设置参数
    ColumnMapParam columnParam;

    // 目标单据标识及来源单据id列索引
    private Map<String, Integer> srcIdIndexMap;

    /**
     * columnParam must be assigned before buildIndexs runs, because the per-rule index map is
     * built from its formula and condition maps.
     */
    public ColumnMapFunc(RowMeta rowMeta, ColumnMapParam columnParam) {
        this.rowMeta = rowMeta;
        this.columnParam = columnParam;
        indexsMap = buildIndexs();
        srcIdIndexMap = buildSrcIdIndexs();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        // Formulas are applied before conditions, so condition filters in the same row see values
        // the formulas just wrote. A property set by both ends with the condition result whenever
        // its condition string is non-empty.
        setValueByFormula(rowX);
        setValueByConditon(rowX);
        // 特定目标单据从对应字段回填来源单据id及分录id
        int index = srcIdIndexMap.get("algox_destbillentity");
        if ("ocmem_budgetdatapool".equals(rowX.getString(index))) {
            rowX.set(srcIdIndexMap.get("algox_srcbillid"),
                    rowX.get(rowMeta.getFieldIndex(OcmemBudgetdatapool.EF_srcbillid_query)));
            rowX.set(srcIdIndexMap.get("algox_srcbillentryid"),
                    rowX.get(rowMeta.getFieldIndex(OcmemBudgetdatapool.EF_srcbillentryid_query)));
        }else if ("occpibc_rebatebasetab".equals(rowX.getString(index))) {
            rowX.set(srcIdIndexMap.get("algox_srcbillid"),
                    rowX.get(rowMeta.getFieldIndex("srcbillid")));
            rowX.set(srcIdIndexMap.get("algox_srcbillentryid"),
                    rowX.get(rowMeta.getFieldIndex("srcbillentryid")));
        }
        return rowX;
    }

    /**
     * 取数规则及取值方案设置列值（按公式）
     * 
     * @param rowX
     */
    private void setValueByFormula(RowX rowX) {

        Map<String, Integer> rowIndexMap;
        int masterIndex;

        MainEntityType mainEntityType;
        // Every rule is scanned for every row; only the entry whose key equals the row's rule id
        // writes anything. Example: a row with rule id 7 is skipped by rule 5's entry and handled
        // by rule 7's.
        for (Entry<Long, Map<String, String>> row : columnParam.getFormulaMap().entrySet()) {
            rowIndexMap = indexsMap.get(row.getKey());

            masterIndex = rowIndexMap.get("algox_ruleid");
            if (rowX.getLong(masterIndex).compareTo(row.getKey()) == 0) {

                mainEntityType = MetadataServiceHelper
                    .getDataEntityType(rowX.getString(rowIndexMap.get("algox_srcbillentity")));

                for (Entry<String, String> value : row.getValue().entrySet()) {

                    String propertyName = value.getKey();
                    String formualValue = value.getValue();

                    String fullPropName = ColMapUtil.getFullPropName(mainEntityType, formualValue);

                    Object value_tmp = null;
                    // A formula that resolves to a full property name of the source entity is not
                    // evaluated here, so that column keeps its current value. Only unresolved
                    // expressions are evaluated, and their result is written without type
                    // conversion.
                    if (StringUtils.isEmpty(fullPropName)) {
                        value_tmp = getExpressionValue(rowX, rowIndexMap, formualValue);
                        rowX.set(rowIndexMap.get(propertyName), value_tmp);
                    }

                }
            }
        }

    }

    /**
     * 取数规则及取值方案设置列值（按条件）
     * 
     * @param rowX
     */
    private void setValueByConditon(RowX rowX) {
        Map<String, Integer> rowIndexMap;
        int masterIndex;

        MainEntityType mainEntityType;

        for (Entry<Long, Map<String, String>> row : columnParam.getConditionMap().entrySet()) {
            rowIndexMap = indexsMap.get(row.getKey());

            masterIndex = rowIndexMap.get("algox_ruleid");

            if (rowX.getLong(masterIndex).compareTo(row.getKey()) == 0) {

                mainEntityType = MetadataServiceHelper
                    .getDataEntityType(rowX.getString(rowIndexMap.get("algox_srcbillentity")));

                for (Entry<String, String> value : row.getValue().entrySet()) {

                    String propertyName = value.getKey();

                    Object target = null;
                    // An empty condition string leaves the column untouched. Otherwise the
                    // selected value, which is null when no condition matched, is converted to the
                    // column's declared data type before it is written.
                    if (StringUtils.isNotEmpty(value.getValue())) {
                        target = getValueByConditon(rowX, value.getValue(), rowIndexMap, mainEntityType);

                        int proIndex = rowIndexMap.get(propertyName);

                        rowX.set(proIndex, rowMeta.getField(proIndex).getDataType().convertValue(target));
                    }

                }
            }
        }
    }

    /**
     * Combines the common function types with those from ConvertFuncLoader, then instantiates only
     * the names the expression uses. Names missing from the library are skipped without error. A
     * new library is built on each call, so this happens for every expression evaluated.
     */
    private BOSUDFunction[] createUdFunctions(Set<String> funcs) {
        BOSExpressionContext expContext = new BOSExpressionContext(null);
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
        functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
        functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
        FunctionManage funcLib = FunctionManage.get(functionTypes);
        List<BOSUDFunction> instances = new ArrayList<>(16);
        Iterator<String> funcIterator = funcs.iterator();
        while (funcIterator.hasNext()) {
            String funcName = funcIterator.next();
            if (funcLib.getFuncMap().containsKey(funcName)) {
                BOSUDFunction instance = ((BOSUDFunction) funcLib.getFuncMap().get(funcName)).getInstance(expContext);
                instances.add(instance);
            }
        }
        return instances.toArray(new BOSUDFunction[0]);
    }

    private Object getExpressionValue(RowX rowX, Map<String, Integer> indexs, String formulaStr) {
        BOSExpression bosExpression = new BOSExpression(formulaStr);
        Map<String, Object> ctx = new HashMap<>(indexs.size());

        for (Entry<String, Integer> row : indexs.entrySet()) {
            Object varValue = rowX.get(row.getValue());

            // Dotted column names are also exposed under the part after the first dot. Example:
            // column entry.qty holding 3 yields ctx keys entry.qty, qty and qty.id, all set to 3.
            // Two columns with the same short name overwrite each other in map iteration order.
            String[] strs = row.getKey().split("\\.");
            String str = row.getKey();
            if (strs.length > 1) {
                 str = strs[1];
                 ctx.put(row.getKey(),varValue);
            }
            ctx.put(str, varValue);

            String idStr = String.join(".", str, "id");
            // The .id alias is added only when the key is absent. A real column named x.id stores
            // its own value under that key regardless of order, so it always wins over the alias
            // made for x.
            if (!ctx.containsKey(idStr)) {
                ctx.put(idStr, varValue);
            }

        }

        BOSUDFunction[] functions = createUdFunctions(bosExpression.getFuncs());
        Object obj = null;
        // Any evaluation failure, such as a parse error or an unknown function, surfaces as a
        // business exception carrying the localized message that only common functions are
        // supported.
        try {
            obj = FormulaEngine.execExcelFormula(bosExpression.getExpr(), ctx, functions);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("取值公式只支持通用函数配置。", "ColumnMapFunc_0", "occ-ocbase-business", new Object[0]));
        }
        return obj;
    }

    /***
     * 根据所配置条件获取值
     * 
     * @param rowX
     * @param conditionFormual
     * @param rowIndexMap
     * @param mainEntityType
     * @return
     */
    private Object getValueByConditon(RowX rowX, String conditionFormual, Map<String, Integer> rowIndexMap,
        MainEntityType mainEntityType) {
        Object obj = null;
        // The condition string is a JSON array of objects with filterstr, ifconstant and formula.
        // Entries are tried in order and the first true filter decides the value; later entries
        // are ignored, and null is returned when none match.
        JSONArray jsonArray = JSON.parseArray(conditionFormual);

        for (Object jObj : jsonArray) {
            JSONObject jsonObj = (JSONObject)jObj;
            String formulaStr = jsonObj.getString("filterstr");

            // The filter result is unboxed to boolean, so a filter yielding null throws
            // NullPointerException and a non-Boolean result throws ClassCastException.
            boolean isMatch = (boolean)getExpressionValue(rowX, rowIndexMap, formulaStr);

            if (isMatch) {
                // ifconstant must be present: unboxing a missing value throws. Only 1 marks a
                // constant.
                int ifConstant = jsonObj.getInteger("ifconstant");
                String formualValue = jsonObj.getString("formula");
                // 如果是常量，则直接设置
                if (ifConstant == 1) {
                    // The constant is returned as the raw string; setValueByConditon converts it
                    // to the column's type.
                    obj = formualValue;
                } else {
                    // 能解析为完整属性名时按完整属性名取值，否则按原公式取值
                    String fullPropName = ColMapUtil.getFullPropName(mainEntityType, formualValue);
                    formualValue = StringUtils.isNotEmpty(fullPropName) ? fullPropName : formualValue;

                    obj = getExpressionValue(rowX, rowIndexMap, formualValue);
                }
                break;
            }
        }

        return obj;
    }

    /**
     * 构造公式字段索引Map
     * 
     * @return 取数规则关联公式字段索引Map
     */
    private Map<Long, Map<String, Integer>> buildIndexs() {
        // Formula rules are indexed first and condition rules are merged in afterwards. A rule id
        // present in both maps therefore ends with a single index map covering the properties of
        // both.
        int size = columnParam.getFormulaMap().size() + columnParam.getConditionMap().size();
        Map<Long, Map<String, Integer>> ruleIndexMap = new HashMap<>(size);
        setRuleIndexMap(ruleIndexMap, columnParam.getFormulaMap());
        setRuleIndexMap(ruleIndexMap, columnParam.getConditionMap());
        return ruleIndexMap;
    }

    private Map<String, Integer> buildSrcIdIndexs() {
        // These three fixed columns are all that map needs for copying source ids.
        Set<String> columnsSet = new HashSet<>(2);
        columnsSet.add("algox_destbillentity");
        columnsSet.add("algox_srcbillid");
        columnsSet.add("algox_srcbillentryid");
        return TransformUtil.buildIndexs(rowMeta, columnsSet);
    }

    /**
     * 构造单一规则关联的字段
     * 
     * @param ruleIndexMap 取数规则标识列列表
     * @param ruleFieldMap 取值规则关联数据
     */
    private void setRuleIndexMap(Map<Long, Map<String, Integer>> ruleIndexMap,
        Map<Long, Map<String, String>> ruleFieldMap) {
        Map<String, Integer> indexMap;
        Set<String> columns;
        Set<String> defaultColumns = new HashSet<>(4);
        defaultColumns.add("algox_ruleid");
        defaultColumns.add("algox_srcbillentity");
        for (Entry<Long, Map<String, String>> row : ruleFieldMap.entrySet()) {
            // 规则已有索引时只补充缺少的字段
            indexMap = ruleIndexMap.get(row.getKey());
            // First time this rule is seen: index the two default columns plus every property name
            // the rule sets.
            if (CommonUtils.isNull(indexMap)) {
                columns = new HashSet<>(row.getValue().size() + defaultColumns.size());
                columns.addAll(defaultColumns);
                columns.addAll(row.getValue().keySet());
                ruleIndexMap.put(row.getKey(), TransformUtil.buildIndexs(rowMeta, columns));
            } else {
                // The rule was already indexed in an earlier pass. Only names not yet present are
                // resolved, and they are added into the existing map in place.
                Set<String> conditionSet = new HashSet<>(row.getValue().size());
                for (Entry<String, String> value : row.getValue().entrySet()) {
                    if (!indexMap.containsKey(value.getKey())) {
                        conditionSet.add(value.getKey());
                    }
                }

                if (!conditionSet.isEmpty()) {
                    indexMap.putAll(TransformUtil.buildIndexs(rowMeta, conditionSet));
                }
            }
        }
    }

}
