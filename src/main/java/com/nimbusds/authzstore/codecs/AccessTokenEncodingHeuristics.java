package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;

/**
 * Access token encoding heuristics.
 */
@ThreadSafe
public final class AccessTokenEncodingHeuristics {


	/**
	 * Guesses the encoding of the specified access token.
	 *
	 * @param accessToken The access token. Must not be {@code null}.
	 *
	 * @return The guessed encoding.
	 */
	public static TokenEncoding guessEncoding(final AccessToken accessToken) {

		// Exactly one '.' is read as an identifier token. Zero separators, the two of a JWS or the
		// four of a JWE all count as self-contained.
		int numSeparators = StringUtils.countMatches(accessToken.getValue(), '.');

		if (numSeparators == 1) {
			// Identifier
			return TokenEncoding.IDENTIFIER;
		}

		return TokenEncoding.SELF_CONTAINED;
	}
}
