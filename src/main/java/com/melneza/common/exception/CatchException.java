/*
 * Unchecked exception built from a message or a cause; getMessage simply returns the inherited
 * message.
 */
package com.melneza.common.exception;

public class CatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CatchException(String str) {
		super(str);
	}

	public CatchException(Throwable e) {
		super(e);
	}

	@Override
	public String getMessage() {
		return super.getMessage();
	}

}
