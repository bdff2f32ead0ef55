// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.proc;

/** A JWS object with a bad signature or key. */
public class BadJWSException extends BadJOSEException {

	private static final long serialVersionUID = 1L;

	public BadJWSException(final String message) {
		super(message);
	}
}
