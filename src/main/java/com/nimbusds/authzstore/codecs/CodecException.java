package com.nimbusds.authzstore.codecs;

/**
 * Token encoding / decoding exception.
 */
public class CodecException extends Exception {


	/**
	 * Creates a new codec exception with the specified message.
	 *
	 * @param message The exception message.
	 */
	public CodecException(final String message) {
		super(message);
	}


	/**
	 * Creates a new codec exception with the specified message and
	 * cause.
	 *
	 * @param message The exception message.
	 * @param cause   The exception cause.
	 */
	public CodecException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
