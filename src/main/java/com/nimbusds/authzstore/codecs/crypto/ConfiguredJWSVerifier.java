package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.openid.connect.provider.spi.crypto.JWSVerifier;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * JWS verifier using the tenant's access token signing keys.
 */
public class ConfiguredJWSVerifier implements JWSVerifier {


	private final TenantContext tenantCtx;


	public ConfiguredJWSVerifier(final TenantContext tenantCtx) {
		this.tenantCtx = tenantCtx;
	}


	/**
	 * Verifies the signature of the specified JWS object.
	 *
	 * @param jwsObject The JWS object. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid.
	 */
	public boolean verify(final JWSObject jwsObject) {
		return JWS.verifySignatureForAccessToken(jwsObject, tenantCtx);
	}
}
