// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk.claims;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;

// The at_hash claim (OpenID Connect Core 1.0 section 3.1.3.6): the Base64URL-encoded left half of
// the hash of the ASCII access token, with the hash of the JWS algorithm.
public final class AccessTokenHash extends Identifier {

	private AccessTokenHash(final String value) {
		super(value);
	}

	// crv: the EdDSA curve name (RFC 8037), null if none.
	public static AccessTokenHash compute(final AccessToken accessToken, final JWSAlgorithm alg, final String crv) {
		String name = alg.getName();
		String hashAlg;
		if ("EdDSA".equals(name) && "Ed25519".equals(crv)) hashAlg = "SHA-512";
		else if (name.endsWith("256") || name.endsWith("384") || name.endsWith("512")) hashAlg = "SHA-" + name.substring(name.length() - 3);
		else throw new IllegalArgumentException("Unsupported JWS algorithm: " + name);
		try {
			byte[] hash = MessageDigest.getInstance(hashAlg).digest(accessToken.getValue().getBytes(StandardCharsets.US_ASCII));
			return new AccessTokenHash(Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, hash.length / 2)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
