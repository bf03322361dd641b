// Stand-in for the platform's formula-function registry (kd.bos.entity.function.FunctionManage): a library's functions by name.
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Map;

public class FunctionManage {
    private final Map<String, Object> funcMap = new HashMap<>();

    public static FunctionManage get(FunctionTypes types) {
        FunctionManage manage = new FunctionManage();
        for (Object type : types.getFunctionTypes()) {
            manage.funcMap.put(((BOSUDFunction) type).getName(), type);
        }
        return manage;
    }

    public Map<String, Object> getFuncMap() {
        return funcMap;
    }
}
