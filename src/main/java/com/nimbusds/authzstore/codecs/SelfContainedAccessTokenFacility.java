package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementers of this interface provide self-contained access token
 * encoding and decoding facilities.
 */
@ThreadSafe
public interface SelfContainedAccessTokenFacility extends AccessTokenFacility {


	/**
	 * Decodes a self-contained access token.
	 *
	 * @param accessToken The access token. Must not be {@code null}.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 *
	 * @return The parsed access token authorisation.
	 *
	 * @throws TokenDecodeException If the access token is malformed,
	 *                              unsupported, invalid (e.g. forged,
	 *                              expired or revoked), or the payload
	 *                              failed to decrypt.
	 */
	AccessTokenAuthorization decode(final AccessToken accessToken,
					final TenantContext tenantCtx)
		throws TokenDecodeException;
}
