package com.nimbusds.authzstore.codecs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import java.util.List;

import javax.crypto.SecretKey;

/**
 * HMAC key loading utility.
 */
public class HMACKeyLoader {


	/**
	 * The key ID, {@code "hmac"}.
	 */
	public static final String KEY_ID = "hmac";


	/**
	 * The required key size for the HMAC key, {@code 256} bits.
	 */
	public static final int KEY_SIZE_BITS = 256;


	/**
	 * Loads the HMAC key from the specified JSON Web Key (JWK) set.
	 *
	 * @param jwkSet The JSON Web Key (JWK) set. Must not be {@code null}.
	 *
	 * @return The HMAC key.
	 *
	 * @throws JOSEException If the JWK set is {@code null}, empty or it
	 *                       didn't match the required criteria for an
	 *                       HMAC key.
	 */
	public static SecretKey loadFrom(final JWKSet jwkSet)
		throws JOSEException {
	
		// A null or empty set fails before any matching, with a distinct message.
		if (jwkSet == null || jwkSet.getKeys().isEmpty()) {
			throw new JOSEException("Missing or empty JSON Web Key (JWK) set");
		}

		// A key must meet all four criteria: type oct, use "sig", key ID "hmac" and 256 bits.
		JWKMatcher jwkMatcher = new JWKMatcher.Builder()
			.keyType(KeyType.OCT)
			.keyUse(KeyUse.SIGNATURE)
			.keyID(KEY_ID)
			.keySize(KEY_SIZE_BITS)
			.build();

		JWKSelector jwkSelector = new JWKSelector(jwkMatcher);

		List<JWK> matches = jwkSelector.select(jwkSet);

		if (matches.isEmpty()) {
			throw new JOSEException("Couldn't find eligible secret JSON Web Key (JWK) for applying HMAC to authorization codes and identifier-based access tokens: Required key ID \"hmac\", required key use \"sig\", required key size 256 bits");
		}

		// If several keys qualify, the first in set order wins. Matching on KeyType.OCT means
		// every match is an OctetSequenceKey, so the cast holds.
		OctetSequenceKey oct = (OctetSequenceKey)matches.get(0);

		// The key is labelled for HMAC-SHA256, which matches the required 256-bit size.
		return oct.toSecretKey("HmacSha256");
	}
}
