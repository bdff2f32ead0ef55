/*
 * Encodes and decodes self-contained access tokens as signed JWTs, optionally wrapped in JWE
 * encryption, with the mapping between authorisation and JWT claims left to a codec plug-in
 * resolved once in the constructor. Encoding builds the authorisation through
 * AccessTokenAuthorizationFactory with a freshly generated JWT ID, encrypts any subject session
 * key with AES-SIV, lets the codec produce the JWT type and claims, signs them and, when the base
 * authorisation asks for it, encrypts the signed JWT. Decoding runs the same steps backwards: it
 * unwraps a JWE if the value parses as one, verifies the signature and time claims, lets the codec
 * rebuild the authorisation, then decrypts the session key and, for pairwise tokens, recovers the
 * local subject. The tenant context is passed to each signing, encryption and key-loading step.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.crypto.AESSIV;
import com.nimbusds.authzstore.codecs.crypto.JWE;
import com.nimbusds.authzstore.codecs.crypto.JWS;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.authzstore.spi.TokenDecoderSPIContext;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.JWTDetails;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.SelfContainedAccessTokenClaimsCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default self-contained access token encoder / decoder.
 */
@ThreadSafe
public class DefaultSelfContainedAccessTokenFacility implements SelfContainedAccessTokenFacility {
	
	
	/**
	 * The self-contained access token claims codec.
	 */
	private final SelfContainedAccessTokenClaimsCodec claimsCodec;
	
	
	/**
	 * The JWT claims verifier.
	 */
	private final JWTClaimsSetVerifier<?> jwtClaimsVerifier = new DefaultJWTClaimsVerifier(null, null);
	
	
	/**
	 * Creates a new default self-contained access token encoder /
	 * decoder facility.
	 *
	 * @param spiInitCtx The SPI initialisation context. Must not be
	 *                   {@code null}.
	 */
	public DefaultSelfContainedAccessTokenFacility(final SPIInitContext spiInitCtx) {
		// The codec is resolved here, with a DefaultSelfContainedAccessTokenClaimsCodec passed to
		// the loader alongside the SPI context, and the same instance serves every later encode,
		// decode and shutdown call.
		claimsCodec = CodecSPILoader.load(SelfContainedAccessTokenClaimsCodec.class, new DefaultSelfContainedAccessTokenClaimsCodec(), spiInitCtx);
		Loggers.MAIN_LOG.info("[AS0540] Loaded {}", claimsCodec.getClass());
	}
	
	
	@Override
	public AccessTokenWithMetadata encode(final ReadOnlyBaseAuthorization baseAuthorization,
					      final TokenBinding tokenBinding,
					      final TokenEncoderSPIContext encoderCtx,
					      final TenantContext tenantCtx) {
		
		// Factory call copies attributes from client authorization
		AccessTokenAuthorization tokenAuthz = AccessTokenAuthorizationFactory.create(
			baseAuthorization,
			JWTIDUtils.generateForSelfContainedAccessToken(),
			tokenBinding,
                        encoderCtx.getClaimsSource(),
			new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx));
		
		// The session key is encrypted before the codec sees the authorisation, so only its
		// AES-SIV ciphertext goes into the token claims; decode reverses this after the claims are
		// parsed.
		final AccessTokenAuthorization finalTokenAuthz;
		if (tokenBinding.getSIDKey() != null) {
			// Encrypt the subject session key
			Base64URL cipherText = AESSIV.encrypt(new Base64URL(tokenBinding.getSIDKey().toString()), tenantCtx);
			finalTokenAuthz = new MutableAccessTokenAuthorization(tokenAuthz)
				.withSubjectSessionkey(cipherText.toString());
		} else {
			finalTokenAuthz = tokenAuthz;
		}
		
		// The codec only turns the authorisation into a JWT type and claims set; signing and
		// encryption are done here.
		JWTDetails jwtDetails = claimsCodec.advancedEncode(finalTokenAuthz, encoderCtx.toTokenEncoderContext(tenantCtx));
		
		SignedJWT signedJWT = JWS.sign(jwtDetails.getType(), jwtDetails.getJWTClaimsSet(), tenantCtx);
		
		final String tokenValue;
		// Encryption wraps the already signed JWT (sign, then encrypt), which is why decode
		// extracts a signed JWT from the JWE.
		if (baseAuthorization.issuesEncryptedAccessToken()) {
			// Encrypted access token requested
			tokenValue = JWE.encryptForAccessToken(signedJWT, tenantCtx).serialize();
		} else {
			// Signed access token
			tokenValue = signedJWT.serialize();
		}
		
		assert baseAuthorization.getAccessTokenLifetime().isPresent();
		
		// The supplier returns finalTokenAuthz, so when a session key was set it holds the
		// ciphertext, not the plain key.
		return AccessTokenWithMetadata.forSelfContained(
			AccessTokenFacility.resolveAccessTokenType(tokenBinding),
			tokenValue,
			baseAuthorization.getAccessTokenLifetime().get(),
			baseAuthorization.getScope(),
			() -> finalTokenAuthz);
	}
	
	
	@Override
	public @Nullable AccessTokenAuthorization decode(final AccessToken accessToken,
					                 final TenantContext tenantCtx)
		throws TokenDecodeException {
		
		// This JWK set is used only for JWE decryption; signature verification obtains its keys
		// through the tenant context.
		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
		
		SignedJWT signedJWT;
		
		// A value that does not parse as a JWE falls through to signed-JWT parsing, but a JWE that
		// parses and then fails to decrypt is reported as a decode error and is not retried as a
		// plain JWS.
		try {
			// Try to parse as a JWE first
			JWEObject jweObject = JWEObject.parse(accessToken.getValue());
			
			try {
				signedJWT = JWE.decryptAndExtractSignedJWT(jweObject, jwkSet);
			} catch (JOSEException e) {
				throw new TokenDecodeException("Couldn't decrypt access token: " + e.getMessage(), e);
			}
			
		} catch (ParseException e) {
			
			try {
				signedJWT = SignedJWT.parse(accessToken.getValue());
			} catch (ParseException ex) {
				// The parse exception is not attached as the cause.
				throw new TokenDecodeException("Access token not a signed JWT");
			}
		}
		
		final JWTClaimsSet claimsSet;
		
		try {
			// The signature is checked before any claim is inspected, so the time checks and the
			// codec only ever see verified claims.
			claimsSet = JWS.verifySignatureForAccessToken(signedJWT, tenantCtx);
			
		} catch (BadJOSEException | JOSEException e) {
			throw new TokenDecodeException(e.getMessage(), e);
		}
		
		try {
			// The verifier was built with no required audience or claims, so it enforces the exp
			// and nbf times; any failure, including a not-yet-valid token, is reported as "Expired
			// JWT".
			jwtClaimsVerifier.verify(claimsSet, null);
			
		} catch (BadJWTException e) {
			throw new TokenDecodeException("Expired JWT");
		}
		
		final JOSEObjectType typ = signedJWT.getHeader().getType();
		
		// NOTE: codec only handles JWT claims, not the JWS/JWT headers
		// and signature, hence attribute extraction has be done here
		AccessTokenAuthorization tokenAuthz = claimsCodec.advancedDecode(new JWTDetails() {
			@Override
			public JOSEObjectType getType() {
				return typ;
			}
			
			@Override
			public JWTClaimsSet getJWTClaimsSet() {
				return claimsSet;
			}
		}, TokenDecoderSPIContext.toTokenCodecContext(tenantCtx));
		
		// This runs after the codec decode because the encrypted session key is only available
		// once the claims have been mapped back into an authorisation.
		if (tokenAuthz.getSubjectSessionKey() != null) {
			// Decrypt subject session key
			Base64URL clearText = AESSIV.decrypt(new Base64URL(tokenAuthz.getSubjectSessionKey().toString()), tenantCtx);
			tokenAuthz = new MutableAccessTokenAuthorization(tokenAuthz)
				.withSubjectSessionkey(clearText.toString());
		}
		
		// A pairwise token carries the encoded subject, so the local subject is recovered with a
		// DefaultPairwiseAccessTokenSubjectCodec for the same tenant, the codec type that encode
		// uses to produce it.
		if (SubjectType.PAIRWISE.equals(tokenAuthz.getSubjectType())) {
			
			DefaultPairwiseAccessTokenSubjectCodec codec = new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx);
			
			tokenAuthz = new MutableAccessTokenAuthorization(tokenAuthz)
				.withLocalSubject(codec.extractLocalSubject(tokenAuthz.getSubject()));
		}
		
		// The check avoids building the copy passed to the logger when trace output is off.
		if (Loggers.AUTHZ_STORE_LOG.isTraceEnabled()) {
			Loggers.AUTHZ_STORE_LOG.trace("[AS0544]{} Decoded self-contained access token authorization: {}",
				LogUtils.log(tenantCtx),
				new MutableAccessTokenAuthorization(tokenAuthz));
		}
		
		return tokenAuthz;
	}
	
	
	public void shutdown() {
		
		try {
			// Any failure from the codec's shutdown is rethrown as an unchecked StoreException
			// with the same message and cause.
			claimsCodec.shutdown();
		} catch (Exception e) {
			throw new StoreException(e.getMessage(), e);
		}
	}
}
