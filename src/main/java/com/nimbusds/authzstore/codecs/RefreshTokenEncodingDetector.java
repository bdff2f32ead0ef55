package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;

import org.apache.commons.lang3.StringUtils;

/**
 * Detects the encoding of a refresh token.
 */
public final class RefreshTokenEncodingDetector {


	/**
	 * Detects the encoding of the specified refresh token. A
	 * self-contained refresh token is a compact JWE (five parts, four
	 * dots); every other is identifier-based (current or legacy format).
	 *
	 * @param refreshToken The refresh token. Must not be {@code null}.
	 *
	 * @return The token encoding.
	 */
	public static TokenEncoding detectEncoding(final RefreshToken refreshToken) {
		return StringUtils.countMatches(refreshToken.getValue(), '.') == 4 ? TokenEncoding.SELF_CONTAINED : TokenEncoding.IDENTIFIER;
	}


	private RefreshTokenEncodingDetector() {}
}
