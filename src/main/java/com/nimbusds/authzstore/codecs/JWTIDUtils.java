package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.JWTID;

/**
 * JWT ID utilities for access tokens.
 */
public final class JWTIDUtils {


	/**
	 * Computes the JWT ID of an identifier-based access token: the
	 * first half of the identifier's SHA-256 hash, so the JWT ID names
	 * the token without revealing it.
	 *
	 * @param id The access token identifier. Must not be {@code null}.
	 *
	 * @return The JWT ID.
	 */
	public static JWTID computeForIdentifierBasedAccessToken(final Identifier id) {
		return new JWTID(AccessTokenKey.sha256FirstHalf(id).getValue());
	}


	/**
	 * Generates a random JWT ID for a self-contained access token.
	 *
	 * @return The JWT ID.
	 */
	public static JWTID generateForSelfContainedAccessToken() {
		return new JWTID(16);
	}


	/**
	 * Prevents public instantiation.
	 */
	private JWTIDUtils() {}
}
