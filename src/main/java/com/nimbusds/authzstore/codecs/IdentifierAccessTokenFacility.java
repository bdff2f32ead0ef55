package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Identifier access token facility.
 */
@ThreadSafe
public interface IdentifierAccessTokenFacility extends AccessTokenFacility {


	/**
	 * Decodes the specified access token to retrieve the identifier that
	 * identifies the token authorisation in the tenant's store.
	 *
	 * @param accessToken The access token to decode. Must not be
	 *                    {@code null}.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 *
	 * @return The identifier.
	 *
	 * @throws TokenDecodeException If extraction of the identifier
	 *                              failed.
	 */
	Identifier decode(final AccessToken accessToken, final TenantContext tenantCtx)
		throws TokenDecodeException;
}
