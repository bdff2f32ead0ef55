// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager;

/** Resolves the tenant context of a request; here always the one tenant context. */
public class TenantResolver {

	private final TenantContext singleTenantCtx = new TenantContext(null);

	public boolean isForSingleTenantDeployment() {
		return true;
	}

	public TenantContext resolveTenantContext(final TID tenantID)
		throws TenantUnavailableException {
		return singleTenantCtx;
	}

	/**
	 * Resolves by the {@code Issuer} and {@code Tenant-ID} request headers, both optional. The single tenant has no
	 * tenant ID, and an issuer must equal its own.
	 */
	public TenantContext resolveTenantContext(final String issuer, final String tenantID)
		throws TenantUnavailableException {
		if (tenantID != null) {
			throw new TenantUnavailableException("Invalid Tenant-ID header: No tenant with ID " + tenantID);
		}
		if (issuer != null && (singleTenantCtx.getIssuer() == null || ! issuer.equals(singleTenantCtx.getIssuer().getValue()))) {
			throw new TenantUnavailableException("Invalid Issuer header: No tenant with issuer " + issuer);
		}
		return singleTenantCtx;
	}
}
