package com.nimbusds.authzstore.spi;

import com.nimbusds.authzstore.codecs.crypto.ConfiguredHMACComputer;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWSVerifier;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.codecs.crypto.DefaultSecureRandom;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.crypto.HMACComputer;
import com.nimbusds.openid.connect.provider.spi.crypto.JWSVerifier;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenCodecContext;
import com.nimbusds.tenants.manager.TenantContext;

import java.security.SecureRandom;
import java.util.Properties;

/**
 * Context for a token decoder SPI provider.
 */
public class TokenDecoderSPIContext {
	
	
	/**
	 * Filters the tenant properties to keep only any token codec-specific
	 * properties.
	 *
	 * @param props The tenant properties.
	 *
	 * @return The filtered properties.
	 */
	public static Properties filterTokenCodecProperties(final Properties props) {
		
		// An empty result is returned rather than null, so callers may always iterate the returned
		// properties.
		Properties filtered = new Properties();
		
		if (props == null || props.isEmpty()) {
			return filtered;
		}
		
		// The keys come from stringPropertyNames, so entries whose key or value is not a String
		// are skipped.
		for (String key: props.stringPropertyNames()) {
			// Only keys with this exact prefix are copied, and they keep the full prefix; other
			// tenant settings are never exposed to codecs.
			if (key.startsWith("authzStore.accessToken.codec.")) {
				filtered.setProperty(key, props.getProperty(key));
			}
		}
		
		return filtered;
	}
	
	
	
	/**
	 * Returns a token decoder context that utilises the specified
	 * tenant context.
	 *
	 * @return The token decoder context.
	 */
	public static TokenCodecContext toTokenCodecContext(final TenantContext tenantCtx) {
		
		// Each getter reads from the tenant context on every call, so later changes to the tenant
		// context are seen by the codec.
		return new TokenCodecContext() {
			
			@Override
			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}
			
			
			@Override
			public Properties getCodecProperties() {
				// The properties are filtered again on every call, and each call returns a new
				// Properties object.
				return filterTokenCodecProperties(tenantCtx.getTenantProperties());
			}
			
			
			@Override
			public SecureRandom getSecureRandom() {
				return DefaultSecureRandom.getInstance();
			}
			
			
			@Override
			public HMACComputer getHMACComputer() {
				// A new crypto helper is built for the tenant on each call and is not cached.
				return new ConfiguredHMACComputer(tenantCtx);
			}
			
			
			@Override
			public JWTSigner getJWTSigner() {
				return new ConfiguredJWTSigner(tenantCtx);
			}
			
			
			@Override
			public JWSVerifier getJWSVerifier() {
				return new ConfiguredJWSVerifier(tenantCtx);
			}
		};
	}
	
	
	/**
	 * Protected constructor.
	 */
	protected TokenDecoderSPIContext() {
		// Nothing
	}
}
