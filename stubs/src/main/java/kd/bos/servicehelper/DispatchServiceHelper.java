// Stand-in for the platform's cross-application service call (kd.bos.servicehelper.DispatchServiceHelper): calls the method
// of that name on the stand-in of the service, the class standin.<app>.<service> in stubs/.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> service = Class.forName("standin." + appId + "." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new KDBizException("服务" + serviceName + "没有方法" + methodName + "。");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("服务" + cloudId + "/" + appId + "/" + serviceName + "不可用：" + e);
        }
    }
}
