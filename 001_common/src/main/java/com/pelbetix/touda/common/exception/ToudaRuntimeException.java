/*
 * Unchecked exception carrying a message and, optionally, the underlying cause for chained stack
 * traces.
 */
package com.pelbetix.touda.common.exception;

public class ToudaRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -37860714908414646L;

	public ToudaRuntimeException(String msg) {
		super(msg);
	}

	public ToudaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
