package com.nimbusds.authzstore.codecs;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessTokenCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenCodecContext;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenEncoderContext;

import java.security.MessageDigest;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The default identifier access token codec.
 *
 * <p>The generated access token consists of identifier that is statelessly
 * generated from a random 128 bit key, followed by the left-most half of
 * its HMAC-SHA-256 value:
 *
 * <pre>
 * nUOD2GrzLNsuHV8dRPxfBg.LzWhsXSWnLNvzd5pdJrZwA
 *
 *   |                    |
 *   \---- 128 bit key ---/  \-- HMAC-SHA-256 (left-most half) --/
 *
 * Characters: 22            1  22
 * </pre>
 */
@ThreadSafe
public class DefaultIdentifierAccessTokenCodec implements IdentifierAccessTokenCodec {


	/**
	 * The length of the key in bytes.
	 */
	static final int KEY_BYTE_LENGTH = 16;


	/**
	 * Extracts the left-most half from the specified HMAC-SHA-256 value.
	 *
	 * @param hmac256 The HMAC-SHA-256 value.
	 *
	 * @return The left-most half.
	 */
	static byte[] leftMostHalf(final byte[] hmac256) {

		// Keeps 16 of the 32 HMAC-SHA-256 bytes, which encode to 22 Base64URL characters.
		return ArrayUtils.subarray(hmac256, 0, 16);
	}


	@Override
	public IdentifierAccessToken generate(final AccessTokenAuthorization tokenAuthz, final TokenEncoderContext context) {

		final byte[] tokenKey = new byte[KEY_BYTE_LENGTH];

		// Generate unguessable 128-bit token key
		context.getSecureRandom().nextBytes(tokenKey);

		// Compute HMAC-SHA-256 of token key with secret key
		final byte[] hmac = context.getHMACComputer().computeHMACSHA256(tokenKey);

		// Truncate the HMAC
		final byte[] truncatedHMAC = leftMostHalf(hmac);

		// 16 random bytes encode to 22 unpadded Base64URL characters. This identifier, not the
		// full token value, is the stored key.
		final Identifier key = new Identifier(Base64URL.encode(tokenKey).toString());

		final String tokenValue = key + "." + Base64URL.encode(truncatedHMAC);

		return new IdentifierAccessToken(key, tokenValue);
	}


	@Override
	public Identifier decode(final String tokenValue, final TokenCodecContext context)
			throws TokenDecodeException {

		// split drops trailing empty strings, so "abc." yields one part and fails the length
		// check.
		final String[] parts = tokenValue.split("\\.");

		if (parts.length != 2) {
			throw new TokenDecodeException("Illegal identifier with HMAC format");
		}

		if (parts[0].trim().isEmpty()) {
			throw new TokenDecodeException("Missing identifier value");
		}

		if (parts[1].trim().isEmpty()) {
			throw new TokenDecodeException("Missing HMAC for the identifier value");
		}

		final byte[] tokenKey = new Base64URL(parts[0]).decode();
		final byte[] tokenHMAC = new Base64URL(parts[1]).decode();

		// Recompute HMAC and compare
		byte[] expectedHMAC = context.getHMACComputer().computeHMACSHA256(tokenKey);
		byte[] expectedTruncatedHMAC = leftMostHalf(expectedHMAC);

		// MessageDigest.isEqual also returns false on a length mismatch, so a full-length or
		// shortened HMAC is rejected.
		if (! MessageDigest.isEqual(expectedTruncatedHMAC, tokenHMAC)) {
			throw new TokenDecodeException("Invalid HMAC");
		}

		// The key part is returned exactly as received, matching the identifier produced by
		// generate.
		return new Identifier(parts[0]);
	}
}
