/*
 * Connects a sale order to price fetching. builderPriceFetchParam combines the order header with
 * one itementry row to form a PriceFetchParam. setTaxPriceByPriceFetchResult writes a fetched
 * result back onto that row and then hands the row to B2BOrderAlgorithmForBotp as a taxprice
 * change. Both work on the order given to the constructor and change it in place.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 销售订单取价：按订单行构建取价参数，并把取价结果写入订单行（无界面模型）
 */
public class SaleOrderFetchTaxPriceBotp {

	private final DynamicObject saleOrder;

	public SaleOrderFetchTaxPriceBotp(DynamicObject saleOrder) {
		this.saleOrder = saleOrder;
	}

	/**
	 * 订单行的取价参数：销售组织、定价渠道（无时为下单渠道）、结算币别、订单日期及行的商品、单位、辅助属性、数量；渠道供货时按销售渠道取价
	 */
	public PriceFetchParam builderPriceFetchParam(int rowIndex) {
		DynamicObject entry = saleOrder.getDynamicObjectCollection("itementry").get(rowIndex);
		PriceFetchParam param = new PriceFetchParam();
		param.setSaleorgId(DynamicObjectUtils.getPkValue(saleOrder, "saleorgid"));
		long priceChannelId = DynamicObjectUtils.getPkValue(saleOrder, "pricechannelid");
		// A price channel of 0 means none is set, so the order channel is used; pricechannelid 0
		// with orderchannelid 42 gives customerId 42.
		param.setCustomerId(priceChannelId > 0 ? priceChannelId : DynamicObjectUtils.getPkValue(saleOrder, "orderchannelid"));
		param.setCurrencyId(DynamicObjectUtils.getPkValue(saleOrder, "settlecurrencyid"));
		param.setOrderDate(saleOrder.getDate("orderdate"));
		param.setQty(entry.getBigDecimal("approveqty"));
		param.setItemId(DynamicObjectUtils.getPkValue(entry, "itemid"));
		param.setUnitId(DynamicObjectUtils.getPkValue(entry, "unit"));
		param.setMaterialAssistattrId(DynamicObjectUtils.getPkValue(entry, "auxptyid"));
		// Only supply relation "B" sets the supply relation and owner; for any other value the
		// relation stays null and the owner 0.
		if ("B".equals(saleOrder.getString("supplyrelation"))) {
			param.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL);
			param.setOwnerId(DynamicObjectUtils.getPkValue(saleOrder, "salechannelid"));
		}
		return param;
	}

	/**
	 * 写入取价结果：含税单价取价格政策价（无时取价目表价，赠品行只写入标准单价），折扣换算为单位直降额，并重算该行及订单合计
	 *
	 * @param entryCount 订单行数
	 */
	public void setTaxPriceByPriceFetchResult(PriceFetchResult result, int rowIndex, int entryCount) {
		// A policy price equal to zero in value (0 or 0.00) counts as none, so policy 0 and item
		// price 50 give 50.
		BigDecimal price = result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0 ? result.getItemPrice() : result.getPolicyPrice();
		BigDecimal priceDiscount = result.getDiscount();
		// A rate discount is a percentage turned into a per-unit amount at 2 decimals, half-up:
		// price 50 at rate 10 gives 50 × 10 / 100 = 5.00. Any other type is taken as an amount
		// already.
		if (DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {
			priceDiscount = price.multiply(priceDiscount).divide(BigDecimalConstants.ONEHUNDRED, 2, RoundingMode.HALF_UP);
		}
		DynamicObject entry = saleOrder.getDynamicObjectCollection("itementry").get(rowIndex);
		// Gift rows leave taxprice and pricediscount untouched and receive only the standard
		// price.
		if (entry.getBoolean("ispresent")) {
			entry.set("standardprice", price);
		} else {
			entry.set("taxprice", price);
			entry.set("pricediscount", priceDiscount);
		}
		// A new algorithm is built over the same order and triggered with the taxprice key for
		// this row, the same entry point as an edit of that field.
		new B2BOrderAlgorithmForBotp(saleOrder).calByEntryChange("taxprice", rowIndex);
	}
}
