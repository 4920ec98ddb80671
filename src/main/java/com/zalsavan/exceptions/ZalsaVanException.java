package com.zalsavan.exceptions;

/**
 * Base unchecked exception of the library.
 *
 * <p>The flag tells whether the failure is transient (a transport error that
 * may succeed when retried) or not (handler and thread errors).
 */
public class ZalsaVanException extends RuntimeException {

    private final boolean retryable;

    public ZalsaVanException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public ZalsaVanException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    /**
     * @return true if the operation may succeed when retried
     */
    public boolean isRetryable() {
        return retryable;
    }
}
