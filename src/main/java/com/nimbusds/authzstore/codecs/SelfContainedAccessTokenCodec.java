package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * Codec for generating and validating self-contained OAuth 2.0 access
 * tokens.
 */
@ThreadSafe
public interface SelfContainedAccessTokenCodec {


	/**
	 * Encodes an access token based on an authorisation record.
	 *
	 * @param authorization The base authorisation. Must not be
	 *                      {@code null}.
	 * @param claims        The claims to include in the token. Must
	 *                      not be {@code null}.
	 *
	 * @return The JWT access token.
	 */
	BearerAccessToken encode(final ReadOnlyBaseAuthorization authorization,
				 final JSONObject claims);


	/**
	 * Decodes the specified self-contained JWT access token.
	 *
	 * @param accessToken The access token. Must not be {@code null}.
	 *
	 * @return The JWT claims set, {@code null} if the access token
	 *         couldn't be decoded.
	 */
	JWTClaimsSet decode(final AccessToken accessToken);
}
