package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builder of access token authorisation instances from base authorisations.
 */
@ThreadSafe
public class AccessTokenAuthorizationFactory {


	
	/**
	 * Obtains sourced claims fetched from advanced claims source, if
	 * applicable.
	 *
	 * @param issuer            The token issuer, may be from  an internal
	 *                          caller thread without OP in context.
	 *                          {@code null} if not specified.
	 * @param subject		    The token subject.
	 * @param atClaims		    The access token claims to fetch from the
	 * 	                        advanced claims source.
	 * @param claimsSource		The advanced claims source, {@code null}
	 * 	                        if not specified.
	 * @param clientID          The client ID. Must not be {@code null}.
	 * @param claimsData        The claims data. {@code null} if not
	 *                          specified.
	 *
	 * @return The charted claim values for insertion into the UIP, DAT or
	 *         top-level sections, empty if none.
	 */
	static Map<AccessTokenFedClaim.Target,Map<String,Object>> sourceClaims(@Nullable final Issuer issuer,
									       final Subject subject,
									       final Set<AccessTokenFedClaim> atClaims,
									       @Nullable final AdvancedClaimsSource claimsSource,
									       final ClientID clientID,
									       @Nullable final JSONObject claimsData) {
		
		// An empty set, a missing source or a disabled source all yield an empty map, so callers
		// get null from every target lookup rather than empty per-target maps.
		if (atClaims.isEmpty() || claimsSource == null || ! claimsSource.isEnabled()) {
			// Skip querying the claims source
			return Collections.emptyMap();
		}
		
		Loggers.AUTHZ_STORE_LOG.debug("[AS0542] Sourcing claims for feeding into access token: {}", atClaims);
			
		final Set<String> claimNames = AccessTokenFedClaim.getClaimNames(atClaims);
		
		final UserInfo userInfo;
		
		try {
			// The context carries only issuer, client ID and claims data; transport, client info,
			// IP address, access token and subject session are null because no end-user request is
			// in progress here.
			userInfo = claimsSource.getClaims(subject, claimNames, null, new ClaimsSourceRequestContext() {
				@Override
				public Issuer getIssuer() {
					return issuer;
				}
				
				@Nullable
				public ClaimsTransport getClaimsTransport() {
					return null;
				}
				
				@Override
				public ClientID getClientID() {
					return clientID;
				}
				
				@Nullable
				public OIDCClientInformation getOIDCClientInformation() {
					return null;
				}
				
				@Nullable
				public OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {
					return null;
				}
				
				@Nullable
				public String getClientIPAddress() {
					return null;
				}
				
				@Nullable
				public AccessToken getUserInfoAccessToken() {
					return null;
				}
				
				@Nullable
				public SubjectSession getSubjectSession() {
					return null;
				}
				
				@Nullable
				@Override
				public JSONObject getClaimsData() {
					return claimsData;
				}
			});
		} catch (Exception e) {
			// Any failure of the claims source aborts token creation as a store exception instead
			// of issuing a token without the sourced claims.
			Loggers.AUTHZ_STORE_LOG.error("[AS0541] Error sourcing claims for feeding into access token: {}", e.getMessage(), e);
			throw new StoreException(e.getMessage(), e);
		}
		
		Map<String,Object> topLevelClaims = new HashMap<>();
		Map<String,Object> uipClaims = new HashMap<>();
		Map<String,Object> datClaims = new HashMap<>();
		
		for (AccessTokenFedClaim c: atClaims) {
			
			// Claims the source did not return are skipped, so a target map holds only names with
			// non-null values.
			Object value = userInfo.getClaim(c.getName());
			
			if (value == null) {
				continue;
			}
			
			// Each claim goes to exactly one section by its target; a target other than these
			// three is dropped.
			if (AccessTokenFedClaim.Target.TOP_LEVEL.equals(c.getTarget())) {
				topLevelClaims.put(c.getName(), value);
			} else if (AccessTokenFedClaim.Target.UIP.equals(c.getTarget())) {
				uipClaims.put(c.getName(), value);
			} else if (AccessTokenFedClaim.Target.DAT.equals(c.getTarget())) {
				datClaims.put(c.getName(), value);
			}
		}
		
		// All three targets are always present once the source was queried, even if their maps are
		// empty.
		Map<AccessTokenFedClaim.Target, Map<String,Object>> sourcedClaims = new HashMap<>();
		sourcedClaims.put(AccessTokenFedClaim.Target.TOP_LEVEL, topLevelClaims);
		sourcedClaims.put(AccessTokenFedClaim.Target.UIP, uipClaims);
		sourcedClaims.put(AccessTokenFedClaim.Target.DAT, datClaims);
		
		return sourcedClaims;
	}
	
	
	/**
	 * Merges preset values with sourced claims; on a shared key the sourced claim wins because it
	 * is put last. Returns null rather than an empty object when both inputs are null or empty.
	 */
	static @Nullable JSONObject mergeClaims(@Nullable final JSONObject o, @Nullable final Map<String,Object> claims) {
		
		if (MapUtils.isEmpty(o) && MapUtils.isEmpty(claims)) {
			return null;
		}
		
		JSONObject merged = new JSONObject();
		
		if (o != null) {
			merged.putAll(o);
		}
		
		if (claims != null) {
			merged.putAll(claims);
		}
		
		// Null instead of an empty object lets the token authorisation omit the section entirely.
		return ! merged.isEmpty() ? merged : null;
	}
	
	
	/**
	 * Returns a new access token authorisation instance.
	 *
	 * @param authz          The read-only base authorisation. Must not be
	 *                       {@code null}.
	 * @param jti            The JWT ID for the access token, may be
	 *                       {@code null}.
	 * @param tokenBinding   The token binding parameters. Must not be
	 *                       {@code null}.
	 * @param claimsSource   Advanced claims source, {@code null} if not
	 *                       specified.
	 * @param subjectCodec   The pairwise access token subject codec. Must
	 *                       not be {@code null}.
	 *
	 * @return A new access token authorisation instance.
	 */
	public static AccessTokenAuthorization create(final ReadOnlyBaseAuthorization authz,
						      @Nullable final JWTID jti,
						      final TokenBinding tokenBinding,
						      @Nullable final AdvancedClaimsSource claimsSource,
						      final PairwiseAccessTokenSubjectCodec subjectCodec) {
		
		// One instant serves as both issue time and expiry base, so expiry is exactly the lifetime
		// after issue.
		Instant now = Instant.now();
		
		// Source access token-related claims
		Map<AccessTokenFedClaim.Target,Map<String,Object>> sourcedAtClaims = sourceClaims(
			authz.getIssuer(),
			authz.getSubject(),
			AccessTokenFedClaim.filter(authz.getClaimNames()),
			claimsSource,
			authz.getClientID(),
			authz.getClaimsData());
		
		Loggers.AUTHZ_STORE_LOG.debug("[AS0543] Sourced claims for feeding into access token: {}", sourcedAtClaims);
		
		// Sourced UIP claims override preset userinfo claims with the same name.
		JSONObject uip = mergeClaims(
			authz.getPresetUserInfoClaims(),
			sourcedAtClaims.get(AccessTokenFedClaim.Target.UIP)
		);
		
		// Sourced DAT claims override base authorisation data with the same name.
		JSONObject dat = mergeClaims(
			authz.getData(),
			sourcedAtClaims.get(AccessTokenFedClaim.Target.DAT)
		);
	
		// Null when the claims source was skipped, in which case no extra top-level parameters are
		// set.
		Map<String,Object> otherTopLevel = sourcedAtClaims.get(AccessTokenFedClaim.Target.TOP_LEVEL);
	
		Subject subject = authz.getSubject();
		SubjectType subjectType = authz.getAccessTokenSubjectType();
		
		// The local subject is kept before any pairwise encoding so the token can still carry the
		// real subject.
		Subject localSubject = subject;
		if (SubjectType.PAIRWISE.equals(subjectType)) {
			
			// For pairwise tokens the public subject is derived from the sector ID and the local
			// subject.
			subject = subjectCodec.encodeSubject(PairwiseAccessTokenSubjectCodec.getPairwiseSectorID(authz), localSubject);
		}
		
		// Callers must have resolved the access token lifetime; the get below fails otherwise.
		assert authz.getAccessTokenLifetime().isPresent();
		
		// Claim names exclude the fed claims, since their values were already placed into the UIP,
		// DAT or top-level sections. Example: a lifetime of 600 gives an expiry 600 seconds after
		// issue.
		return new MutableAccessTokenAuthorization()
			.withSubject(subject)
			.withIssuer(authz.getIssuer())
			.withIssueTime(now)
			.withExpirationTime(now.plus(authz.getAccessTokenLifetime().get(), ChronoUnit.SECONDS))
			.withAudienceList(authz.getAudienceList())
			.withJWTID(jti)
			.withSubjectType(subjectType)
			.withLocalSubject(localSubject)
			.withClientID(authz.getClientID())
			.withScope(authz.getScope())
			.withClaimNames(AccessTokenFedClaim.filterRegularClaims(authz.getClaimNames()))
			.withClaimsLocales(authz.getClaimsLocales())
			.withClaimsData(authz.getClaimsData())
			.withPresetClaims(uip)
			.withSubjectSessionkey(tokenBinding.getSIDKey() != null ? tokenBinding.getSIDKey().toString() : null)
			.withData(dat)
			.withActor(authz.getActor())
			.withClientCertificateConfirmation(tokenBinding.getClientX509CertificateConfirmationForAccessToken())
			.withJWKThumbprintConfirmation(tokenBinding.getJWKThumbprintConfirmationForAccessToken())
			.withOtherTopLevelParameters(otherTopLevel);
	}
}
