package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.loader.PKCS11Utils;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.Provider;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * JWS facility for OAuth 2.0 JWT access tokens.
 */
@ThreadSafe
public final class JWSFacility {


	/**
	 * The JWS signing algorithm.
	 */
	private final JWSAlgorithm alg;


	/**
	 * The RSA JWK feeder for signing.
	 */
	private final SigningJWKFeeder<RSAKey> rsaJWKFeeder;


	/**
	 * The RSA public keys by their key ID for token verification.
	 */
	private final Map<String, RSAPublicKey> rsaPublicKeys;


	/**
	 * Creates a JWK selector for obtaining a signing RSA key.
	 *
	 * @param alg The signing algorithm. Must not be {@code null}.
	 *
	 * @return The JWK selector.
	 */
	public static JWKSelector getSigningRSAKeySelector(final JWSAlgorithm alg) {

		// Only private RSA keys with an ID, a signature use and a size of at least 2048 bits
		// qualify; the null entry admits keys without a declared algorithm.
		JWKMatcher matcher = new JWKMatcher.Builder()
			.keyType(KeyType.RSA)
			.hasKeyID(true)
			.keyUses(KeyUse.SIGNATURE)
			.algorithms(alg,null)
			.privateOnly(true)
			.minKeySize(2048)
			.build();

		return new JWKSelector(matcher);
	}


	/**
	 * Creates a new JWS facility for JWT access tokens.
	 *
	 * @param jwkSet The JWK set. Must contain at least one valid signing
	 *               RSA key. Must not be {@code null}.
	 * @param alg    The signing algorithm. Must not be {@code null}.
	 */
	public JWSFacility(final JWKSet jwkSet, final JWSAlgorithm alg) {

		// Both signer and verifier must support the algorithm, since this facility both issues and
		// checks tokens.
		if (! RSASSASigner.SUPPORTED_ALGORITHMS.contains(alg)) {
			throw new IllegalArgumentException("Unsupported JWS algorithm: " + alg);
		}

		if (! RSASSAVerifier.SUPPORTED_ALGORITHMS.contains(alg)) {
			throw new IllegalArgumentException("Unsupported JWS algorithm: " + alg);
		}

		this.alg = alg;

		JWKSelector jwkSelector = getSigningRSAKeySelector(alg);
		List<JWK> jwkMatches = jwkSelector.select(jwkSet);

		// At least one signing key is required, so a JWK set without one fails at construction.
		if (jwkMatches.isEmpty()) {
			throw new IllegalArgumentException("The JWK set must contain at least one valid signing RSA key");
		}

		List<RSAKey> rsaJWKMatches = new LinkedList<>();
		Map<String, RSAPublicKey> rsaKeyMap = new HashMap<>();

		for (JWK jwk: jwkMatches) {
			// The cast holds because the selector only matches RSA keys.
			RSAKey rsaKey = (RSAKey)jwk;
			rsaJWKMatches.add(rsaKey);
			try {
				// Keys sharing an ID overwrite each other here, the later one winning for
				// verification.
				rsaKeyMap.put(rsaKey.getKeyID(), rsaKey.toRSAPublicKey());
			} catch (JOSEException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		this.rsaJWKFeeder = new SigningJWKFeeder<>(rsaJWKMatches);
		// The map is fixed after construction, so verification lookups need no locking.
		this.rsaPublicKeys = Collections.unmodifiableMap(rsaKeyMap);
	}


	/**
	 * Returns the JWS signing algorithm.
	 *
	 * @return The JWS signing algorithm.
	 */
	public JWSAlgorithm getAlgorithm() {

		return alg;
	}


	/**
	 * Creates a new signed JWT.
	 *
	 * @param claimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 *
	 * @throws JOSEException If signing failed.
	 */
	public SignedJWT createSignedJWT(final JWTClaimsSet claimsSet)
		throws JOSEException {

		// The feeder chooses which of the matched keys signs this token; its key ID goes into the
		// header so verification can find the public key.
		RSAKey rsaJWK = rsaJWKFeeder.getJWK();

		JWSHeader header = new JWSHeader.Builder(getAlgorithm()).keyID(rsaJWK.getKeyID()).build();
		SignedJWT jwt = new SignedJWT(header, claimsSet);

		RSASSASigner signer = new RSASSASigner(rsaJWK);

		// PKCS#11 keys must be signed with their keystore's provider, since the private key
		// material stays in the token device.
		if (PKCS11Utils.isPKCS11Key(rsaJWK)) {
			Provider pkcsProvider = rsaJWK.getKeyStore().getProvider();
			signer.getJCAContext().setProvider(pkcsProvider);
		}

		jwt.sign(signer);

		return jwt;
	}


	/**
	 * Verifies the specified signed JWT and extracts its JWT claims set.
	 *
	 * @param signedJWT The signed JWT to verify. Must not be {@code null}.
	 *
	 * @return The verified JWT claims set, {@code null} if the
	 *         verification failed.
	 */
	public JWTClaimsSet verifyAndExtractClaimsSet(final SignedJWT signedJWT) {

		// Checked first so a token whose header names another algorithm is never verified against
		// these keys.
		if (! signedJWT.getHeader().getAlgorithm().equals(getAlgorithm())) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0500] JWS facility: Unexpected signed JWT algorithm: {}", signedJWT.getHeader().getAlgorithm());
			return null;
		}

		String keyID = signedJWT.getHeader().getKeyID();

		// Tokens without a key ID can't be matched to a public key and are rejected without
		// logging.
		if (keyID == null) {
			return null; // no JWK ID
		}

		RSAPublicKey rsaKeyCandidate = rsaPublicKeys.get(keyID);

		if (rsaKeyCandidate == null) {
			return null; // no matching RSA key
		}

		try {
			// A false result means a bad signature and yields null, while a JOSEException is
			// logged as a warning.
			if (! signedJWT.verify(new RSASSAVerifier(rsaKeyCandidate))) {
				return null;
			}

		} catch (JOSEException e) {
			Loggers.AUTHZ_STORE_LOG.warn("[AS0501] JWS facility: Signed JWT verification failed: {}", e.getMessage(), e);
			return null;
		}

		try {
			return signedJWT.getJWTClaimsSet();

		} catch (ParseException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0502] JWS facility: Couldn't obtain signed JWT claims set: {}", e.getMessage(), e);
			return null;
		}
	}
}
