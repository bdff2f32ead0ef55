package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * Default self-contained access token codec.
 */
@ThreadSafe
public class DefaultSelfContainedAccessTokenCodec implements SelfContainedAccessTokenCodec {


	/**
	 * The JWT claims set factory for creating claims sets from an
	 * authorisation.
	 */
	private final AuthorizationClaimsSetFactory claimsSetFactory;


	/**
	 * The OpenID Connect claim names (clm) compressor.
	 */
	private final ClaimNamesCompressor clmCompressor;


	/**
	 * The JSON Web Signature (JWS) facility.
	 */
	private final JWSFacility jwsFacility;


	/**
	 * The optional JSON Web Encryption (JWE) facility.
	 */
	private final JWEFacility jweFacility;


	/**
	 * Claims verifier.
	 */
	private final JWTClaimsSetVerifier jwtClaimsVerifier = new DefaultJWTClaimsVerifier();


	/**
	 * Creates a new default self-contained access token codec.
	 *
	 * @param claimsSetFactory The JWT claims set factory for creating
	 *                         claims sets from an authorisation. Must not
	 *                         be {@code null}.
	 * @param clmCompressor    The claim names compressor. Must not be
	 *                         {@code null}.
	 * @param jwsFacility      The JSON Web Signature (JWS) facility. Must
	 *                         not be {@code null}.
	 * @param jweFacility      The JSON Web Encryption (JWE) facility.
	 *                         May be {@code null}.
	 */
	public DefaultSelfContainedAccessTokenCodec(final AuthorizationClaimsSetFactory claimsSetFactory,
						    final ClaimNamesCompressor clmCompressor,
						    final JWSFacility jwsFacility,
						    final JWEFacility jweFacility) {

		if (claimsSetFactory == null) {
			throw new IllegalArgumentException("The JWT claims set factory must not be null");
		}
		this.claimsSetFactory = claimsSetFactory;

		if (clmCompressor == null) {
			throw new IllegalArgumentException("The OpenID Connect claim name compressor must not be null");
		}
		this.clmCompressor = clmCompressor;

		if (jwsFacility == null) {
			throw new IllegalArgumentException("The JWS facility must not be null");
		}
		this.jwsFacility = jwsFacility;

		// A null JWE facility disables encryption. encode then only signs, and decode returns null
		// for any JWE.
		this.jweFacility = jweFacility;
	}


	/**
	 * Gets the JWT claims set factory.
	 *
	 * @return The claims set factory.
	 */
	public AuthorizationClaimsSetFactory getClaimsSetFactory() {

		return claimsSetFactory;
	}


	/**
	 * Gets the claim names compressor.
	 *
	 * @return The claim names compressor.
	 */
	public ClaimNamesCompressor getClaimNamesCompressor() {

		return clmCompressor;
	}


	/**
	 * Gets the JSON Web Signature (JWS) facility.
	 *
	 * @return The JWS facility.
	 */
	public JWSFacility getJWSFacility() {

		return jwsFacility;
	}


	/**
	 * Gets the JSON Web Encryption (JWE) facility.
	 *
	 * @return The JWE facility, {@code null} if encrypted
	 * access tokens (JWE) are not enabled.
	 */
	public JWEFacility getJWEFacility() {

		return jweFacility;
	}


	/**
	 * Returns {@code true} if the codec requires encryption of the
	 * specified authorisation (JWT).
	 *
	 * @param baseAuthorization The base authorisation. Must not be
	 *                          {@code null}.
	 *
	 * @return {@code true} if the codec requires encryption, else
	 *         {@code false}.
	 */
	public boolean requiresEncryption(final ReadOnlyBaseAuthorization baseAuthorization) {

		// Encryption needs both a configured JWE facility and an authorisation that asks for it.
		// Without the facility the token is signed only, with no error.
		if (jweFacility == null) {
			return false;
		}

		return baseAuthorization.issuesEncryptedAccessToken();
	}


	/**
	 * An absent "clm" is returned unchanged. A "clm" that isn't a string list becomes a
	 * StoreException.
	 */
	private JWTClaimsSet compressClaimNamesField(final JWTClaimsSet claimsSet) {

		if (claimsSet.getClaim("clm") == null) {
			return claimsSet;
		}

		List<String> claimNames;

		try {
			claimNames = claimsSet.getStringListClaim("clm");

		} catch (ParseException e) {
			throw new StoreException(e.getMessage(), e);
		}

		return new JWTClaimsSet.Builder(claimsSet)
			.claim("clm", clmCompressor.compress(claimNames))
			.build();
	}


	/**
	 * Entries are applied over the factory's claims, so an additional claim with the same name,
	 * such as "exp", replaces it. A null or empty map leaves the set as is.
	 */
	private JWTClaimsSet feedAdditionalClaims(final JWTClaimsSet claimsSet,
						  final JSONObject additionalClaims) {

		if (additionalClaims == null || additionalClaims.isEmpty()) {
			return claimsSet;
		}

		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder(claimsSet);

		for (Map.Entry<String, Object> en: additionalClaims.entrySet()) {
			builder = builder.claim(en.getKey(), en.getValue());
		}

		return builder.build();
	}

	private JWTClaimsSet decompressClaimNamesField(final JWTClaimsSet claimsSet) {

		if (claimsSet.getClaim("clm") == null) {
			return claimsSet;
		}

		List<String> compressedClaimNames;

		try {
			compressedClaimNames = claimsSet.getStringListClaim("clm");

		} catch (ParseException e) {
			throw new StoreException(e.getMessage(), e);
		}

		return new JWTClaimsSet.Builder(claimsSet)
			.claim("clm", clmCompressor.decompress(compressedClaimNames))
			.build();
	}


	/**
	 * Throws IllegalArgumentException from the factory if the lifetime is not positive. Signing or
	 * encryption failures become StoreException.
	 */
	@Override
	public BearerAccessToken encode(final ReadOnlyBaseAuthorization baseAuthorization,
					final JSONObject additionalClaims) {

		JWTClaimsSet claimsSet = claimsSetFactory.createJWTClaimsSet(baseAuthorization);

		// Lifetime and scope are also set on the returned token object, not only inside the JWT.
		long lifetime = baseAuthorization.getAccessTokenLifetime().orElse(0L);
		Scope scope = baseAuthorization.getScope();

		// Compression runs before the additional claims are merged. A caller-supplied "clm"
		// therefore replaces the compressed list exactly as given.
		claimsSet = compressClaimNamesField(claimsSet);

		claimsSet = feedAdditionalClaims(claimsSet, additionalClaims);

		SignedJWT signedJWT;

		try {
			signedJWT = jwsFacility.createSignedJWT(claimsSet);

		} catch (JOSEException e) {
			throw new StoreException(e.getMessage(), e);
		}

		// The token is signed first and then encrypted as a nested JWT. decode undoes this in
		// reverse order.
		if (requiresEncryption(baseAuthorization)) {
			try {
				return new BearerAccessToken(
					jweFacility.encryptJWT(signedJWT).serialize(),
					lifetime,
					scope
				);
			} catch (JOSEException e) {
				throw new StoreException(e.getMessage(), e);
			}
		} else {
			return new BearerAccessToken(signedJWT.serialize(), lifetime, scope);
		}
	}


	/**
	 * Any undecryptable, unsigned, badly signed or expired token yields null, not an exception.
	 * Only a "clm" that isn't a string list throws.
	 */
	@Override
	public JWTClaimsSet decode(final AccessToken accessToken) {

		SignedJWT signedJWT;

		try {
			// JWE is tried first. A JWS has too few parts to parse as a JWE, so its ParseException
			// falls through to JWS parsing.
			JWEObject jweObject = JWEObject.parse(accessToken.getValue());

			if (jweFacility == null) {
				return null; // encryption not enabled
			}

			signedJWT = jweFacility.decryptAndExtractSignedJWT(jweObject);

			if (signedJWT == null) {
				return null; // invalid JWE
			}

		} catch (ParseException e) {

			try {
				signedJWT = SignedJWT.parse(accessToken.getValue());
			} catch (ParseException ex) {

				// Not a valid JWT token
				return null;
			}
		}

		// The signature is verified before any claim is trusted.
		JWTClaimsSet claimsSet = jwsFacility.verifyAndExtractClaimsSet(signedJWT);

		if (claimsSet == null) {
			return null; // invalid JWS signature
		}

		try {
			// The default verifier checks the expiry and not-before times. A null context is
			// passed because no context is used.
			jwtClaimsVerifier.verify(claimsSet, null);
		} catch (BadJWTException e) {
			return null; // invalid standard claims
		}

		// Decompress claim names if present
		return decompressClaimNamesField(claimsSet);
	}
}
