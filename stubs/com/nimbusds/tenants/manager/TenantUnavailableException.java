// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager;

/** The requested tenant is not available. */
public class TenantUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message The message naming what couldn't be resolved. */
	public TenantUnavailableException(final String message) {
		super(message);
	}
}
