package com.nimbusds.authzstore.spi;

import com.nimbusds.authzstore.codecs.crypto.ConfiguredHMACComputer;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWSVerifier;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.codecs.crypto.DefaultSecureRandom;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.provider.spi.crypto.HMACComputer;
import com.nimbusds.openid.connect.provider.spi.crypto.JWSVerifier;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenEncoderContext;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context for the Token Encoder SPI.
 *
 * <p>Context applies for a single MT identity provider (tenant).
 */
@Immutable
public final class TokenEncoderSPIContext extends TokenDecoderSPIContext {


	/**
	 * The OpenID Connect client information. May be unspecified if not
	 * applicable.
	 */
	private final @Nullable OIDCClientInformation clientInfo;


	/**
	 * The optional claims source.
	 */
	private final @Nullable AdvancedClaimsSource claimsSource;


	/**
	 * Creates a new Token Encoder SPI context.
	 */
	public TokenEncoderSPIContext() {

		// Creates a context with no client information and no claims source; the encoder context
		// then returns null for both.
		this(null, null);
	}


	/**
	 * Creates a new Token Encoder SPI context.
	 *
	 * @param clientInfo  The OpenID Connect client information. May be
	 *                    {@code null} if not applicable.
	 * @param claimsSource The optional claims source.
	 */
	public TokenEncoderSPIContext(final @Nullable OIDCClientInformation clientInfo,
				      final @Nullable AdvancedClaimsSource claimsSource) {

		super();

		this.clientInfo = clientInfo;
		this.claimsSource = claimsSource;
	}


	/**
	 * Returns the OpenID Connect client information.
	 *
	 * @return The OpenID Connect client information, {@code null} if not
	 *         applicable.
	 */
	public @Nullable OIDCClientInformation getOIDCClientInformation() {

		return clientInfo;
	}


	/**
	 * Returns the optional claims source.
	 *
	 * @return The advanced claim source, {@code null} if not applicable.
	 */
	public @Nullable AdvancedClaimsSource getClaimsSource() {

		return claimsSource;
	}


	/**
	 * Converts to a Token Encoder context.
	 *
	 * @param tenantCtx The tenant context. Must specify the OpenID Connect
	 *                  issuer and claims set claims renaming policy. Must
	 *                  not be {@code null}.
	 *
	 * @return The Token Encoder context.
	 */
	public TokenEncoderContext toTokenEncoderContext(final TenantContext tenantCtx) {

		// Instantiate and return anonymous SPI implementation
		return new TokenEncoderContext() {

			@Override
			public Issuer getIssuer() {

				// Read from the tenant on every call rather than captured, so the value follows
				// the tenant context passed to the conversion.
				return tenantCtx.getIssuer();
			}


			@Override
			public Properties getCodecProperties() {

				// Call static utility method by enclosing class
				return filterTokenCodecProperties(tenantCtx.getTenantProperties());
			}


			@Override
			public SecureRandom getSecureRandom() {

				return DefaultSecureRandom.getInstance();
			}


			@Override
			public HMACComputer getHMACComputer() {

				// Fresh crypto helpers are built per call and bound to the tenant, so each encoder
				// uses that tenant's configured keys.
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


			@Override
			public @Nullable OIDCClientInformation getOIDCClientInformation() {

				return clientInfo;
			}


			@Deprecated
			@Override
			public @Nullable ClaimsSource getClaimsSource() {

				// The deprecated view exists only when an advanced source was given; returning
				// null here, rather than a wrapper, keeps callers from invoking a source that
				// would dereference a null field.
				if (TokenEncoderSPIContext.this.claimsSource == null) {
					return null;
				}

				return new ClaimsSource() {
					@Override
					public UserInfo getClaims(final Subject subject,
								  final Set<String> claims,
								  final List<LangTag> claimsLocales)
						throws Exception {

							// Adapts the legacy three-argument call to the advanced source by
							// supplying a minimal request context. Only the client and issuer come
							// from this context; transport, claims data, IP address, access token
							// and session are always null.
							return TokenEncoderSPIContext.this.claimsSource
								.getClaims(subject,
									claims,
									claimsLocales,
									new ClaimsSourceRequestContext() {
										@Override
										public @Nullable ClaimsTransport getClaimsTransport() {

											return null;
										}

										@Override
										public @Nullable JSONObject getClaimsData() {

											return null;
										}

										@Override
										public @Nullable ClientID getClientID() {
	
											// The client ID is taken from the stored client
											// information, so it is null whenever that information
											// is absent.
											return clientInfo != null ? clientInfo.getID() : null;
										}

										@Override
										public @Nullable OIDCClientInformation getOIDCClientInformation() {
	
											return clientInfo;
										}

										@Override
										public @Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {
	
											// Lookup of other clients is never supported from this
											// adapter; it returns null for any client ID,
											// including the one held here.
											return null;
										}

										@Override
										public @Nullable String getClientIPAddress() {

											return null;
										}

										@Override
										public @Nullable AccessToken getUserInfoAccessToken() {

											return null;
										}

										@Override
										public @Nullable SubjectSession getSubjectSession() {

											return null;
										}

										@Override
										public Issuer getIssuer() {

											return tenantCtx.getIssuer();
										}
									}
								);
					}

					@Override
					public Set<String> supportedClaims() {

						// Reached only through a wrapper built after the null check, so the claims
						// source is non-null here.
						return TokenEncoderSPIContext.this.claimsSource.supportedClaims();
					}
				};
			}


			@Override
			public @Nullable CommonClaimsSource getCommonClaimsSource() {

				// The advanced source is returned as is, so callers of the common interface and of
				// the deprecated one see the same underlying source.
				return TokenEncoderSPIContext.this.claimsSource;
			}


			@Override
			public ClaimNamesCompressor getClaimNamesCompressor() {

				// The compressor is derived from the tenant's claim renaming policy, which the
				// tenant context must specify.
				return com.nimbusds.authzstore.codecs.ClaimNamesCompressor.from(tenantCtx);
			}
		};
	}
}
