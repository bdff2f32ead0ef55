/*
 * Encodes identifier-based access tokens and decodes them back to their identifiers, handing both
 * jobs to a codec plug-in that is resolved once in the constructor and shared by encode, decode
 * and shutdown. Encoding first builds the token's authorisation from the base authorisation
 * through AccessTokenAuthorizationFactory without a JWT ID, lets the codec generate the token,
 * then derives the JWT ID from the generated identifier. That JWT ID is attached only to a copy of
 * the authorisation, which is supplied with the returned token metadata.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.authzstore.spi.TokenDecoderSPIContext;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessTokenCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Default identifier-based access token encoder / decoder.
 */
@ThreadSafe
public class DefaultIdentifierAccessTokenFacility implements IdentifierAccessTokenFacility {
	
	
	/**
	 * The identifier access token codec.
	 */
	private final IdentifierAccessTokenCodec idCodec;
	
	
	/**
	 * Creates a new default identifier-based access token encoder /
	 * decoder facility.
	 *
	 * @param spiInitCtx The SPI initialisation context. Must not be
	 *                   {@code null}.
	 */
	public DefaultIdentifierAccessTokenFacility(final SPIInitContext spiInitCtx) {
		// The codec is resolved here, with a DefaultIdentifierAccessTokenCodec passed to the
		// loader alongside the SPI context, and the same instance serves every later encode,
		// decode and shutdown call.
		idCodec = CodecSPILoader.load(IdentifierAccessTokenCodec.class, new DefaultIdentifierAccessTokenCodec(), spiInitCtx);
		Loggers.MAIN_LOG.info("[AS0530] Loaded {}", idCodec.getClass());
	}
	
	
	@Override
	public AccessTokenWithMetadata encode(final ReadOnlyBaseAuthorization baseAuthorization,
					      final TokenBinding tokenBinding,
					      final TokenEncoderSPIContext encoderCtx,
					      final TenantContext tenantCtx) {
		
		// Factory call copies attributes from client authorization
		AccessTokenAuthorization tokenAuthz = AccessTokenAuthorizationFactory.create(
			baseAuthorization,
			null,
			tokenBinding,
                        encoderCtx.getClaimsSource(),
			new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx));
		
		// The authorisation given to the codec has a null JWT ID because that ID is computed from
		// the identifier the codec generates here.
		IdentifierAccessToken token = idCodec.generate(tokenAuthz, encoderCtx.toTokenEncoderContext(tenantCtx));
		
		// The JWT ID is a function of the generated identifier, so the same token always maps to
		// the same JWT ID.
		JWTID jti = JWTIDUtils.computeForIdentifierBasedAccessToken(token.getIdentifier());
		
		// With assertions disabled, an absent lifetime would instead make the get() call below
		// throw NoSuchElementException.
		assert baseAuthorization.getAccessTokenLifetime().isPresent();
		
		// The supplier builds a new copy carrying the computed JWT ID on each call, so tokenAuthz
		// itself keeps a null JWT ID.
		return AccessTokenWithMetadata.forIdentifierBased(
			AccessTokenFacility.resolveAccessTokenType(tokenBinding),
			token.getTokenValue(),
			baseAuthorization.getAccessTokenLifetime().get(),
			baseAuthorization.getScope(),
			() -> new MutableAccessTokenAuthorization(tokenAuthz).withJWTID(jti),
			token.getIdentifier());
	}
	
	
	@Override
	public Identifier decode(final AccessToken accessToken,
				 final TenantContext tenantCtx)
		throws TokenDecodeException {
		
		// Only the token identifier is recovered here; the authorisation itself is not part of the
		// result.
		return idCodec.decode(accessToken.getValue(), TokenDecoderSPIContext.toTokenCodecContext(tenantCtx));
	}
	
	
	@Override
	public void shutdown() {
		
		try {
			idCodec.shutdown();
		} catch (Exception e) {
			// Any failure from the codec's shutdown, checked or unchecked, is rethrown as an
			// unchecked StoreException with the same message and cause.
			throw new StoreException(e.getMessage(), e);
		}
	}
}
