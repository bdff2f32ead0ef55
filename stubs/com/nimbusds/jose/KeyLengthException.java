// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

/** Key of unexpected length. */
public class KeyLengthException extends JOSEException {

	private static final long serialVersionUID = 1L;

	public KeyLengthException(final String message) {
		super(message);
	}
}
