package kd.occ.ocbase.common.util;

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
        return (PriceFetchResult) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "PriceService", "getItemPrice", param);
    }
}
