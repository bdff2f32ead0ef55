// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.id;

/** Invalid identifier format or HMAC. */
public class InvalidIdentifierException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidIdentifierException(final String message) {
		super(message);
	}
}
