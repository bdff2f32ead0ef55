package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * The common part of the identifier-based and self-contained access token
 * facilities.
 */
public interface AccessTokenFacility {


	/**
	 * Returns the access token type for the specified binding: "DPoP"
	 * for a DPoP-bound token (RFC 9449), else "Bearer" (RFC 6750).
	 *
	 * @param tokenBinding The token binding. Must not be {@code null}.
	 *
	 * @return The token type.
	 */
	static String resolveAccessTokenType(final TokenBinding tokenBinding) {
		return tokenBinding.getJWKThumbprintConfirmationForAccessToken() != null ? "DPoP" : "Bearer";
	}


	/**
	 * Encodes a new access token for the specified authorisation.
	 *
	 * @param baseAuthorization The base authorisation. Must not be
	 *                          {@code null}.
	 * @param tokenBinding      The token binding. Must not be
	 *                          {@code null}.
	 * @param encoderCtx        The token encoder context. Must not be
	 *                          {@code null}.
	 * @param tenantCtx         The tenant context. Must not be
	 *                          {@code null}.
	 *
	 * @return The access token with its metadata.
	 */
	AccessTokenWithMetadata encode(final ReadOnlyBaseAuthorization baseAuthorization,
				       final TokenBinding tokenBinding,
				       final TokenEncoderSPIContext encoderCtx,
				       final TenantContext tenantCtx);


	/**
	 * Shuts down the facility and its codec.
	 */
	void shutdown();
}
