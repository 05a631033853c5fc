/*
 * Checked exception with no message of its own, optionally wrapping a cause.
 */
package com.melneza.common.exception;

public class JsonParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public JsonParseException() {
        super();
    }

    public JsonParseException(Throwable cause) {
        super(cause);
    }
}
