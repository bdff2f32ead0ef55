package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWT signer using the tenant's configured access token signing key and
 * algorithm.
 */
public class ConfiguredJWTSigner implements JWTSigner {


	private final TenantContext tenantCtx;


	public ConfiguredJWTSigner(final TenantContext tenantCtx) {
		this.tenantCtx = tenantCtx;
	}


	/**
	 * Signs the specified JWT claims.
	 *
	 * @param type     The JOSE object type, {@code null} if none.
	 * @param claimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 */
	public SignedJWT sign(final @Nullable JOSEObjectType type, final JWTClaimsSet claimsSet) {
		return JWS.sign(type, claimsSet, tenantCtx);
	}
}
