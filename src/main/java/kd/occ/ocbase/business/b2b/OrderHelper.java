/*
 * Works out order-line prices from the price service result and builds a channel filter for order
 * queries. A parameter object is built from organization, customer, optional supply channel, item,
 * unit, currency and quantity, and then sent to PriceServiceUtil. The resulting PriceFetchResult
 * goes through getPriceMap. That method takes the policy price when it is non-zero and otherwise
 * the item price, subtracts the per-unit discount, then derives the amount, tax and unit prices at
 * the currency's precision. The small static helpers must run in getPriceMap's order, because each
 * one uses the output of an earlier one.
 */
package kd.occ.ocbase.business.b2b;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.PriceServiceUtil;

/**
 * Stateless; every member is static, so calls share nothing except what the price and query
 * services return.
 */
public class OrderHelper
{
    /**
     * 获取实际含税单价 实际含税单价=实际含税金额/数量
     * @param saleOrgId 销售组织Id
     * @param priceChannelId 价格渠道id，客户id
     */
    public static BigDecimal getActualTaxPrice(long saleOrgId
            , long priceChannelId
            , long saleChannelId
            , long itemId
            , long auxptyId
            , long unitId
            , long currencyId
            , BigDecimal qty)
    {
        // The raw qty goes to the price service here, before the null/zero default below, so the
        // service sees the caller's value unchanged.
        PriceFetchParam params = builderPriceFetchParam(saleOrgId, priceChannelId,
                saleChannelId, itemId, auxptyId, unitId, currencyId, qty);

        // 获取价格
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);

        //获取结算币别
        DynamicObject settleCurrency = BusinessDataServiceHelper.loadSingle(currencyId,"bd_currency");

        // Stays zero when the item row is not found. The later math divides by 1 + taxRate, so the
        // rate is used as a fraction such as 0.13.
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "material.taxrate.taxrate",
                new QFilter("id","=",itemId).toArray());
        if (item!=null)
        {
            taxRate = item.getBigDecimal("material.taxrate.taxrate");
        }

        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }

        // No promotion or coupon is applied, so actualtaxprice is ((taxPrice - priceDiscount) *
        // qty) / qty, rounded to the currency's price precision. With taxPrice 113, a fixed
        // discount of 3 and qty 2, that is 220 / 2 = 110.00.
        HashMap<String, Object> priceMap = getPriceMap(result, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);

        return (BigDecimal)priceMap.get("actualtaxprice");
    }

    /**
     * 获取商品扣除折扣后的单价
     * @param saleOrgId 销售组织
     * @param priceChannelId 价格渠道
     * @param itemId 物料id
     * @param auxptyId 辅助属性id
     * @param unitId 计量单位
     * @param currencyId 币别
     */
    public static BigDecimal getPrice(long saleOrgId
            , long priceChannelId
            , long itemId
            , long auxptyId
            , long unitId
            , long currencyId)
    {
        // Passing 0L as the supply channel means no supply-channel relation is set on the
        // parameters.
        return getPrice(saleOrgId, priceChannelId, 0L, itemId, auxptyId, unitId, currencyId);
    }

    /**
     * 获取商品扣除折扣后的单价
     * @param saleOrgId 销售组织
     * @param priceChannelId 价格渠道
     * @param saleChannelId 供货渠道
     * @param itemId 物料id
     * @param auxptyId 辅助属性id
     * @param unitId 计量单位
     * @param currencyId 币别
     */
    public static BigDecimal getPrice(long saleOrgId
            , long priceChannelId
            , long saleChannelId
            , long itemId
            , long auxptyId
            , long unitId
            , long currencyId)
    {
        BigDecimal price = BigDecimal.ZERO;

        // This overload passes 0L for the channel and qty ONE, so the supply-channel relation has
        // to be set in the next step instead.
        PriceFetchParam params = builderPriceFetchParam(saleOrgId, priceChannelId,
                itemId, auxptyId, unitId, currencyId);

        // Without this, a non-zero saleChannelId would be ignored, because the builder was given
        // 0L.
        if(saleChannelId != 0L) {
            params.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL);
            params.setOwnerId(saleChannelId);
        }

        // 获取价格
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);

        // The policy price takes priority; the item price is used only when the policy price is
        // exactly zero.
        if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
            price = result.getItemPrice();
        }
        else {
            price = result.getPolicyPrice();
        }

        // 折扣
        BigDecimal priceDiscount = BigDecimal.ZERO;

        // For DISRATE the discount is a percentage of the chosen price. With price 200 and
        // discount 15: 15/100 at scale 0+2 gives 0.15, 200 × 0.15 gives 30.00, and 200 − 30.00
        // returns 170.00. The result is always rounded to 2 places here, whereas getPriceDiscount
        // uses the currency's precision.
        if (DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {
            if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
                priceDiscount =  result.getItemPrice().multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, result.getDiscount().scale()+2, RoundingMode.HALF_UP)).setScale(2,RoundingMode.HALF_UP) ;

            }
            else {
                priceDiscount = result.getPolicyPrice().multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, result.getDiscount().scale()+2, RoundingMode.HALF_UP)).setScale(2,RoundingMode.HALF_UP);
            }
        }
        else {
            // Any other discount type is treated as a fixed amount per unit and subtracted as is.
            priceDiscount = result.getDiscount();
        }

        return price.subtract(priceDiscount);
    }



    /**
     * @param saleOrgId 销售组织Id
     * @param priceChannelId 价格渠道id，客户id
     */
    public static PriceFetchParam builderPriceFetchParam(long saleOrgId
            , long priceChannelId
            , long itemId
            , long auxptyId
            , long unitId
            , long currencyId)
    {
        // 参数封装
        return builderPriceFetchParam(saleOrgId, priceChannelId, 0L,  itemId, auxptyId, unitId, currencyId, BigDecimal.ONE);
    }

    /**
     * @param saleOrgId 销售组织Id
     * @param priceChannelId 价格渠道id，客户id
     */
    public static PriceFetchParam builderPriceFetchParam(long saleOrgId
            , long priceChannelId
            , long itemId
            , long auxptyId
            , long unitId
            , long currencyId
            , BigDecimal qty)
    {
        // 参数封装
        return builderPriceFetchParam(saleOrgId, priceChannelId, 0L, itemId, auxptyId, unitId, currencyId, qty);
    }

    /**
     * @param saleOrgId 销售组织Id
     * @param priceChannelId 价格渠道id，客户id
     */
    public static PriceFetchParam builderPriceFetchParam(long saleOrgId
            , long priceChannelId
            , long saleChannelId
            , long itemId
            , long auxptyId
            , long unitId
            , long currencyId
            , BigDecimal qty)
    {
        // 参数封装
        PriceFetchParam params = new PriceFetchParam();
        params.setSaleorgId(saleOrgId); // 销售组织
        // The price channel id is sent as the customer id.
        params.setCustomerId(priceChannelId); // 客户

        // 币别
        params.setCurrencyId(currencyId);
        // 订单时间
        params.setOrderDate(new Date());
        // 订单数量
        params.setQty(qty);
        // 物料
        params.setItemId(itemId);
        // 单位
        params.setUnitId(unitId);
        // 辅助属性
        params.setMaterialAssistattrId(auxptyId);

        // A non-zero saleChannelId marks the lookup as a supply-channel price, with that channel
        // as owner.
        if(saleChannelId != 0L) {
            params.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL);
            params.setOwnerId(saleChannelId);
        }

        return params;
    }


    /**
     * 计算实际含税总金额等金额  此种方式不计算 优惠金额、促销优惠金额，如果存在优惠，需用以下方法
     * @param params 获取商品价格的参数
     * @param settleCurrency 结算币别
     * @param qty 商品数量
     * @param taxRate 税率
     * @return map信息
     */
    public static HashMap<String,Object> getPriceMap(PriceFetchParam params
            , DynamicObject settleCurrency
            , BigDecimal qty
            , BigDecimal taxRate) {
        // Promotion and coupon amounts are zero, so the results contain only the price discount.
        return getPriceMap(params, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * 计算实际含税总金额等金额
     * @param params 获取商品价格的参数
     * @param settleCurrency 结算币别
     * @param qty 商品数量
     * @param taxRate 税率
     * @param promotionDiscount 优惠金额
     * @param redisCount 促销优惠金额
     * @return map信息
     */
    public static HashMap<String,Object> getPriceMap(PriceFetchParam params
            , DynamicObject settleCurrency
            , BigDecimal qty
            , BigDecimal taxRate
            , BigDecimal promotionDiscount
            , BigDecimal redisCount) {
        // Fetches the price once and then delegates to the result-based overload.
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);

        return getPriceMap(result, settleCurrency, qty, taxRate, promotionDiscount, redisCount);
    }
    /**
     * 计算实际含税总金额等金额
     * @param price 获取到的商品信息
     * @param settleCurrency 结算币别
     * @param qty 商品数量
     * @param taxRate 税率
     * @param promotionDiscount 优惠金额
     * @param redisCount 促销优惠金额
     * @return map信息
     */
    public static HashMap<String,Object> getPriceMap(PriceFetchResult price
            , DynamicObject settleCurrency
            , BigDecimal qty
            , BigDecimal taxRate
            , BigDecimal promotionDiscount
            , BigDecimal redisCount) {

        // Both precisions fall back to 2 when no settlement currency is given.
        int amountPrecision = 2;
        int pricePrecision = 2;
        if (settleCurrency!=null)
        {
            // Amounts use amtprecision and unit prices use priceprecision.
            amountPrecision = settleCurrency.getInt("amtprecision");
            pricePrecision = settleCurrency.getInt("priceprecision");
        }

        // A null or zero quantity becomes 1, so the zero-quantity guards in the helpers are never
        // reached from this method.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }

        if (taxRate == null ) {
            taxRate = BigDecimal.ZERO;
        }

        HashMap<String,Object> priceMap = new HashMap<String, Object>();

        // 含税单价
        BigDecimal taxPrice = BigDecimal.ZERO;
        // Uses the same policy-over-item-price rule as getPrice.
        if (price.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
            taxPrice = price.getItemPrice();
        }
        else {
            taxPrice = price.getPolicyPrice();
        }
        priceMap.put("taxprice", taxPrice);

        // 折扣额
        BigDecimal priceDiscount = getPriceDiscount(price, amountPrecision);
        // Per-unit discount, either a percentage of taxprice rounded to amount precision or the
        // fixed discount.
        priceMap.put("pricediscount", priceDiscount);

        // 优惠额
        BigDecimal discountAmount = getDiscountAmount(priceDiscount, qty, promotionDiscount, redisCount);
        // Total discount for the line: priceDiscount × qty + promotionDiscount + redisCount.
        priceMap.put("discountamount", discountAmount);

        // 单位优惠额：折扣额+优惠金额/数量
        BigDecimal unitDiscount = getUnitDiscount(priceDiscount, qty, promotionDiscount, redisCount, amountPrecision);
        // With priceDiscount 3, qty 4, promotion 10 and coupon 2: (10+2)/4 gives 3.00, and 3 +
        // 3.00 = 6.00.
        priceMap.put("unitdiscount", unitDiscount);

        // 含税金额
        BigDecimal sumTaxAmount = getTaxAmount(taxPrice, qty, discountAmount);
        // Worked example with taxPrice 113, no discount, qty 2 and taxRate 0.13: taxamount 226,
        // tax 226/1.13 = 200.00 × 0.13 = 26.00, amount 200.00, actualtaxprice 113.00, actualprice
        // 100.00. Tax needs taxamount and amount needs tax, so this order must stay.
        priceMap.put("taxamount", sumTaxAmount);

        // 税额
        BigDecimal tax = getTax(sumTaxAmount, taxRate, amountPrecision);
        priceMap.put("tax", tax);

        // 不含税金额
        BigDecimal amount = getAmount(sumTaxAmount, tax);
        priceMap.put("amount", amount);

        // 实际含税单价
        BigDecimal actualTaxPrice = getActualTaxPrice(sumTaxAmount, qty, pricePrecision);
        priceMap.put("actualtaxprice", actualTaxPrice);

        // 实际不含税单价
        BigDecimal actualPrice = getActualPrice(actualTaxPrice, taxRate, pricePrecision);
        priceMap.put("actualprice", actualPrice);

        // 不含税单价
        BigDecimal pretaxPrice = getPrice(taxPrice, taxRate, pricePrecision);
        // Derived from the undiscounted taxPrice, unlike actualprice, which reflects the
        // discounts.
        priceMap.put("price", pretaxPrice);

        return priceMap;
    }

    /**
     * 实际含税单价
     * @param sumTaxAmount 含税金额
     * @param qty 商品数量
     * @param pricePrecision 单价精度
     * @return 实际含税单价
     */
    public static BigDecimal getActualTaxPrice(BigDecimal sumTaxAmount, BigDecimal qty, int pricePrecision) {
        // Returns zero instead of dividing by zero.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return sumTaxAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
    }

    /**
     * 不含税单价
     * @param taxPrice 含税单价
     * @param taxRate  税率
     * @param pricePrecision 单价精度
     * @return 不含税单价
     */
    public static BigDecimal getPrice(BigDecimal taxPrice, BigDecimal taxRate, int pricePrecision) {
        if (taxPrice.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // Strips tax from the tax-inclusive price, e.g. 113 / (1 + 0.13) gives 100.00 at price
        // precision 2.
        return taxPrice.divide(BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
    }

    /**
     * 实际不含税单价
     * @param actualTaxPrice 实际含税单价
     * @param taxRate 税率
     * @param pricePrecision 单价精度
     * @return 实际不含税单价
     */
    public static BigDecimal getActualPrice(BigDecimal actualTaxPrice, BigDecimal taxRate, int pricePrecision) {
        if (actualTaxPrice.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return actualTaxPrice.divide(BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
    }

    /**
     * 不含税总金额
     * @param sumTaxAmount 含税总金额
     * @param tax 税额
     * @return 不含税总金额
     */
    public static BigDecimal getAmount(BigDecimal sumTaxAmount, BigDecimal tax) {
        // Because amount is found by subtraction, amount + tax always equals the tax-inclusive
        // total exactly.
        return sumTaxAmount.subtract(tax);
    }

    /**
     * 含税总金额
     * @param taxPrice 含税单价
     * @param qty 商品数量
     * @param discountAmount 优惠总金额（折扣、优惠等）
     * @return 含税总金额
     */
    public static BigDecimal getTaxAmount(BigDecimal taxPrice, BigDecimal qty, BigDecimal discountAmount) {
        // Not rounded, so the scale comes from the operands. A discount larger than price × qty
        // gives a negative total.
        return taxPrice.multiply(qty).subtract(discountAmount);
    }

    /**
     * 税额
     * @param sumTaxAmount  含税总金额
     * @param taxRate  税率
     * @param amountPrecision 金额精度
     * @return 税额
     */
    public static BigDecimal getTax(BigDecimal sumTaxAmount, BigDecimal taxRate, int amountPrecision) {
        // The net value is rounded before the rate is applied and rounded again after it. For 100
        // at 0.13: 100/1.13 gives 88.50, × 0.13 = 11.5050, which rounds to 11.51.
        BigDecimal tax = sumTaxAmount.divide(BigDecimal.ONE.add(taxRate), amountPrecision, RoundingMode.HALF_UP).multiply(taxRate);
        return tax.setScale(amountPrecision,RoundingMode.HALF_UP);
    }

    /**
     * 单位优惠额
     * @param priceDiscount 商品折扣金额
     * @param qty 数量
     * @param promotionDiscount 促销优惠券优惠金额
     * @param redisCount 优惠券金额
     * @param amountPrecision 金额精度
     * @return 单位优惠额
     */
    public static BigDecimal getUnitDiscount(BigDecimal priceDiscount, BigDecimal qty, BigDecimal promotionDiscount, BigDecimal redisCount, int amountPrecision) {
        // Returns zero instead of dividing by zero; priceDiscount is dropped in this case too.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // Only the promotion and coupon totals are spread over the quantity and rounded;
        // priceDiscount is added without further rounding.
        BigDecimal unitPromotionDiscount = promotionDiscount.add(redisCount).divide(qty, amountPrecision, RoundingMode.HALF_UP);
        return priceDiscount.add(unitPromotionDiscount);
    }

    /**
     * 商品折扣金额
     * @param price 价格信息
     * @param amountPrecision 金额精度
     * @return 商品折扣金额
     */
    public static BigDecimal getPriceDiscount(PriceFetchResult price, int amountPrecision) {
        // 折扣额
        BigDecimal discountAmount = BigDecimal.ZERO;
        // Same percentage rule as in getPrice, but rounded to the given amount precision.
        // ROUND_HALF_UP behaves like RoundingMode.HALF_UP.
        if (DiscountTypeEnum.DISRATE.getValue().equals(price.getDiscountType())) {
            if (price.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
                discountAmount =  price.getItemPrice().multiply(price.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, price.getDiscount().scale()+2, BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision,BigDecimal.ROUND_HALF_UP);
            }
            else {
                discountAmount = price.getPolicyPrice().multiply(price.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, price.getDiscount().scale()+2, BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision,BigDecimal.ROUND_HALF_UP);
            }
        }
        else {
            if (price.getDiscount().compareTo(BigDecimal.ZERO) == 0) {
                discountAmount = BigDecimal.ZERO;
            }
            else {
                discountAmount = price.getDiscount() ;
            }
        }
        return discountAmount;
    }

    /**
     * 优惠总金额
     * @param priceDiscount 商品折扣
     * @param qty 数量
     * @param promotionDiscount 优惠促销金额
     * @param redisCount 优惠券金额
     */
    public static BigDecimal getDiscountAmount(BigDecimal priceDiscount, BigDecimal qty, BigDecimal promotionDiscount, BigDecimal redisCount) {
        // priceDiscount is per unit, so it is scaled by qty, while promotion and coupon are
        // already line totals.
        return priceDiscount.multiply(qty).add(promotionDiscount).add(redisCount);
    }

    /**
     * 获取当前用户订单所属渠道的过滤条件
     *
     * @return 查询过滤器
     */
    public static QFilter getOrderChannelFilter() {
        QFilter filter = null;

        // 获取当前用户所拥有的渠道权限
        List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
        // With no authorized channels, the filter matches only records whose orderchannelid is 0,
        // instead of leaving the query unfiltered.
        if (channelIds != null && channelIds.size() > 0) {
            // 渠道权限是否存在，存在则过滤
            filter = new QFilter("orderchannelid", "in", channelIds);
        }
        else{
            filter = new QFilter("orderchannelid", "=", 0L);
        }
        return filter;
    }

}
