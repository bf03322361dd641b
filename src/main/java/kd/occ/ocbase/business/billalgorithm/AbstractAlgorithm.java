/*
 * Gives bill calculations one way to reach their data. A subclass assigns dataEntity, then reads
 * and writes header fields, and rows of the itementry collection, by key. getNullToZero turns
 * empty numeric values into zero before any arithmetic.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据计算算法基类：读写一张单据表头及主分录（itementry）的字段值
 */
public abstract class AbstractAlgorithm {

	/**
	 * 主分录标识
	 */
	private static final String ENTRY_KEY = "itementry";

	/**
	 * 计算的单据
	 */
	protected DynamicObject dataEntity;

	/**
	 * 表头字段值
	 */
	protected Object getValue(String key) {
		return this.dataEntity.get(key);
	}

	/**
	 * 主分录第rowIndex行的字段值
	 */
	protected Object getValue(String key, int rowIndex) {
		// rowIndex is zero-based into itementry; an index outside the collection fails in the
		// collection lookup.
		return this.getRowInfo(rowIndex).get(key);
	}

	protected void setValue(String key, Object value) {
		this.dataEntity.set(key, value);
	}

	protected void setValue(String key, Object value, int rowIndex) {
		this.getRowInfo(rowIndex).set(key, value);
	}

	/**
	 * 表头数值字段，为空时取零
	 */
	protected BigDecimal getNullToZero(String key) {
		BigDecimal value = this.dataEntity.getBigDecimal(key);
		// An empty numeric field reads as 0, so for example taxamount minus an empty
		// closetaxamount works without null checks.
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * 主分录数值字段，为空时取零
	 */
	protected BigDecimal getNullToZero(String key, int rowIndex) {
		BigDecimal value = this.getRowInfo(rowIndex).getBigDecimal(key);
		return value == null ? BigDecimal.ZERO : value;
	}

	protected int getEntrySize() {
		return this.getEntryDynColl().size();
	}

	protected DynamicObjectCollection getEntryDynColl() {
		// Every row accessor goes through this lookup, so each call fetches the entry collection
		// from dataEntity again.
		return this.dataEntity.getDynamicObjectCollection(ENTRY_KEY);
	}

	protected DynamicObject getRowInfo(int rowIndex) {
		return this.getEntryDynColl().get(rowIndex);
	}
}
