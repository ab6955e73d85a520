package com.ixvirix.xmf2;

/**
 * Thrown when an object or element cannot be marshalled. It is unchecked.
 */
public class MarshalException extends RuntimeException {

	public MarshalException(String message) {
		super(message);
	}

	public MarshalException(String message, Throwable cause) {
		super(message, cause);
	}
}
