// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager;

/** The tenant manager of this single-tenant deployment. */
public final class TenantManager {

	/** Always false: the deployment has one tenant and no tenant IDs. */
	public static boolean isLoadedMultiTenant() {
		return false;
	}

	private TenantManager() {
	}
}
