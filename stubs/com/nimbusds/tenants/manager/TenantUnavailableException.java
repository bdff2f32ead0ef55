// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager;

/** The requested tenant is not available. */
public class TenantUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;
}
