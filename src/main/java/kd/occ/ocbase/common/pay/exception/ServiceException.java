/*
 * Unchecked exception for payment service errors, so callers need not declare it; the second
 * constructor keeps the original cause.
 */
package kd.occ.ocbase.common.pay.exception;

/**
 * 支付服务异常
 */
public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
