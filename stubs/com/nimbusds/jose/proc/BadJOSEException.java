// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.proc;

/** A JOSE object that is rejected: bad signature, claims or form. */
public class BadJOSEException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadJOSEException(final String message) {
		super(message);
	}

	public BadJOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
