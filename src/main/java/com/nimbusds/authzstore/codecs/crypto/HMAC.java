package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * HMAC facility.
 */
@ThreadSafe
public class HMAC {


	/**
	 * The HMAC key must carry exactly this key ID; other octet keys in the set are ignored even if
	 * they have the right size and use.
	 */
	static final String KEY_ID = "hmac";


	/**
	 * The size must be exactly 256 bits, which is 32 bytes, because the matcher checks for
	 * equality and not a minimum.
	 */
	static final int KEY_SIZE_BITS = 256;


	static final JWKSelector KEY_SELECTOR = new JWKSelector(
		new JWKMatcher.Builder()
			.keyType(KeyType.OCT)
			.keyUse(KeyUse.SIGNATURE)
			.keyID(KEY_ID)
			.keySize(KEY_SIZE_BITS)
			.privateOnly(true)
			.build());


	static OctetSequenceKey extractHMACKey(final JWKSet jwkSet)
		throws JOSEException {

		// The selector also requires a private, signing-use octet key.
		List<JWK> jwkMatches = KEY_SELECTOR.select(jwkSet);

		if (jwkMatches.isEmpty()) {
			throw new JOSEException("Couldn't find eligible secret JSON Web Key (JWK)" +
				" for applying HMAC to authorization codes and identifier-based access" +
				" tokens: " +
				"Required key ID \"" + KEY_ID + "\", " +
				"required key use \"sig\", " +
				"required key size " + KEY_SIZE_BITS + " bits"
			);
		}

		// The cast holds because the selector matches only OCT keys. If several keys match, the
		// first in set order wins.
		return (OctetSequenceKey)jwkMatches.get(0);
	}


	/**
	 * Validates the HMAC key.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public static void validateHMACKey(final TenantContext tenantCtx)
		throws JOSEException {

		// The key is loaded and selected only so that a missing key fails early with a
		// JOSEException. The result is discarded.
		extractHMACKey(CachingJWKSetLoader.loadForOP(tenantCtx));
	}


	/**
	 * Computes an HMAC-SHA-256 of the specified byte array input.
	 *
	 * @param input   The message input. Must not be {@code null}.
	 * @param hmacKey The secret HMAC key. Must not be {@code null} and its
	 *                bit length must be at least the 256 bit key size.
	 *
	 * @return The HMAC-SHA-256 value.
	 */
	static byte[] computeHMACSHA256(final byte[] input, final SecretKey hmacKey)
		throws JOSEException {

		// 256 bits gives 32 bytes. This check runs only when assertions are enabled.
		assert hmacKey.getEncoded().length >= ByteUtils.byteLength(KEY_SIZE_BITS);

		try {
			// A new Mac is made on each call because Mac instances are not thread-safe. This keeps
			// the class @ThreadSafe without locking.
			Mac hmacComputer = Mac.getInstance("HmacSHA256");
			hmacComputer.init(hmacKey);
			return hmacComputer.doFinal(input);

		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}


	/**
	 * Computes an HMAC-SHA-256 of the specified byte array input and the
	 * secret HMAC key from the OpenID Provider's JSON Web Key (JWK) set.
	 *
	 * @param input     The message input. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The HMAC-SHA-256 value.
	 */
	public static byte[] computeHMACSHA256(final byte[] input, final TenantContext tenantCtx) {

		try {
			// The key set is loaded on every call, so a key rotation applies from the next
			// computation onward.
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
			SecretKey hmacKey = HMAC.extractHMACKey(jwkSet)
				.toSecretKey("HmacSHA256");

			return computeHMACSHA256(input, hmacKey);

		} catch (JOSEException e) {
			// The error is logged with the tenant before being rethrown unchecked, so a missing or
			// invalid key surfaces in the logs as well as to the caller.
			Loggers.AUTHZ_STORE_LOG.error("[AS0500]{} HMAC computation failed: {}", LogUtils.log(tenantCtx), e.getMessage());
			throw new StoreException(e.getMessage(), e);
		}
	}
}
