// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.store;

/** Unchecked store exception. */
public class StoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StoreException(final String message) {
		super(message);
	}

	public StoreException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
