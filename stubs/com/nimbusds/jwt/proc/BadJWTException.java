// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jwt.proc;

import com.nimbusds.jose.proc.BadJOSEException;

/** A JWT with bad claims. */
public class BadJWTException extends BadJOSEException {

	private static final long serialVersionUID = 1L;

	public BadJWTException(final String message) {
		super(message);
	}

	public BadJWTException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
