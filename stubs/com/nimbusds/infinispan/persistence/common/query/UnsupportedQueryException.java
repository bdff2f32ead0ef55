// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common.query;

/** Thrown for a query that an executor doesn't support. */
public class UnsupportedQueryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedQueryException(final Query query) {
		super("Unsupported query: " + query);
	}
}
