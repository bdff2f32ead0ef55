package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.jose.CompressionAlgorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jwt.SignedJWT;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * JWE facility for JWTs as access tokens. Uses the {@code DIR} algorithm.
 */
@Immutable
public final class JWEFacility {


	/**
	 * The JWE key management algorithm.
	 */
	private final JWEAlgorithm alg = JWEAlgorithm.DIR;


	/**
	 * The encryption method.
	 */
	private final EncryptionMethod enc;


	/**
	 * The AES key ID.
	 */
	private final String jwkID;


	/**
	 * The JWE encrypter.
	 */
	private final JWEEncrypter encrypter;


	/**
	 * The JWE decrypter.
	 */
	private final JWEDecrypter decrypter;


	/**
	 * Creates a JWK selector for AES symmetric encryption keys.
	 *
	 * @return The JWK selector.
	 */
	public static JWKSelector createAESKeySelector() {

		// Keys must carry an ID, since the ID is written to the JWE header and later used to find
		// the key; only 128, 192 and 256 bit AES keys match.
		JWKMatcher matcher = new JWKMatcher.Builder()
			.keyType(KeyType.OCT)
			.hasKeyID(true)
			.keyUses(KeyUse.ENCRYPTION)
			.algorithms(JWEAlgorithm.DIR, null)
			.privateOnly(true)
			.keySizes(128, 192, 256)
			.build();

		return new JWKSelector(matcher);
	}


	/**
	 * Gets the AES key from the specified JWK set.
	 *
	 * @param jwkSet The JWK set.
	 *
	 * @return The AES key, {@code null} if not found.
	 */
	public static OctetSequenceKey getAESKey(final JWKSet jwkSet) {

		List<JWK> selectedKeys = createAESKeySelector().select(jwkSet);

		// An empty selection is reported by returning null, not by throwing, so callers must check
		// the result.
		if (selectedKeys.isEmpty()) {
			Loggers.MAIN_LOG.info("[AS0406] No AES shared encryption key found");
			return null;
		}

		// With several matches the first in set order wins; the others are ignored.
		OctetSequenceKey octJWK = (OctetSequenceKey) selectedKeys.get(0);
		Loggers.MAIN_LOG.info("[AS0413] Selected AES shared encryption key with ID {}", octJWK.getKeyID());
		return octJWK;
	}


	/**
	 * Creates a new JWE facility for signed JWTs as access tokens.
	 *
	 * @param octJWK The AES shared encryption key. Must be private.
	 * @param enc    The corresponding JWE encryption method. Must not be
	 *               {@code null} and must match the specified AES key
	 *               size.
	 */
	public JWEFacility(final OctetSequenceKey octJWK, final EncryptionMethod enc) {

		jwkID = octJWK.getKeyID();

		try {
			this.encrypter = new DirectEncrypter(octJWK);
			this.decrypter = new DirectDecrypter(octJWK);

		} catch (KeyLengthException e) {
			// A key length the direct encrypter can't use becomes an IllegalArgumentException, so
			// a bad key fails at construction rather than at first use.
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		// Validate JWE encryption method
		if (! DirectDecrypter.SUPPORTED_ENCRYPTION_METHODS.contains(enc)) {
			throw new IllegalArgumentException("Unsupported JWE encryption method: " + enc);
		}

		// The encryption method must fit the key size, e.g. a 128-bit key only suits a 128-bit
		// content encryption method, so both sides are checked against this key.
		if (! encrypter.supportedEncryptionMethods().contains(enc) ||
			! decrypter.supportedEncryptionMethods().contains(enc)) {
			throw new IllegalArgumentException("Unsupported JWE encryption method / AES key size combination: " +
				"enc=" + enc +
				" key_size=" + octJWK.size() + " bits"
			);
		}

		this.enc = enc;
	}


	/**
	 * Gets the JWE key management algorithm.
	 *
	 * @return The key management algorithm.
	 */
	public JWEAlgorithm getAlgorithm() {

		return alg;
	}


	/**
	 * Gets the JWE encryption method.
	 *
	 * @return The encryption method.
	 */
	public EncryptionMethod getEncryptionMethod() {

		return enc;
	}


	/**
	 * Gets the JWE encrypter.
	 *
	 * @return The JWE encrypter.
	 */
	public JWEEncrypter getEncrypter() {

		return encrypter;
	}


	/**
	 * Gets the JWE decrypter.
	 *
	 * @return The JWE decrypter.
	 */
	public JWEDecrypter getDecrypter() {

		return decrypter;
	}


	/**
	 * Returns the JWK ID of the used AES key.
	 *
	 * @return The JWK ID.
	 */
	public String getKeyID() {

		return jwkID;
	}


	/**
	 * Encrypts a signed JWT into a JWE object.
	 *
	 * @param signedJWT The signed JWT to encrypt. Must not be
	 *                  {@code null}.
	 *
	 * @return The JWE object.
	 *
	 * @throws JOSEException If encryption failed.
	 */
	public JWEObject encryptJWT(final SignedJWT signedJWT)
		throws JOSEException {

		JWEHeader header = new JWEHeader.Builder(getAlgorithm(), getEncryptionMethod())
			.contentType("JWT") // required to signal nested JWTs
			.keyID(getKeyID())
			.compressionAlgorithm(CompressionAlgorithm.DEF) // required to compress the claims
			.build();

		JWEObject jweObject = new JWEObject(header, new Payload(signedJWT));

		jweObject.encrypt(encrypter);

		return jweObject;
	}


	/**
	 * Decrypts the specified JWE object bearing a signed JWT payload.
	 *
	 * @param jweObject The JWE object to decrypt. Must be in a
	 *                  {@link JWEObject.State#ENCRYPTED} state and must
	 *                  not be {@code null}.
	 *
	 * @return The signed JWT encoded in the JWE object, {@code null} if
	 *         the decryption failed.
	 */
	public SignedJWT decryptAndExtractSignedJWT(final JWEObject jweObject) {

		// Rejected before decryption so that only nested JWTs produced by encryptJWT are ever
		// decrypted.
		if (! "JWT".equals(jweObject.getHeader().getContentType())) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0503] JWE facility: JWE object will not be decrypted: Content type not JWT");
			return null;
		}

		try {
			jweObject.decrypt(decrypter);

		} catch (JOSEException e) {
			// Decryption failure is logged at info level and reported as null, never as an
			// exception.
			Loggers.AUTHZ_STORE_LOG.info("[AS0504] JWE facility: Decryption failed: {}", e.getMessage(), e);
			return null;
		}

		return jweObject.getPayload().toSignedJWT();
	}
}
