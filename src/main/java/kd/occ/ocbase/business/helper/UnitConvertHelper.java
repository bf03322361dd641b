/*
 * Converts quantities between a material's units. getUnitRateConv finds a rate from the material's
 * conversion rows: directly, by inverting a row, or through a unit both sides convert to.
 * calculateDestQty multiplies by that rate and rounds to the destination unit's precision.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料计量单位换算
 */
public class UnitConvertHelper {

	private UnitConvertHelper() {
	}

	/**
	 * 把源单位数量换算为目标单位数量，按目标单位精度四舍五入
	 */
	public static BigDecimal calculateDestQty(BigDecimal srcQty, long materialId, long srcUnitId, long destUnitId) {
		// With no conversion found the rate is 0, so the quantity becomes 0 rather than an error.
		BigDecimal destQty = srcQty.multiply(getUnitRateConv(materialId, srcUnitId, destUnitId));
		DynamicObject destUnit = QueryServiceHelper.queryOne("bd_measureunits", "precision",
				new QFilter("id", "=", destUnitId).toArray());
		// If the destination unit isn't found, the product is returned unrounded, at the scale the
		// multiplication produced.
		return destUnit == null ? destQty : destQty.setScale(destUnit.getInt("precision"), RoundingMode.HALF_UP);
	}

	/**
	 * 换算率：1源单位 = 换算率 * 目标单位；按物料单位换算（正向、反向或经同一单位）求得，无换算关系时为0
	 */
	public static BigDecimal getUnitRateConv(long materialId, long srcUnitId, long destUnitId) {
		if (srcUnitId == destUnitId) {
			return BigDecimal.ONE;
		}
		// All conversion rows of the material are loaded once and searched in memory by getRateTo.
		DynamicObjectCollection convs = QueryServiceHelper.query("bd_measureunitconv", "srcunit, destunit, rate",
				new QFilter("material", "=", materialId).toArray());
		for (DynamicObject conv : convs) {
			// Each unit named on any row is tried as a pivot, and the first pivot both units reach
			// wins. With box→piece 12 and case→piece 48, pivot piece gives box to case as 12 / 48
			// = 0.25.
			for (String unitKey : new String[] {"destunit", "srcunit"}) {
				BigDecimal srcRate = getRateTo(convs, srcUnitId, conv.getLong(unitKey));
				BigDecimal destRate = getRateTo(convs, destUnitId, conv.getLong(unitKey));
				if (srcRate != null && destRate != null) {
					// The quotient is kept at 10 decimals, half-up; a destRate of 0 would throw
					// ArithmeticException.
					return srcRate.divide(destRate, 10, RoundingMode.HALF_UP);
				}
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 单位到指定单位的换算率，无直接换算关系时为null
	 */
	private static BigDecimal getRateTo(DynamicObjectCollection convs, long unitId, long toUnitId) {
		// The same unit gives 1, so a unit can serve as its own pivot.
		if (unitId == toUnitId) {
			return BigDecimal.ONE;
		}
		for (DynamicObject conv : convs) {
			if (conv.getLong("srcunit") == unitId && conv.getLong("destunit") == toUnitId) {
				return conv.getBigDecimal("rate");
			}
			if (conv.getLong("srcunit") == toUnitId && conv.getLong("destunit") == unitId) {
				// An inverse row counts as 1 / rate at 10 decimals: with box→piece 12, piece to
				// box is 0.0833333333.
				return BigDecimal.ONE.divide(conv.getBigDecimal("rate"), 10, RoundingMode.HALF_UP);
			}
		}
		return null;
	}
}
