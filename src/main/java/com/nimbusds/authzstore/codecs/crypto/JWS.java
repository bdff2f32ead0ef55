package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.crypto.impl.EdDSAProvider;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;
import com.nimbusds.jose.crypto.opts.AllowWeakRSAKey;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.loader.PKCS11Utils;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.BadJWSException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.security.Provider;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token JWS signing and verification utilities.
 */
public final class JWS {


	/**
	 * The supported JWS algorithms for access token signing.
	 */
	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS;


	static {
		// The set is the union of the three families that sign() handles; an algorithm outside it
		// falls through to the final throw there.
		Set<JWSAlgorithm> algs = new HashSet<>();
		algs.addAll(RSASSAProvider.SUPPORTED_ALGORITHMS);
		algs.addAll(ECDSAProvider.SUPPORTED_ALGORITHMS);
		algs.addAll(EdDSAProvider.SUPPORTED_ALGORITHMS);
		SUPPORTED_ALGORITHMS = Collections.unmodifiableSet(algs);
	}

	/**
	 * Validates the signing keys for the JWT-encoded and signed access
	 * tokens.
	 *
	 * <p>Checks:
	 *
	 * <ul>
	 *     <li>Suitable signing keys present in the tenant's JWK set.
	 * </ul>
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @throws JOSEException If the keys are invalid, or a processing error
	 *                       was encountered.
	 */
	public static void validateSigningKeys(final TenantContext tenantCtx)
		throws JOSEException {

		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		Configuration config = Configuration.from(tenantCtx);

		final List<?> signingKeys;

		// The key kind is chosen by the configured algorithm's family, matching the branches in
		// sign(), so a setup that passes here can sign.
		if (JWSAlgorithm.Family.RSA.contains(config.accessToken.jwsAlg)) {

			signingKeys = JWKsSpec.OP.RotatedRSASigning.loadKeys(jwkSet, config.accessToken.jwsAlg);

		} else if (JWSAlgorithm.Family.EC.contains(config.accessToken.jwsAlg)) {

			signingKeys = JWKsSpec.OP.RotatedECSigning.loadKeys(jwkSet, config.accessToken.jwsAlg);

		} else if (JWSAlgorithm.Family.ED.contains(config.accessToken.jwsAlg)) {

			// EdDSA keys are loaded without the algorithm because the Ed family holds one member
			// here and the key type alone decides the match.
			signingKeys = JWKsSpec.OP.RotatedEdDSASigning.loadKeys(jwkSet);

		} else {
			throw new JOSEException("Unsupported JWS algorithm for JWT-encoded access tokens: " + config.accessToken.jwsAlg);
		}

		if (signingKeys.isEmpty()) {

			// No suitable signing keys
			throw new JOSEException("No signing keys for JWT-encoded access tokens with " + config.accessToken.jwsAlg + " found in JWK set");
		}
	}


	/**
	 * JWS signing for JWT-encoded access tokens using a private key from
	 * the JWK set.
	 *
	 * @param type        The JWS object type, {@code null} if not
	 *                    specified.
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 * @param jwkSet      The tenant JWK set. Must not be {@code null}.
	 * @param includeX5C  If {@code true} the {@code x5c} header parameter
	 *                    will be added.
	 * @param jwsAlg      The JWS algorithm. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 *
	 * @throws JOSEException If signing failed or a processing error was
	 *                       encountered.
	 */
	static SignedJWT sign(final @Nullable JOSEObjectType type,
			      final JWTClaimsSet jwtClaimsSet,
			      final JWKSet jwkSet,
			      final boolean includeX5C,
			      final JWSAlgorithm jwsAlg)
		throws JOSEException {

		if (JWSAlgorithm.Family.RSA.contains(jwsAlg)) {

			// Load RSA signing keys
			List<RSAKey> signingKeys = JWKsSpec.OP.RotatedRSASigning.loadKeys(jwkSet, jwsAlg);

			if (signingKeys.isEmpty()) {
				throw new JOSEException("No signing keys found for " + jwsAlg);
			}

			// The feeder picks which of several rotated keys signs; its kid goes into the header
			// so verifySignature can find the matching public key.
			RSAKey keyToSignWith = new SigningJWKFeeder<>(signingKeys).getJWK();

			JWSHeader header = new JWSHeader.Builder(jwsAlg).
				type(type).
				keyID(keyToSignWith.getKeyID()).
				x509CertChain(includeX5C ? keyToSignWith.getX509CertChain() : null).
				build();

			SignedJWT jwt = new SignedJWT(header, jwtClaimsSet);

			// Allow weak RSA keys
			RSASSASigner signer = new RSASSASigner(keyToSignWith, Set.of(AllowWeakRSAKey.getInstance()));
			// A key held in a PKCS#11 token cannot be exported, so signing must run in the token's
			// own JCA provider.
			if (PKCS11Utils.isPKCS11Key(keyToSignWith)) {
				Provider pkcsProvider = keyToSignWith.getKeyStore().getProvider();
				signer.getJCAContext().setProvider(pkcsProvider);
			}

			jwt.sign(signer);

			return jwt;
		}

		if (JWSAlgorithm.Family.EC.contains(jwsAlg)) {

			// Load EC signing keys
			List<ECKey> signingKeys = JWKsSpec.OP.RotatedECSigning.loadKeys(jwkSet, jwsAlg);

			if (signingKeys.isEmpty()) {
				throw new JOSEException("No signing keys found for " + jwsAlg);
			}

			ECKey keyToSignWith = new SigningJWKFeeder<>(signingKeys).getJWK();

			JWSHeader header = new JWSHeader.Builder(jwsAlg).
				type(type).
				keyID(keyToSignWith.getKeyID()).
				x509CertChain(includeX5C ? keyToSignWith.getX509CertChain() : null).
				build();

			SignedJWT jwt = new SignedJWT(header, jwtClaimsSet);

			ECDSASigner signer = new ECDSASigner(keyToSignWith);
			if (PKCS11Utils.isPKCS11Key(keyToSignWith)) {
				Provider pkcsProvider = keyToSignWith.getKeyStore().getProvider();
				signer.getJCAContext().setProvider(pkcsProvider);
			} else if (JWSAlgorithm.ES256K.equals(jwsAlg)) {
				signer.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
			}

			jwt.sign(signer);

			return jwt;
		}


		if (JWSAlgorithm.Family.ED.contains(jwsAlg)) {

			// Load EdDSA signing keys
			List<OctetKeyPair> signingKeys = JWKsSpec.OP.RotatedEdDSASigning.loadKeys(jwkSet);

			if (signingKeys.isEmpty()) {
				throw new JOSEException("No signing keys found for " + jwsAlg);
			}

			OctetKeyPair keyToSignWith = new SigningJWKFeeder<>(signingKeys).getJWK();

			JWSHeader header = new JWSHeader.Builder(jwsAlg).
				type(type).
				keyID(keyToSignWith.getKeyID()).
				build();

			SignedJWT jwt = new SignedJWT(header, jwtClaimsSet);

			Ed25519Signer signer = new Ed25519Signer(keyToSignWith);

			jwt.sign(signer);

			return jwt;
		}
		
		throw new JOSEException("Unsupported JWS algorithm: " + jwsAlg);
	}


	/**
	 * JWS signing for JWT-encoded access tokens using a private key from
	 * the JWK set.
	 *
	 * @param type        The JWS object type, {@code null} if not
	 *                    specified.
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 *
	 * @throws StoreException If signing failed or a processing error was
	 *                        encountered.
	 */
	public static SignedJWT sign(final @Nullable JOSEObjectType type,
				     final JWTClaimsSet jwtClaimsSet,
				     final TenantContext tenantCtx) {

		try {
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

			Configuration config = Configuration.from(tenantCtx);

			return sign(type,
				jwtClaimsSet,
				jwkSet,
				config.accessToken.includeX5C,
				config.accessToken.jwsAlg);

		} catch (JOSEException e) {

			Loggers.AUTHZ_STORE_LOG.error("[AS0511]{} Access token signing failed: {}", LogUtils.log(tenantCtx), e.getMessage());

			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Verifies the JWS signature of the provided JWS object.
	 *
	 * @param jwsObject The JWS object. Must not be {@code null}.
	 * @param jwkSet    The JWK set to use for signature verification. Must
	 *                  not be {@code null}.
	 *
	 * @throws BadJWSException If the signature is invalid.
	 * @throws JOSEException If a processing error was encountered.
	 */
	static void verifySignature(final JWSObject jwsObject, final JWKSet jwkSet)
		throws BadJWSException, JOSEException {

		final String keyID = jwsObject.getHeader().getKeyID();
		// Without a kid no key is tried at all: verification never falls back to trying every key
		// in the set.
		if (keyID == null) {
			throw new BadJWSException("Missing JWS key ID header");
		}

		JWSVerifier verifier = null;

		if (JWSAlgorithm.Family.RSA.contains(jwsObject.getHeader().getAlgorithm())) {

			// Find RSA key
			for (RSAKey key: JWKsSpec.OP.RotatedRSASigning.loadKeys(jwkSet, jwsObject.getHeader().getAlgorithm())) {

				if (keyID.equals(key.getKeyID())) {
					verifier = new RSASSAVerifier(key.toRSAPublicKey());
					break;
				}
			}

		} else if (JWSAlgorithm.Family.EC.contains(jwsObject.getHeader().getAlgorithm())) {

			// Find EC key
			for (ECKey key: JWKsSpec.OP.RotatedECSigning.loadKeys(jwkSet, jwsObject.getHeader().getAlgorithm())) {

				if (keyID.equals(key.getKeyID())) {
					verifier = new ECDSAVerifier(key.toECPublicKey());
					// Verification must use the same provider as ES256K signing, else the curve is
					// unavailable.
					if (JWSAlgorithm.ES256K.equals(jwsObject.getHeader().getAlgorithm())) {
						verifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
					}
					break;
				}
			}

		} else if (JWSAlgorithm.Family.ED.contains(jwsObject.getHeader().getAlgorithm())) {

			// Find EdDSA key
			for (OctetKeyPair key: JWKsSpec.OP.RotatedEdDSASigning.loadKeys(jwkSet)) {

				if (keyID.equals(key.getKeyID())) {
					// The verifier gets only the public part of the key pair.
					verifier = new Ed25519Verifier(key.toPublicJWK());
					break;
				}
			}

		} else {
			throw new BadJWSException("Unexpected JWS signature algorithm: " + jwsObject.getHeader().getAlgorithm());
		}

		// Null means the kid matched no key of the right kind, e.g. a key already rotated out of
		// the set.
		if (verifier == null) {

			throw new BadJWSException("Invalid JWS key ID: " + keyID);
		}

		// A false result is turned into BadJWSException so callers can tell a bad token from a
		// processing error.
		if (! jwsObject.verify(verifier)) {

			throw new BadJWSException("Invalid JWT signature");
		}
	}


	/**
	 * Verifies the JWT signature of the provided signed JWT.
	 *
	 * @param signedJWT The signed JWT. Must not be {@code null}.
	 * @param jwkSet    The JWK set to use for signature verification. Must
	 *                  not be {@code null}.
	 *
	 * @return The JWT claims set.
	 *
	 * @throws BadJOSEException If the signature is invalid, or the claims
	 *                          set couldn't be parsed.
	 * @throws JOSEException    If signature verification failed or a
	 *                          processing error was encountered.
	 */
	static JWTClaimsSet verifySignature(final SignedJWT signedJWT, final JWKSet jwkSet)
		throws BadJOSEException, JOSEException {

		// The claims are parsed only after the signature checks out, so unverified claims never
		// come back.
		verifySignature((JWSObject)signedJWT, jwkSet);

		try {
			return signedJWT.getJWTClaimsSet();

		} catch (ParseException e) {
			throw new BadJWTException("Couldn't parse JWT claims set: " + e.getMessage(), e);
		}
	}


	/**
	 * Verifies the JWS signature of the provided JWS object.
	 *
	 * @param jwsObject The JWS object. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid, otherwise
	 *         {@code false}.
	 *
	 * @throws StoreException If a processing error was encountered.
	 */
	public static boolean verifySignatureForAccessToken(final JWSObject jwsObject, final TenantContext tenantCtx) {

		final JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		try {
			// Bad signatures and unknown kids give false; only processing errors are logged and
			// rethrown.
			verifySignature(jwsObject, jwkSet);

		} catch (BadJOSEException e) {

			return false;

		} catch (JOSEException e) {

			Loggers.AUTHZ_STORE_LOG.error("[AS0512]{} Access token signature verification failed: {}", LogUtils.log(tenantCtx), e.getMessage());

			throw new StoreException(e.getMessage(), e);
		}

		return true;
	}


	/**
	 * Verifies the JWT signature of the provided signed JWT.
	 *
	 * @param signedJWT The signed JWT. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWT claims set.
	 *
	 * @throws BadJOSEException If the signature is invalid, or the claims
	 *                          set couldn't be parsed.
	 * @throws JOSEException    If signature verification failed or a
	 *                          processing error was encountered.
	 */
	public static JWTClaimsSet verifySignatureForAccessToken(final SignedJWT signedJWT, final TenantContext tenantCtx)
		throws BadJOSEException, JOSEException {

		// Unlike the JWSObject overload, errors are passed back unchanged so the caller can tell a
		// bad token from a failure.
		final JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		return verifySignature(signedJWT, jwkSet);
	}


	private JWS() {}
}
