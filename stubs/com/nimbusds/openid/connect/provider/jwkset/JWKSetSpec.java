// Stand-in for the maker's JWK set specification, written from this project's callers.
package com.nimbusds.openid.connect.provider.jwkset;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * The single-purpose keys of the OpenID provider's JWK set. Each is a
 * 256-bit AES key with use "enc", found by its key ID; it is never rotated,
 * so the set must hold exactly one.
 */
public final class JWKSetSpec {


	/**
	 * The key IDs of the single-purpose keys.
	 */
	static final Set<String> KEY_IDS = Set.of("refresh-token-encrypt", "subject-encrypt");


	/**
	 * The refresh token encryption key, key ID "refresh-token-encrypt".
	 */
	public static final class RefreshTokenEncryption {

		public static SecretKey loadKey(final JWKSet jwkSet)
			throws JOSEException {

			return loadAESKey(jwkSet, "refresh-token-encrypt");
		}
	}


	/**
	 * The pairwise subject encryption key, key ID "subject-encrypt".
	 */
	public static final class SubjectEncryption {

		public static SecretKey loadKey(final JWKSet jwkSet)
			throws JOSEException {

			return loadAESKey(jwkSet, "subject-encrypt");
		}
	}


	static SecretKey loadAESKey(final JWKSet jwkSet, final String keyID)
		throws JOSEException {

		List<JWK> matches = new JWKSelector(new JWKMatcher.Builder()
			.keyType(KeyType.OCT)
			.keyUse(KeyUse.ENCRYPTION)
			.keyID(keyID)
			.keySizes(256)
			.build()).select(jwkSet);

		if (matches.size() != 1) {
			throw new JOSEException("The JWK set must contain exactly one 256-bit AES key with use \"enc\" and key ID \"" + keyID + "\", found " + matches.size());
		}

		return ((OctetSequenceKey) matches.get(0)).toSecretKey("AES");
	}


	private JWKSetSpec() {}
}
