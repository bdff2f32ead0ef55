// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

/** JOSE processing exception. */
public class JOSEException extends Exception {

	private static final long serialVersionUID = 1L;

	public JOSEException(final String message) {
		super(message);
	}

	public JOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
