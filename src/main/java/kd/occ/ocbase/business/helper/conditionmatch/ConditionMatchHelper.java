/*
 * Builds ORM query filters from a condition match rule. Each public entry point looks up the one
 * enabled rule for a fixed source object, loads that rule's rows, and turns a source record's
 * field values into filters on each row's match field. Header filtering uses only global rows and
 * the record's own fields. The item range and condition group variants walk an entry collection
 * and merge the values of repeated match fields into in or not in clauses; the item range variant
 * also does this when there are several item rows. buildMatchDataEntryFilter picks the operator
 * from the property type and match mode, and hands mode 4 to an AbstractConditionMatch plugin. All
 * pieces are joined with AND, and a null result means no condition was produced.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConditionMatchHelper {
    /**
     * 返利目标
     */
    public static final String REBATETARGETOBJECT = "occpic_rebatetarget";

    /**
     * 条件组
     */
    public static final String CONDITIONGROUPOBJECT = "ocdbd_conditongroup";

    /**
     * 根据返利目标单据头字段构建条件匹配过滤条件
     *
     * @param targetDo：返利目标数据包
     * @return
     */
    public static QFilter buildConditionMatchHeaderFilter(DynamicObject targetDo) {

        // A missing record gives null, the same result as a rule with no rows, so callers get one
        // "no filter" signal for both cases.
        if (null == targetDo) {
            return null;
        }

        //根据“条件来源对象(sourceobject)”查询“供应链条件匹配规则(ocdbd_conditionmatch)”，将部分字段值进行组装成QFilter,返回query方法使用参数
        long conditionMatchId = queryConditionMatchId(REBATETARGETOBJECT);

        // queryConditionMatchId throws when no enabled rule exists, so a valid id always reaches
        // this query; each returned row carries the fields of one rule entry.
        DynamicObjectCollection matchEntryEntity = queryConditionMatchEntity(conditionMatchId);

        // A rule without entries produces no filter rather than an error.
        if (CollectionUtils.isEmpty(matchEntryEntity)) {
            return null;
        }

        return buildHeaderFilter(targetDo, matchEntryEntity);
    }

    /**
     * 商品/商品类目范围过滤，根据返利目标的商品/商品类目明细构建过滤条件
     *
     * @param targetDo
     * @return
     */
    public static QFilter buildConditionMatchItemRangeEntryFilter(DynamicObject targetDo) {

        if (null == targetDo) {
            return null;
        }

        //根据“条件来源对象(sourceobject)”查询“供应链条件匹配规则(ocdbd_conditionmatch)”，将部分字段值进行组装成QFilter,返回query方法使用参数
        long conditionMatchId = queryConditionMatchId(REBATETARGETOBJECT);

        //多个配置参数，组装查询条件
        DynamicObjectCollection matchEntryEntity = queryConditionMatchEntity(conditionMatchId);

        if (CollectionUtils.isEmpty(matchEntryEntity)) {
            return null;
        }

        //获取商品/商品类目明细数据包
        DynamicObjectCollection itemClassEntity = targetDo.getDynamicObjectCollection("itemclassentity");

        // This check must come before buildItemRangeEntryFilter, which reads the property set from
        // the first item row and would fail on an empty collection.
        if (CollectionUtils.isEmpty(itemClassEntity)) {
            return null;
        }

        return buildItemRangeEntryFilter(itemClassEntity, matchEntryEntity);
    }

    /**
     * 条件组过滤，根据条件组分录构建过滤条件
     *
     * @param conditionGroupDo
     * @return
     */
    public static QFilter buildConditionMatchConditionGroupFilter(DynamicObject conditionGroupDo) {

        if (null == conditionGroupDo) {
            return null;
        }

        //根据“条件来源对象(sourceobject)”查询“供应链条件匹配规则(ocdbd_conditionmatch)”，将部分字段值进行组装成QFilter,返回query方法使用参数
        long conditionMatchId = queryConditionMatchId(CONDITIONGROUPOBJECT);

        DynamicObjectCollection matchEntryEntity = queryConditionMatchEntity(conditionMatchId);

        if (CollectionUtils.isEmpty(matchEntryEntity)) {
            return null;
        }

        // The condition group's own entry rows supply the values, and each of them carries a
        // logicrelation flag that chooses between including and excluding.
        DynamicObjectCollection conditionGroupEntryEntity = conditionGroupDo.getDynamicObjectCollection("entryentity");

        // An empty group gives null, and the check also protects the first-row property lookup
        // done in buildConditionGroupEntryFilter.
        if (CollectionUtils.isEmpty(conditionGroupEntryEntity)) {
            return null;
        }

        return buildConditionGroupEntryFilter(conditionGroupEntryEntity, matchEntryEntity);
    }

    /**
     * 根据条件来源对象查询条件匹配规则id，
     *
     * @param sourceObject
     * @return
     */
    private static long queryConditionMatchId(String sourceObject) {

        //这里就相当于sql拼接：sourceobject=sourceObject and enable = '1'
        QFilter filter = new QFilter("sourceobject", "=", sourceObject);
        // The enable flag is compared as the string "1", so disabled or unset rules are never
        // chosen.
        filter.and("enable", "=", "1");
        DynamicObject conditionmatch = QueryServiceHelper.queryOne("ocdbd_conditionmatch", "id", filter.toArray());
        // A source object with no enabled rule is treated as a configuration error that stops the
        // caller. It does not silently return an empty filter.
        if (null == conditionmatch) {
            throw new KDBizException(String.format(ResManager.loadKDString("请启用“条件来源对象”为[%s]的条件匹配规则。", "ConditionMatchHelper_0",
                    "occ-ocbase-business", new Object[0]), sourceObject));
        }

        // The id read here is used in queryConditionMatchEntity to load the rule rows.
        return conditionmatch.getLong("id");
    }

    /**
     * 单据头过滤条件拼接，只处理全局字段
     *
     * @param targetDo              条件来源对象数据包
     * @param matchEntryEntity      多个配置参数，每个一个配置参数就是一行，都表示条件规则
     * @return
     */

    private static QFilter buildHeaderFilter(DynamicObject targetDo, DynamicObjectCollection matchEntryEntity) {
        //获取单据头属性集合
        DataEntityPropertyCollection tgtProperties = targetDo.getDataEntityType().getProperties();
        //定义查询条件
        QFilter matchFilter = null;

        // Each row is one rule line. For the header, only rows marked global apply, and the rest
        // are left to the entry-level builders.
        for (DynamicObject matchEntry : matchEntryEntity) {
            boolean isGlobalCol = matchEntry.getBoolean("entryentity.isglobalcol");
            if (!isGlobalCol) { // 非全局字段，继续
                continue;
            }
            //条件字段标识
            String sourceCol = matchEntry.getString("entryentity.sourcecol");

            //条件字段标识，确认当前对象，是否在条件来源对象中是否拥有该字段
            if (!tgtProperties.containsKey(sourceCol)) {
                // A global row that names a field the header lacks throws. The entry builders
                // instead skip such rows without error.
                throw new KDBizException(String.format(ResManager
                        .loadKDString("条件字段标识[%s]在条件来源对象中不存在。", "ConditionMatchHelper_1",
                                "occ-ocbase-business", new Object[0]), sourceCol));
            }

            Object colValue = targetDo.get(sourceCol);
            // An empty header field adds no restriction, so the result is built only from fields
            // that have a value.
            if (null == colValue) { //为空，不进行匹配
                continue;
            }

            //按字段类型拼接查询条件：=（基础资料）、in（多选基础资料）、>= <=（日期区间），或由插件构建
            //获取该字段属性
            IDataEntityProperty property = tgtProperties.get(sourceCol);
            // Header conditions are always inclusive (=, in or a date range), because true is
            // passed as the comparison direction.
            QFilter filter = buildMatchDataEntryFilter(targetDo, matchEntry, property, true);
            if (null == filter) { // 无过滤条件
                continue;
            }

            // The first non-null filter becomes the accumulator, and later ones are ANDed onto it,
            // so the order of the rows only affects the order of the clauses.
            if (null == matchFilter) {
                matchFilter = filter;
            } else {
                matchFilter.and(filter);
            }
        }

        // Null here means no global row produced a condition.
        return matchFilter;
    }

    /**
     * 商品/商品类目明细过滤
     *
     * @param itemClassEntity  商品/商品类目
     * @param matchEntryEntity 多个配置参数，每个一个配置参数就是一行，都表示条件规则
     * @return
     */

    private static QFilter buildItemRangeEntryFilter(DynamicObjectCollection itemClassEntity, DynamicObjectCollection matchEntryEntity) {

        QFilter matchFilter = null;

        //先获取到匹配项中重复的数据
        Set<String> repeatColSet = getRepeatColSet(matchEntryEntity);
        // colValueMap holds, for each match field, every value gathered across item rows and rule
        // rows, so that each field later becomes one in clause.
        Map<String, Set<Object>> colValueMap = new HashMap(matchEntryEntity.size());

        //获取明细属性集合
        DataEntityPropertyCollection entryProperties = itemClassEntity.get(0).getDataEntityType().getProperties();

        // The outer loop runs over rule rows and the inner loop over item rows, so one rule row
        // can add a value from every item row.
        for (DynamicObject entry : matchEntryEntity) {
            //匹配字段
            String matchCol = entry.getString("entryentity.matchcol");
            //条件字段标识
            String sourceCol = entry.getString("entryentity.sourcecol");
            // A rule row whose source column does not exist on the item entry is skipped without
            // error.
            if (entryProperties.containsKey(sourceCol)) {
                //获取该字段
                IDataEntityProperty entryProp = entryProperties.get(sourceCol);
                for (DynamicObject itemClassEntry : itemClassEntity) {
                    //获取该字段值
                    Object colValue = itemClassEntry.get(sourceCol);
                    if (null == colValue) { // 为空，不进行匹配
                        continue;
                    }
                    //根据匹配规则构建过滤条件
                    QFilter filter = buildMatchDataEntryFilter(itemClassEntry, entry, entryProp, true);
                    // Null comes from an empty basedata value, from a date field that is not the
                    // start of a range, or from a mode other than 1, 2 or 4.
                    if (null == filter) {
                        continue;
                    }
                    //匹配字段重复或明细有多行时，汇总各行的值，最后合并为in条件
                    if (repeatColSet.contains(matchCol) || itemClassEntity.size() > 1) {
                        //获取过滤条件的值
                        Object sourceValue = filter.getValue();
                        //按匹配字段汇总值
                        Set<Object> filterValue = colValueMap.getOrDefault(matchCol, new HashSet(0));
                        // Multi-select fields yield a Set of ids and other fields yield one value,
                        // so the set is flattened to keep one flat value set per match field.
                        if (sourceValue instanceof Set) {
                            filterValue.addAll((Set) sourceValue);
                        } else {
                            filterValue.add(sourceValue);
                        }
                        // The set is put back so that a set newly created by getOrDefault is kept
                        // for the next row.
                        colValueMap.put(matchCol, filterValue);
                    } else {
                        // Reached only when there is a single item row and the match field is not
                        // repeated, so the filter is ANDed directly.
                        if (null == matchFilter) {
                            matchFilter = filter;
                        } else {
                            matchFilter.and(filter);
                        }
                    }
                }

            }
        }


        // Each gathered field becomes an in clause. For example, item rows holding materials 101
        // and 102 for match field material give "material in (101,102)" instead of "material = 101
        // AND material = 102", which no record could satisfy.
        if (null != colValueMap && colValueMap.size() > 0) {
            for (Map.Entry<String, Set<Object>> colValue : colValueMap.entrySet()) {
                if (null == matchFilter) {
                    matchFilter = new QFilter(colValue.getKey(), "in", colValue.getValue());
                } else {
                    matchFilter.and(colValue.getKey(), "in", colValue.getValue());
                }
            }
        }
        return matchFilter;
    }

    /**
     * 条件组分录过滤，逻辑关系为1时使用等于/in，为0时使用不等于/not in
     *
     * @param conditionGroupEntryEntity 条件组单据体明细
     * @param matchEntryEntity          多个配置参数，每个一个配置参数就是一行，都表示条件规则
     * @return
     */

    private static QFilter buildConditionGroupEntryFilter(DynamicObjectCollection conditionGroupEntryEntity, DynamicObjectCollection matchEntryEntity) {

        QFilter matchFilter = null;
        Set<String> repeatColSet = getRepeatColSet(matchEntryEntity);
        // Included values and excluded values are kept in separate maps so they can become in and
        // not in clauses.
        Map<String, Set<Object>> repeatColValueMap = new HashMap(matchEntryEntity.size());
        Map<String, Set<Object>> repeatColExcValueMap = new HashMap(matchEntryEntity.size());

        // The caller has already ensured the group has at least one entry, so the first row gives
        // the property set for all rows.
        DataEntityPropertyCollection entryProperties = conditionGroupEntryEntity.get(0).getDataEntityType().getProperties();

        for (DynamicObject matchEntry : matchEntryEntity) {
            //匹配字段
            String matchCol = matchEntry.getString("entryentity.matchcol");
            //条件来源列
            String sourceCol = matchEntry.getString("entryentity.sourcecol");
            // Source columns that are not on the group entry are skipped, so such rule rows add
            // nothing.
            if (entryProperties.containsKey(sourceCol)) {
                for (DynamicObject conditionGroupEntry : conditionGroupEntryEntity) {
                    Object colValue = conditionGroupEntry.get(sourceCol);
                    if (null == colValue) { //为空，不进行匹配
                        continue;
                    }

                    // The property only decides how the value is read and which operator is used;
                    // it is fetched for each row that has a value.
                    IDataEntityProperty entryProp = entryProperties.get(sourceCol);

                    //逻辑关系
                    String logicrelation = conditionGroupEntry.getString("logicrelation");

                    //默认等于
                    boolean isEqualsCp = true;
                    //逻辑关系为0时使用不等于
                    if (StringUtils.equals(logicrelation, "0")) { //不等于
                        // Only "0" switches to exclusion. Any other value, null included, keeps
                        // the equality operators.
                        isEqualsCp = false;
                    }

                    //根据匹配规则构建过滤条件
                    QFilter filter = buildMatchDataEntryFilter(conditionGroupEntry, matchEntry, entryProp, isEqualsCp);
                    if (null == filter) {
                        continue;
                    }

                    // Here only match fields repeated across rule rows are aggregated. Unlike the
                    // item range builder, the number of group rows does not matter.
                    if (repeatColSet.contains(matchCol)) {
                        //获取过滤条件的值
                        Object sourceValue = filter.getValue();
                        // For a repeated field, a value is gathered only when logicrelation is
                        // exactly "1" or "0". A row with any other flag adds nothing for that
                        // field.
                        if (StringUtils.equals(logicrelation, "1")) { //等于
                            //按匹配字段汇总值
                            Set<Object> filterValue = repeatColValueMap.getOrDefault(matchCol, new HashSet(0));
                            if (sourceValue instanceof Set) {
                                filterValue.addAll((Set) sourceValue);
                            } else {
                                filterValue.add(sourceValue);
                            }
                            repeatColValueMap.put(matchCol, filterValue);
                        } else if (StringUtils.equals(logicrelation, "0")) { //不等于
                            Set<Object> filterValue = repeatColExcValueMap.getOrDefault(matchCol, new HashSet(0));
                            if (sourceValue instanceof Set) {
                                filterValue.addAll((Set) sourceValue);
                            } else {
                                filterValue.add(sourceValue);
                            }
                            repeatColExcValueMap.put(matchCol, filterValue);
                        }
                    } else {
                        // A non-repeated match field is ANDed as built, keeping the =, !=, in or
                        // not in operator chosen from the row's flag.
                        if (null == matchFilter) {
                            matchFilter = filter;
                        } else {
                            matchFilter.and(filter);
                        }
                    }
                }

            }

        }

        // Gathered included values become in clauses. For example, rule rows mapping two source
        // columns to material, with group values 5 and 6 flagged "1", give "material in (5,6)".
        if (null != repeatColValueMap && repeatColValueMap.size() > 0) {
            for (Map.Entry<String, Set<Object>> colValue : repeatColValueMap.entrySet()) {
                //汇总的值作为in条件
                if (null == matchFilter) {
                    matchFilter = new QFilter(colValue.getKey(), "in", colValue.getValue());
                } else {
                    matchFilter.and(colValue.getKey(), "in", colValue.getValue());
                }
            }
        }

        // Gathered excluded values become not in clauses ANDed after the in clauses. For example,
        // 7 flagged "0" on the same field adds "material not in (7)".
        if (null != repeatColExcValueMap && repeatColExcValueMap.size() > 0) {
            for (Map.Entry<String, Set<Object>> colExcValue : repeatColExcValueMap.entrySet()) {
                //汇总的值作为not in条件
                if (null == matchFilter) {
                    matchFilter = new QFilter(colExcValue.getKey(), "not in", colExcValue.getValue());
                } else {
                    matchFilter.and(colExcValue.getKey(), "not in", colExcValue.getValue());
                }
            }
        }

        return matchFilter;
    }

    /**
     * 根据匹配规则分录，创建对应的条件过滤
     *
     * @param dataEntry
     * @param matchEntry
     * @param property
     * @param isEqualsCp
     * @return
     */
    private static QFilter buildMatchDataEntryFilter(DynamicObject dataEntry, DynamicObject matchEntry, IDataEntityProperty property, boolean isEqualsCp) {

        // A null return tells every caller to skip this row.
        QFilter filter = null;
        Object sourceValue = null;
        // The default operator is = or != by isEqualsCp. Multi-select fields replace it below with
        // in or not in.
        String cp = "=";
        if (!isEqualsCp) { //不等于
            cp = "!=";
        }

        //条件来源列
        String sourceCol = matchEntry.getString("entryentity.sourcecol");
        //匹配字段
        String matchCol = matchEntry.getString("entryentity.matchcol");
        //匹配模式
        String matchMode = matchEntry.getString("entryentity.matchmode");
        //匹配插件
        String matchPlugin = matchEntry.getString("entryentity.matchplugin");

        //基础资料类型
        if (property instanceof BasedataProp) { // 单选基础资料
            // For a single basedata field, the value matched is the referenced record's primary
            // key.
            DynamicObject basedata = dataEntry.getDynamicObject(sourceCol);
            if (null == basedata) { //空，继续
                return filter;
            }
            sourceValue = basedata.getPkValue();
        } else if (property instanceof MulBasedataProp) { // 多选基础资料
            cp = "in";
            if (!isEqualsCp) {
                cp = "not in";
            }
            DynamicObjectCollection mulDatas = dataEntry.getDynamicObjectCollection(sourceCol);
            // An empty multi-select field adds no condition.
            if (CollectionUtils.isEmpty(mulDatas)) {
                return filter;
            }

            // Every selected entry is reduced to its fbasedataid_id as a Long. The resulting Set
            // is what the aggregating callers detect and flatten.
            sourceValue = mulDatas.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());

        } else if (property instanceof DateProp) { // 日期类型
            DateProp dateProp = (DateProp) property;
            sourceValue = dataEntry.getDate(sourceCol);
            if (null == sourceValue) {
                return filter;
            }

            // A date that belongs to a range pair never reaches the switch. Only the start field
            // with mode "2" builds a filter: start S and end E give "matchCol >= S and matchCol <=
            // E", and a missing E leaves only ">= S". The end field of the pair returns null.
            String relateDateField = dateProp.getRelateDateTimeRange();
            if (!StringUtils.isEmpty(relateDateField)) {
                boolean isStartDate = dateProp.isStartDateTimeRange();
                if (isStartDate && StringUtils.equals(matchMode, "2")) { // 日期区间
                    filter = new QFilter(matchCol, ">=", sourceValue);
                    //取结束条件
                    Object endTime = dataEntry.getDate(relateDateField);
                    if (null != endTime) {
                        filter.and(matchCol, "<=", endTime);
                    }
                }
                return filter;
            }
        }


        // Mode "1" uses the operator chosen above and mode "4" calls a plugin. Any other mode,
        // including "2" on a field that is not a range start, falls to default and yields null.
        switch (matchMode) {
            case "1": //等于
                filter = new QFilter(matchCol, cp, sourceValue);
                break;
            case "4": // 插件
                // The plugin is looked up by the class name stored in the rule row as a registered
                // singleton. It receives only the rule row and the value, not the comparison
                // direction.
                Object objService = TypesContainer.getOrRegisterSingletonInstance(matchPlugin);
                if (objService instanceof AbstractConditionMatch) {
                    AbstractConditionMatch condMatch = (AbstractConditionMatch) objService;
                    filter = condMatch.buildEntryFilter(matchEntry, sourceValue);
                } else {
                    // A configured class that does not extend AbstractConditionMatch is rejected
                    // with a business exception.
                    throw new KDBizException(ResManager.loadKDString("插件需要实现AbstractConditionMatch类的buildEntryFilter方法。",
                            "ConditionMatchHelper_2", "occ-ocbase-business", new Object[0]));
                }
                break;
            default:
                break;
        }

        return filter;
    }

    /**
     * 根据条件匹配规则主键，查询条件匹配规则分录
     *
     * @param conditionMatchId
     * @return
     */
    private static DynamicObjectCollection queryConditionMatchEntity(long conditionMatchId) {
        // The select list mixes header and entry fields, so the query returns one flat row per
        // rule entry, and callers read each row through the "entryentity." prefix.
        String selectFields = "sourceobject,entryentity.sourcecol,entryentity.isglobalcol," +
                "entryentity.matchcol,entryentity.matchmode,entryentity.matchplugin";
        QFilter filter = new QFilter("id", "=", conditionMatchId);
        return QueryServiceHelper.query("ocdbd_conditionmatch", selectFields, filter.toArray());
    }

    /**
     * 获取重复列集合
     *
     * @param entryEntity
     * @return
     */
    private static Set<String> getRepeatColSet(DynamicObjectCollection entryEntity) {
        // An empty rule gives an empty set, so no field is treated as repeated.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashSet(0);
        }

        Set<String> repeatColSet = new HashSet(entryEntity.size());
        List<String> colLst = new ArrayList(entryEntity.size());
        // colLst records every match field seen so far, so each row is compared with all rows
        // before it.
        for (DynamicObject entry : entryEntity) {

            //匹配字段
            String matchCol = entry.getString("entryentity.matchcol");
            //匹配模式
            String matchMode = entry.getString("entryentity.matchmode");
            //匹配字段已出现过且匹配模式不为2
            if (colLst.contains(matchCol) && !StringUtils.equals(matchMode, "2")) {
                // A field counts as repeated from its next occurrence when that row's mode is not
                // "2". For example, rows (material,1), (material,4), (date,2), (date,2) give
                // {material}: the date pair is exempt because both rows use range mode.
                repeatColSet.add(matchCol);
            }
            colLst.add(matchCol);
        }

        return repeatColSet;
    }
}
