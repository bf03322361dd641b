/*
 * Fetches item prices from the ocdbd PriceService business service, either for one parameter or
 * for a list.
 */
package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

/**
 * 取价服务
 */
public class PriceServiceUtil {

    private PriceServiceUtil() {
    }

    public static PriceFetchResult getItemPrice(PriceFetchParam param) {
        // The service result is cast directly, so a result of another type throws
        // ClassCastException.
        return (PriceFetchResult) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "PriceService", "getItemPrice", param);
    }

    /**
     * 批量取价，结果按取价参数的唯一标识
     */
    public static Map<String, PriceFetchResult> batchGetItemPrice(List<PriceFetchParam> params) {
        Map<String, PriceFetchResult> resultMap = new HashMap<>(params.size());
        for (PriceFetchParam param : params) {
            // Each parameter triggers its own service call, and parameters sharing a unique key
            // overwrite earlier results, so the last one is kept.
            resultMap.put(param.getParamUniKey(), getItemPrice(param));
        }
        return resultMap;
    }
}
