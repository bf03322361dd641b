// Stand-in for the platform's loader of business-cloud formula functions (kd.bos.entity.botp.runtime.ConvertFuncLoader): none here.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {
    public static FunctionTypes loadBizCloudFuncTypes() {
        return new FunctionTypes();
    }
}
