package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.CompressionAlgorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.List;

/**
 * Access token JWE encryption utilities.
 */
public final class JWE {


	/**
	 * Validates the shared encryption key (if any) specified for the
	 * JWT-encoded and encrypted access tokens.
	 *
	 * <p>Checks:
	 *
	 * <ul>
	 *     <li>Symmetric key present in the tenant's JWK set.
	 *     <li>Symmetric key is supported for the expected JWE encryption
	 *         method and has a suitable length.
	 * </ul>
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the key is valid, {@code false} if not
	 *         present.
	 *
	 * @throws JOSEException If the key is invalid, or a processing error
	 *                       was encountered.
	 */
	public static boolean validateOptionalEncryptionKey(final TenantContext tenantCtx)
		throws JOSEException {

		// Loaded per call so key rotation in the tenant's JWK set is seen without restarting; the
		// loader caches between calls.
		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		final EncryptionMethod enc = Configuration.from(tenantCtx).accessToken.jweEnc;

		List<OctetSequenceKey> matchingSymmetricKeys = JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(jwkSet, enc);

		// A missing key is not an error here: encryption is optional, so the caller decides what
		// false means.
		if (matchingSymmetricKeys.isEmpty()) {

			// Key not set, abort validation
			return false;
		}

		// Only the first matching key is checked, the same one encryptJWT picks to encrypt with,
		// so validation and use agree.
		validateEncryptionKey(matchingSymmetricKeys.get(0), enc);
		return true;
	}


	/**
	 * Validates the specified symmetric key for the JWT-encoded and
	 * encrypted access tokens.
	 *
	 * <p>Checks:
	 *
	 * <ul>
	 *     <li>Symmetric key is supported for the expected JWE encryption
	 *         method and has a suitable length.
	 * </ul>
	 *
	 * @param key The symmetric JWE key to validate. Must not be
	 *            {@code null}.
	 * @param enc The access token JWE encryption method. Must not be
	 *            {@code null}.
	 *
	 * @throws JOSEException If the key is invalid, or a processing error
	 *                       was encountered.
	 */
	static void validateEncryptionKey(final OctetSequenceKey key, final EncryptionMethod enc)
		throws JOSEException {

		final DirectEncrypter encrypter;
		try {
			// Construction fails on key lengths that fit no direct encryption method at all, e.g.
			// a 100-bit key.
			encrypter = new DirectEncrypter(key);

		} catch (KeyLengthException e) {

			throw new JOSEException("Invalid symmetric encryption key: " + e.getMessage(), e);
		}

		// Checked before the per-key test so an enc outside direct encryption gets its own
		// message, not a key size one.
		if (! DirectEncrypter.SUPPORTED_ENCRYPTION_METHODS.contains(enc)) {

			throw new JOSEException("Unsupported JWE encryption method: " + enc);
		}

		// The encrypter offers only the methods whose key length equals this key's size, so a
		// 256-bit key passes for A128CBC-HS256 or A256GCM but not A128GCM.
		if (! encrypter.supportedEncryptionMethods().contains(enc)) {

			throw new JOSEException("Unsupported JWE encryption method / symmetric encryption key size combination: enc=" + enc + " key_size=" + key.size() + " bits");
		}
	}


	/**
	 * Symmetric JWE encryption for JWT-encoded access tokens.
	 *
	 * @param signedJWT The signed JWT. Must not be {@code null}.
	 * @param jwkSet    The tenant JWK set. Must not be {@code null}.
	 * @param enc       The JWE enc identifier. Must not be {@code null}.
	 *
	 * @return The JWE object.
	 *
	 * @throws JOSEException If encryption failed or a processing error was
	 *                       encountered.
	 */
	static JWEObject encryptJWT(final SignedJWT signedJWT, final JWKSet jwkSet, final EncryptionMethod enc)
		throws JOSEException {


		List<OctetSequenceKey> matchingSymmetricKeys = JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(jwkSet, enc);

		if (matchingSymmetricKeys.isEmpty()) {
			throw new JOSEException("No symmetric key for " + enc + " found in JWK set");
		}

		// The first matching key is the current one for encryption; its kid goes into the header
		// so decryption can find it after rotation.
		OctetSequenceKey keyToUse = matchingSymmetricKeys.get(0);

		// cty JWT marks a nested JWT; decryptAndExtractSignedJWT rejects any other content type.
		// The typ of the inner JWS is copied out so the outer object keeps the token type.
		JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, enc).
			contentType("JWT").
			type(signedJWT.getHeader().getType()).
			keyID(keyToUse.getKeyID()).
			compressionAlgorithm(CompressionAlgorithm.DEF).
			build();

		// The payload is the serialised signed JWT, so the signature is made before encryption and
		// still holds once decrypted.
		JWEObject jweObject = new JWEObject(header, new Payload(signedJWT));

		jweObject.encrypt(new DirectEncrypter(keyToUse));
		return jweObject;
	}


	/**
	 * Symmetric JWE encryption for JWT-encoded access tokens.
	 *
	 * @param signedJWT The signed JWT. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWE object.
	 *
	 * @throws StoreException If the encryption failed or a processing error
	 *                        was encountered.
	 */
	public static JWEObject encryptForAccessToken(final SignedJWT signedJWT, final TenantContext tenantCtx) {

		try {
			final JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

			final Configuration config = Configuration.from(tenantCtx);

			return encryptJWT(signedJWT, jwkSet, config.accessToken.jweEnc);

		} catch (JOSEException e) {

			Loggers.AUTHZ_STORE_LOG.error("[AS0520]{} Access token encryption failed: {}", LogUtils.log(tenantCtx), e.getMessage());

			// JOSE failures become an unchecked StoreException here, so public callers never see a
			// checked exception.
			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Decrypt JWT-encoded access token (JWE/JWS-wrapped).
	 *
	 * @param jweObject The JWE object. Must not be {@code null}.
	 * @param jwkSet The tenant JWK set. Must not be {@code null}.
	 *
	 * @return The signed (JWS) part of the JWE object.
	 *
	 * @throws JOSEException If decryption failed or a processing error was
	 *                       encountered.
	 */
	public static SignedJWT decryptAndExtractSignedJWT(final JWEObject jweObject, final JWKSet jwkSet)
		throws JOSEException {

		if (! "JWT".equals(jweObject.getHeader().getContentType())) {

			throw new JOSEException("The JWE object will not be decrypted: Content type not JWT");
		}

		final String keyID = jweObject.getHeader().getKeyID();

		// Lookup goes by kid over the whole set, so any key still present after rotation can
		// decrypt older tokens.
		final JWK jwk = jwkSet.getKeyByKeyId(jweObject.getHeader().getKeyID());

		if (jwk == null) {

			throw new JOSEException("The JWE object cannot be decrypted: No key with ID " + keyID + " found in the JWK set");
		}

		// Direct decryption needs a shared secret; a kid that names an RSA or EC key is refused
		// rather than cast.
		if (!(jwk instanceof OctetSequenceKey)) {

			throw new JOSEException("The JWE object cannot be decrypted: Matching key with ID " + keyID + " not a symmetric key but " + jwk.getKeyType());
		}

		jweObject.decrypt(new DirectDecrypter((OctetSequenceKey)jwk));

		// Null comes back when the plaintext does not parse as a signed JWT, e.g. an unsecured or
		// nested JWE payload.
		SignedJWT signedJWT = jweObject.getPayload().toSignedJWT();

		if (signedJWT == null) {

			throw new JOSEException("The JWE payload is not a JWT");
		}

		return signedJWT;
	}
}
