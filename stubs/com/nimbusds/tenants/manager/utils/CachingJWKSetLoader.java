// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager.utils;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

/** Keeps the OpenID provider's JWK set in the tenant context. */
public final class CachingJWKSetLoader {

	static final String OP_JWK_SET_ATTRIBUTE_NAME = CachingJWKSetLoader.class.getName() + ".op";

	public static void cacheForOP(final JWKSet jwkSet, final TenantContext tenantCtx) {
		tenantCtx.setAttribute(OP_JWK_SET_ATTRIBUTE_NAME, jwkSet);
	}

	/** The cached OpenID provider's JWK set, {@code null} if none. */
	public static JWKSet loadForOP(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(OP_JWK_SET_ATTRIBUTE_NAME, JWKSet.class);
	}

	private CachingJWKSetLoader() {
	}
}
