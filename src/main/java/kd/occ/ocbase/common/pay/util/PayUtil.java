/*
 * Wraps Thread.sleep so that callers need not handle InterruptedException.
 */
package kd.occ.ocbase.common.pay.util;

/**
 * 支付工具
 */
public class PayUtil {

    private PayUtil() {
    }

    /**
     * 等待指定毫秒（查询间隔），被中断时恢复中断标记后返回
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
