/*
 * Checked exception that always carries one fixed default message, optionally wrapping the
 * underlying cause.
 */
package com.melneza.common.exception;

public class BadNetworkException extends Exception {
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_MSG = "网络不给力";

    public BadNetworkException() {
        super(DEFAULT_MSG);
    }

    public BadNetworkException(Throwable cause) {
        super(DEFAULT_MSG, cause);
    }
}
