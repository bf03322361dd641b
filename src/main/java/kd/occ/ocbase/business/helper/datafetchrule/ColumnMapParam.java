/*
 * Carries per-rule indicator settings for data fetch rules in two maps keyed by fetch rule id.
 * Each inner map takes an indicator code to either its formula or its fetch condition text.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import java.io.Serializable;
import java.util.Map;

/**
 * Description: 取数规则指标取数参数
 */
public class ColumnMapParam implements Serializable {

	private static final long serialVersionUID = 1378258730264866816L;

	/**
	 * 其key为取数规则ID, value为key: 指标编码, value为对应指标的公式
	 */
	private Map<Long, Map<String, String>> formulaMap;

	/**
	 * 其key为取数规则ID, value为key: 指标编码, value为对应指标的取数条件
	 */
	private Map<Long, Map<String, String>> conditionMap;

	/**
	 * Keeps the passed map references as they are, so later changes to those maps show through the
	 * getters.
	 */
	public ColumnMapParam(Map<Long, Map<String, String>> formulaMap, Map<Long, Map<String, String>> conditionMap) {
		super();
		this.formulaMap = formulaMap;
		this.conditionMap = conditionMap;
	}

	public Map<Long, Map<String, String>> getFormulaMap() {
		return formulaMap;
	}

	public void setFormulaMap(Map<Long, Map<String, String>> formulaMap) {
		this.formulaMap = formulaMap;
	}

	public Map<Long, Map<String, String>> getConditionMap() {
		return conditionMap;
	}

	public void setConditionMap(Map<Long, Map<String, String>> conditionMap) {
		this.conditionMap = conditionMap;
	}

}
