/*
 * Keeps OAuth 2.0 authorisation state per tenant in Infinispan caches: authorisation codes,
 * identifier-encoded access tokens, long-lived authorisation records keyed by subject, actor and
 * client ID, and a journal of revocation events. A code is stored by put and later redeemed by
 * exchange, which checks it and removes it before calling putAndGetTokens. putAndGetTokens mints
 * the access token through createAccessToken and then calls put, which stores identifier tokens
 * and merges long-lived records through putIfAbsent. inspect and the refresh token lookup check
 * presented tokens against these maps and the journal. Revocation writes a journal event and then
 * removes the stored records. Each call reads the tenant configuration afresh from the tenant
 * context.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.codecs.AuthorizationCodeGenerator;
import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.DefaultPairwiseAccessTokenSubjectCodec;
import com.nimbusds.authzstore.codecs.IdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.RefreshTokenEncodingDetector;
import com.nimbusds.authzstore.codecs.SelfContainedAccessTokenFacility;
import com.nimbusds.authzstore.codecs.SelfContainedRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredHMACComputer;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.impl.externalizers.ExternalizerRegistration;
import com.nimbusds.authzstore.impl.revocation.RevocationEntry;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.authzstore.impl.revocation.RevocationJournal;
import com.nimbusds.authzstore.impl.revocation.TokenRevocationCheck;
import com.nimbusds.authzstore.rest.AccessTokenAuthorizationFormatter;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.id.InvalidIdentifierException;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.common.util.TriConsumer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * An authorisation store implementation based on an embedded Infinispan
 * cache that supports both persistent long-lived authorisations with a
 * refresh token, or short-lived authorisations (equivalent to issued
 * access tokens).
 *
 * <p>The authorisation store guarantees that only one persistent
 * long-lived authorisation exists for a given subject, actor and client
 * tuple.
 */
@ThreadSafe
public class InfinispanAuthorizationStore
	extends AbstractAuthorizationStore
	implements InspectableAuthorizationStore {

	
	/**
	 * The authorisation code map.
	 */
	private final AuthorizationCodeMap codeMap;
	
	
	/**
	 * The access token map.
	 */
	private final AccessTokenMap accessTokenMap;


	/**
	 * The long-lived authorisation map (persistent).
	 */
	private final LongLivedAuthorizationMap longLivedAuthzMap;


	/**
	 * The revocation journal, used to reject access and refresh tokens
	 * matching a revocation event.
	 */
	private final RevocationJournal revocationJournal;
	

	/**
	 * Event consumer (optional).
	 */
	private TriConsumer<JWTClaimsSet, OIDCClientInformation, JWTSigner> accessTokenIssueEventConsumer;


	/**
	 * Authorization store meters.
	 */
	private final AuthorizationEventMeters eventMeters = new AuthorizationEventMeters();


	/**
	 * Creates a new Infinispan authorisation store.
	 *
	 * @param codeCodecGenerator The authorization code generator. Must
	 *                           not be {@code null}.
	 * @param jwtCodec           The self-contained access token facility.
	 *                           Must not be {@code null}.
	 * @param idCodec            The identifier access token facility.
	 *                           Must not be {@code null}.
	 * @param cacheManager       The embedded cache manager. Must not be
	 *                           {@code null}.
	 */
	public InfinispanAuthorizationStore(final AuthorizationCodeGenerator codeCodecGenerator,
					    final SelfContainedAccessTokenFacility jwtCodec,
					    final IdentifierAccessTokenFacility idCodec,
					    final EmbeddedCacheManager cacheManager) {
		// The code generator and the two access token facilities are held by the superclass and
		// read back through its getters in the methods below.
		super(codeCodecGenerator, jwtCodec, idCodec);

		// Externalizers are registered before any map is built on the cache manager, and the
		// marshallability check runs only after all four maps exist.
		ExternalizerRegistration.register(cacheManager);

		// All four maps are built on the same cache manager, and every later call on them passes
		// the tenant ID, so entries of different tenants stay apart.
		codeMap = new AuthorizationCodeMap(cacheManager);
		accessTokenMap = new AccessTokenMap(cacheManager);
		longLivedAuthzMap = new LongLivedAuthorizationMap(cacheManager);
		revocationJournal = new RevocationJournal(cacheManager);

		ExternalizerRegistration.ensureClassesAreMarshallable(cacheManager);

		// The gauges take method references to the maps, so this call must come after the map
		// fields have been assigned.
		registerGauges();

		Loggers.MAIN_LOG.info("[AS0200] Completed initialization of the Infinispan authorization store");
	}


	/**
	 * Registers four entry-count gauges, one for each map. Each gauge reads its count through
	 * getTotalCount when the gauge is read, rather than once at registration.
	 */
	private void registerGauges() {

		MonitorRegistries.registerEntryCountGauge("authzStore.numLongLivedAuthorizations", longLivedAuthzMap::getTotalCount);

		MonitorRegistries.registerEntryCountGauge("authzStore.numIdAccessTokens", accessTokenMap::getTotalCount);

		MonitorRegistries.registerEntryCountGauge("authzStore.numAuthzCodes", codeMap::getTotalCount);

		MonitorRegistries.registerEntryCountGauge("authzStore.numRevocationJournalEntries", revocationJournal::getTotalCount);
	}


	@Override
	public Configuration getConfiguration(final TenantContext tenantCtx) {

		// Nothing is cached in the store. The configuration is rebuilt from the tenant context
		// each time, and the other methods do the same.
		return Configuration.from(tenantCtx);
	}


	@Override
	public void setAccessTokenIssueEventConsumer(final TriConsumer<JWTClaimsSet, OIDCClientInformation, JWTSigner> eventConsumer) {

		// Passing null turns the callback off, because createAccessToken only invokes the consumer
		// when this field is non-null.
		this.accessTokenIssueEventConsumer = eventConsumer;
	}


	/**
	 * Ensures the specified base authorisation is legal, i.e. has at
	 * least the mandatory claims set.
	 *
	 * @param ba The authorisation. Must not be {@code null}.
	 *
	 * @throws IllegalArgumentException On an illegal base authorisation.
	 */
	private static void ensureLegal(final ReadOnlyBaseAuthorization ba) {

		// The authorisation's own check signals a missing mandatory claim with
		// IllegalStateException. It is rethrown as IllegalArgumentException with the same message
		// and cause, so callers see a rejected argument.
		try {
			ba.ensureLegal();
		} catch (final IllegalStateException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}


	@Override
	public AuthorizationCode putAndGetAuthorizationCode(final ReadOnlyAuthorization authorization, final TenantContext tenantCtx) {

		// The code is generated with the tenant's HMAC computer, so it only passes
		// validateAndExtractValue in get, exchange or revokeAuthorizationCode under the same
		// tenant's key.
		AuthorizationCode code = getAuthorizationCodeGenerator().generate(new ConfiguredHMACComputer(tenantCtx));
		// put works on a copy of the authorisation, so the caller's object is not changed by the
		// default lifetimes applied there.
		put(code, authorization, tenantCtx);
		return code;
	}


	@Override
	public void put(final AuthorizationCode code,
			final ReadOnlyAuthorization authorization,
			final TenantContext tenantCtx) {

		// Apply the configured default token lifetimes

		Authorization copy = new Authorization(authorization);
		// The tenant defaults for access and refresh token lifetime and rotation are applied
		// before ensureLegal. A value the caller left unset can therefore be filled from
		// configuration before the legality check runs.
		Configuration config = Configuration.from(tenantCtx);
		copy.applyDefaults(config.accessToken.defaultLifetime, config.refreshToken.defaultLifetime, config.refreshToken.defaultRotate);

		ensureLegal(copy);

		// Only the extracted value is used as the cache key; the HMAC part of the code is not
		// stored. getAuthorizationCodes re-applies the HMAC to rebuild full codes.
		Base64URL codeKey = getAuthorizationCodeGenerator().extractValue(code);

		// Persist authorisation
		codeMap.put(codeKey, copy, Configuration.from(tenantCtx).code.lifetime, tenantCtx.getTenantID());

		// The meter is marked only after codeMap.put returns, so a failed write is not counted as
		// an issued code.
		eventMeters.codeIssues.mark();

		// For auditing
		Loggers.AUTHZ_STORE_LOG.debug("[AS0230]{} Put authorization code grant: client_id={} code_key={} redirect_uri={}",
			LogUtils.log(tenantCtx),
			authorization.getClientID(), codeKey, authorization.getRedirectionURI());
	}


	@Override
	public @Nullable ReadOnlyAuthorization get(final AuthorizationCode code, final TenantContext tenantCtx) {

		try {
			// This read does not consume the code. null comes back both when the HMAC check fails
			// (through the catch below) and when no entry exists for the key, so callers cannot
			// tell the two cases apart.
			return codeMap.get(getAuthorizationCodeGenerator().validateAndExtractValue(code, new ConfiguredHMACComputer(tenantCtx)), tenantCtx.getTenantID());

		} catch (final InvalidIdentifierException e) {

			// A failed HMAC check is logged at warn with the full code value, while a plain cache
			// miss returns null without a log entry.
			Loggers.AUTHZ_STORE_LOG.warn("[AS0201]{} Couldn't retrieve authorization by code: Invalid code HMAC: code={}", LogUtils.log(tenantCtx), code.getValue());
			return null;
		}
	}


	@Override
	public void getAuthorizationCodes(final Consumer<com.nimbusds.oauth2.sdk.AuthorizationCode> consumer,
					  final TenantContext tenantCtx) {

		// One HMAC computer is built and shared by every key in the iteration, instead of one per
		// code.
		final ConfiguredHMACComputer hmacComputer = new ConfiguredHMACComputer(tenantCtx);

		// The stored keys hold only the code value. applyHMAC turns each one back into the full
		// code a client would present before it is passed to the consumer.
		codeMap.getAuthorizationCodesKeys(codeKey -> consumer.accept(getAuthorizationCodeGenerator().applyHMAC(codeKey.getCodeKey(), hmacComputer)), tenantCtx.getTenantID());
	}


	/**
	 * Runs the checks in a fixed order: HMAC, presence, client ID, redirect URI, then PKCE. Each
	 * failure is logged and returns null. The code is removed only once every check has passed, so
	 * a rejected attempt, for example one with the wrong redirect_uri, leaves the code in place
	 * for a correct retry until it expires.
	 */
	@Override
	public @Nullable Tokens exchange(final ClientID clientID,
					 final AuthorizationCodeGrant codeGrant,
					 final TokenBinding tokenBinding,
					 final TokenEncoderSPIContext tokenSPICtx,
					 final TenantContext tenantCtx) {

		Base64URL codeKey;
		try {
			// The HMAC is checked before any cache access, so a code that was not made with this
			// tenant's key never reaches the code map.
			codeKey = getAuthorizationCodeGenerator().validateAndExtractValue(codeGrant.getAuthorizationCode(), new ConfiguredHMACComputer(tenantCtx));
		} catch (final InvalidIdentifierException e) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0202]{} Invalid authorization code grant: HMAC check of code failed: client_id[claimed]={} code={}", LogUtils.log(tenantCtx), clientID, codeGrant.getAuthorizationCode());
			return null;
		}

		// For auditing
		Loggers.AUTHZ_STORE_LOG.debug("[AS0222]{} Authorization code grant: client_id[claimed]={} code_key={} redirect_uri={}", LogUtils.log(tenantCtx), clientID, codeKey, codeGrant.getRedirectionURI());

		// This is a plain get, not a remove, so the grant can be checked without spending the
		// code.
		ReadOnlyAuthorization authorization = codeMap.get(codeKey, tenantCtx.getTenantID());

		if (authorization == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0203]{} Invalid authorization code grant: Expired or previously redeemed code: client_id[claimed]={} code={} redirect_uri={}",
				LogUtils.log(tenantCtx),
				clientID, codeGrant.getAuthorizationCode(), codeGrant.getRedirectionURI());
			return null;
		}

		// The client ID is compared with equals against the client stored with the code. A code
		// issued to client A and presented by client B is rejected.
		if (! authorization.getClientID().equals(clientID)) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0204]{} Invalid authorization code grant: Invalid client_id={} for code_key={}, expected client_id={}",
				LogUtils.log(tenantCtx),
				clientID, codeKey, authorization.getClientID());
			return null;
		}

		// The redirect URI is compared only when the authorisation recorded one. If none was
		// recorded, any redirect_uri in the grant is accepted, including an absent one.
		if (authorization.getRedirectionURI() != null &&
			! authorization.getRedirectionURI().equals(codeGrant.getRedirectionURI())) {

			Loggers.AUTHZ_STORE_LOG.info("[AS0205]{} Invalid authorization code grant: Invalid redirect_uri={} for client_id={} and code_key={}, expected redirect_uri={}",
				LogUtils.log(tenantCtx),
				codeGrant.getRedirectionURI(), clientID, codeKey, authorization.getRedirectionURI());
			return null;
		}

		// PKCE is enforced both ways: a verifier sent for a code made without a challenge is
		// rejected here, and a challenge without a verifier is rejected just below.
		if (authorization.getCodeChallenge() == null && codeGrant.getCodeVerifier() != null) {

			// No PKCE code challenge in authorisation, shouldn't have verifier
			Loggers.AUTHZ_STORE_LOG.info("[AS0209]{} Invalid authorization code grant: Unexpected PKCE code_verifier for client_id={}, code_key={} and redirect_uri={}",
				LogUtils.log(tenantCtx),
				clientID, codeKey, codeGrant.getRedirectionURI());
			return null;
		}

		if (authorization.getCodeChallenge() != null) {

			// PKCE code_verifier from client must match code_challenge from authz

			if (codeGrant.getCodeVerifier() == null) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0206]{} Invalid authorization code grant: Missing expected PKCE code verifier for client_id={}, code_key={} and redirect_uri={}",
					LogUtils.log(tenantCtx),
					clientID, codeKey, codeGrant.getRedirectionURI());
				return null;
			}

			// Challenge and code verifier provided, check if they match
			CodeChallengeMethod codeChallengeMethod = authorization.getCodeChallengeMethod() != null ? authorization.getCodeChallengeMethod() : CodeChallengeMethod.getDefault();
			// The method recorded with the authorisation is used if present; otherwise the library
			// default method applies.
			assert codeChallengeMethod != null;

			// The challenge is recomputed from the client's verifier and compared by equals with
			// the stored one. For S256 that is the base64url SHA-256 digest of the verifier; for
			// plain, the verifier itself.
			CodeChallenge expectedCodeChallenge = CodeChallenge.compute(codeChallengeMethod, codeGrant.getCodeVerifier());

			if (! authorization.getCodeChallenge().equals(expectedCodeChallenge)) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0207]{} Invalid authorization code grant: PKCE {} code challenge verification failed for client_id={}, code_key={} and redirect_uri={}",
					LogUtils.log(tenantCtx),
					codeChallengeMethod, clientID, codeKey, codeGrant.getRedirectionURI());
				return null;
			}
		}

		// Grant match - redeem code; only the request that removes it gets tokens, a concurrent
		// one that read the same code finds it gone
		if (codeMap.remove(codeKey, tenantCtx.getTenantID()) == null) {
			// Reached when the code was removed between the earlier get and this remove, by expiry
			// or another exchange. It is logged with the same message as the earlier miss.
			Loggers.AUTHZ_STORE_LOG.info("[AS0203]{} Invalid authorization code grant: Expired or previously redeemed code: client_id[claimed]={} code={} redirect_uri={}",
				LogUtils.log(tenantCtx),
				clientID, codeGrant.getAuthorizationCode(), codeGrant.getRedirectionURI());
			return null;
		}

		// Generate tokens
		Tokens tokens = putAndGetTokens(authorization, tokenBinding, tokenSPICtx, tenantCtx);

		// Marked only after tokens were created. If putAndGetTokens throws, the code has already
		// been removed and no exchange is counted.
		eventMeters.codeExchanges.mark();

		// For auditing
		Loggers.AUTHZ_STORE_LOG.debug("[AS0208]{} Successful code exchange: client_id={} code={} redirect_uri={}{}",
			new Supplier<?>[]{
				() -> LogUtils.log(tenantCtx),
				clientID::getValue, codeGrant::getAuthorizationCode, codeGrant::getRedirectionURI,
				() -> authorization.getCodeChallenge() != null ? " with PKCE" : ""
			}
		);

		// The tokens carry the ID token and authorisation data metadata attached by
		// packageTokensWithMetadata inside put.
		return tokens;
	}


	@Override
	public Tokens putAndGetTokens(final ReadOnlyAuthorization authorization,
				      final TokenBinding tokenBinding,
				      final TokenEncoderSPIContext context,
				      final TenantContext tenantCtx) {

		// createAccessToken runs first, invoking the issue event consumer and the issuance meter.
		// put then stores the token and any long-lived record. Each step applies the tenant
		// defaults to its own copy of the authorisation.
		return put(createAccessToken(authorization, tokenBinding, context, tenantCtx), authorization, tokenBinding, context, tenantCtx);
	}


	@Override
	public AccessTokenWithMetadata createAccessToken(final ReadOnlyBaseAuthorization authorization,
							 final TokenBinding tokenBinding,
							 final TokenEncoderSPIContext tokenSPICtx,
							 final TenantContext tenantCtx) {

		// Apply the configured default token lifetimes

		BaseAuthorization copy = new BaseAuthorization(authorization);
		// A copy is used here too, so the caller's base authorisation is not changed. The same
		// three defaults are applied as in put.
		Configuration config = Configuration.from(tenantCtx);
		copy.applyDefaults(config.accessToken.defaultLifetime, config.refreshToken.defaultLifetime, config.refreshToken.defaultRotate);

		ensureLegal(copy);

		AccessTokenWithMetadata accessToken;
		// The access token encoding of the defaulted copy picks the facility. Identifier tokens
		// still have to be stored by the caller, as put and refresh do; self-contained tokens are
		// not stored.
		if (TokenEncoding.IDENTIFIER.equals(copy.getAccessTokenEncoding())) {

			accessToken = getIdentifierAccessTokenFacility().encode(copy, tokenBinding, tokenSPICtx, tenantCtx);

		} else if (TokenEncoding.SELF_CONTAINED.equals(copy.getAccessTokenEncoding())) {

			accessToken = getSelfContainedAccessTokenFacility().encode(copy, tokenBinding, tokenSPICtx, tenantCtx);

		} else {
			// Any other encoding, including a null one, falls through to here, because the equals
			// calls on the constants are false for null.
			throw new StoreException("Unknown access token encoding: " + copy.getAccessTokenEncoding());
		}

		// The consumer receives claims built from the authorisation carried by the new token, not
		// from the caller's argument.
		if (accessTokenIssueEventConsumer != null) {
			// Pass the generated token claims set to the event consumer
			JWTClaimsSet jwtClaimsSet = AccessTokenAuthorizationFormatter.toJWTClaimsSet(accessToken.getAuthorization());

			// Only the client X.509 certificate confirmation of the binding is added to the claims
			// passed to the consumer, and only when it is set.
			if (tokenBinding.getClientX509CertificateConfirmationForAccessToken() != null) {
				jwtClaimsSet = tokenBinding.getClientX509CertificateConfirmationForAccessToken().applyTo(jwtClaimsSet);
			}
			// Any Exception from the consumer is logged and swallowed, so the token is still
			// returned and counted. An Error still propagates.
			try {
				accessTokenIssueEventConsumer.accept(
					jwtClaimsSet,
					tokenSPICtx.getOIDCClientInformation(),
					new ConfiguredJWTSigner(tenantCtx));
			} catch (Exception e) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0231]{} Failed to invoke access token issue event consumer: {}",
					LogUtils.log(tenantCtx),
					e.getMessage(),
					e);
			}
		}

		// Audit log: Issued access token
		Loggers.AUTHZ_STORE_LOG.info("[AS0280]{} Issued access token: sub={} act={} client_id={} scope={}",
			LogUtils.log(tenantCtx),
			authorization.getSubject(),
			authorization.getActor() != null ? authorization.getActor().getSubject() : "",
			authorization.getClientID(),
			authorization.getScope() != null ? authorization.getScope().toStringList() : "[]"
		);

		// Counted once per minted token, including tokens minted during refresh.
		eventMeters.accessTokenIssues.mark();

		return accessToken;
	}


	/**
	 * Stores an identifier access token if there is one, then handles the refresh token. A
	 * short-lived authorisation gets a refresh token from the factory and nothing is persisted for
	 * it. A long-lived one is merged into the single record for its subject, actor and client: the
	 * record is inserted, updated, or left as is with its refresh token reused.
	 */
	@Override
	public Tokens put(final AccessTokenWithMetadata accessToken,
			  final ReadOnlyAuthorization authorization,
		          final TokenBinding tokenBinding,
			  final TokenEncoderSPIContext tokenSPICtx,
		          final TenantContext tenantCtx) {

		// Apply the configured default token lifetimes

		Configuration config = Configuration.from(tenantCtx);

		Authorization copy = new Authorization(authorization);
		copy.applyDefaults(config.accessToken.defaultLifetime, config.refreshToken.defaultLifetime, config.refreshToken.defaultRotate);

		ensureLegal(copy);

		// Only identifier tokens are kept in the access token map; a self-contained token carries
		// its own claims and is decoded in inspect.
		if (TokenEncoding.IDENTIFIER.equals(accessToken.getEncoding())) {

			// The token's own authorisation is stored, not the defaulted copy, under the
			// identifier produced by the facility.
			accessTokenMap.put(accessToken.getIdentifier(), accessToken.getAuthorization(), tenantCtx.getTenantID());
		}

		// Short-lived branch: no record is written. The refresh token, which may be null, comes
		// from the factory and is bound to the request's refresh token JWK thumbprint.
		if (! copy.isLongLived()) {

			// No long-lived authorisation
			// Create a short-lived refresh token

			eventMeters.shortLivedAuthzAdditions.mark();

			RefreshToken refreshToken =
				RefreshTokenFactory.provisionForShortLivedAuthorization(
					copy,
					tokenBinding.getJWKThumbprintConfirmationForRefreshToken(),
					tenantCtx);

			return packageTokensWithMetadata(copy, accessToken, refreshToken);
		}

		// The record is built from the defaulted copy, so the defaults and the legality check
		// already apply to what gets persisted.
		ModifiableAuthorizationRecord newAuthzRecord = new ModifiableAuthorizationRecord(copy);

		// The refresh token is provisioned before putIfAbsent so that an inserted record already
		// carries it.
		RefreshTokenFactory.provisionForLongLivedAuthorization(
			newAuthzRecord,
			config.refreshToken.alwaysUpdate,
			tokenBinding.getJWKThumbprintConfirmationForRefreshToken(),
			tenantCtx);

		// Attributes configured as discarded are stripped before the first write, so they never
		// reach the cache.
		newAuthzRecord.discardAttributes(config.options.discardedAttributes);

		// Attempt to persist new long-lived authorisation
		AuthorizationRecord previousAuthzRecord =
			longLivedAuthzMap.putIfAbsent(newAuthzRecord, config.options.highlyAvailableMode, tenantCtx.getTenantID());

		// Assigned in exactly one of the three branches below: newly inserted, updated, or
		// unchanged.
		final RefreshToken refreshToken;

		// putIfAbsent returns the record already stored under the same subject, actor and client,
		// or null if this one was inserted. If two calls race, only one of them sees null.
		if (previousAuthzRecord == null) {

			// No previous authz with (Sub, Actor, ClientID) exists, this authz is now the active one
			refreshToken = newAuthzRecord.getRefreshToken();

			eventMeters.longLivedAuthzAdditions.mark();

		} else if (AuthorizationRecordComparator.updateRequired(previousAuthzRecord, newAuthzRecord)) {

			// Previous authz requires re-provision of refresh token and update

			RefreshTokenFactory.provisionForLongLivedAuthorization(
				newAuthzRecord,
				previousAuthzRecord,
				config.refreshToken.alwaysUpdate,
				tokenBinding.getJWKThumbprintConfirmationForRefreshToken(),
				tenantCtx);

			// The refresh token is provisioned again, now knowing the previous record. Timestamps
			// are then carried over from it. The discard list is applied again after
			// updateTimestamps so that copying timestamps cannot bring back attributes configured
			// to be discarded.
			refreshToken = newAuthzRecord.getRefreshToken();
			newAuthzRecord.updateTimestamps(previousAuthzRecord);
			newAuthzRecord.discardAttributes(config.options.discardedAttributes);

			// Update HA
			longLivedAuthzMap.putAsync(newAuthzRecord, config.options.highlyAvailableMode, tenantCtx.getTenantID());

			// The write above is asynchronous, so an update is counted before the cache write
			// completes.
			eventMeters.longLivedAuthzUpdates.mark();

		} else {

			// Routine new authorisation matching previous one,
			// no data changes, reuse the previous refresh token

			refreshToken = previousAuthzRecord.getRefreshToken();
		}

		// Metadata is taken from the defaulted copy. In the unchanged branch, the refresh token
		// returned is the one already stored.
		return packageTokensWithMetadata(copy, accessToken, refreshToken);
	}


	/**
	 * Marks the refresh token meter only when a refresh token is present, then attaches the ID
	 * token claims spec, ID token string, subject session ID and authorisation data to the Tokens
	 * as metadata.
	 */
	private Tokens packageTokensWithMetadata(final ReadOnlyAuthorization authorization,
		final AccessTokenWithMetadata accessToken,
		final @Nullable RefreshToken refreshToken) {

		if (refreshToken != null) {
			eventMeters.refreshTokenIssues.mark();
		}

		Tokens tokens = new Tokens(accessToken, refreshToken);
		TokensMetadata.setIDTokenClaimsSpec(tokens, authorization.getIDTokenClaimsSpec());
		TokensMetadata.setIDTokenString(tokens, authorization.getIDTokenString());
		TokensMetadata.setSubjectSID(tokens, authorization.getSubjectSID());
		TokensMetadata.setAuthorizationData(tokens, authorization.getData());
		return tokens;
	}


	/**
	 * Persists a long-lived authorisation that has no refresh token, using the same putIfAbsent
	 * merge as the token-issuing put. A short-lived authorisation returns at once and nothing is
	 * stored.
	 */
	@Override
	public void put(final ReadOnlyAuthorization authorization, final TenantContext tenantCtx) {

		if (! authorization.isLongLived()) {
			// No long-lived authorisation
			return;
		}

		// Rejected because this path never provisions a refresh token, so a record allowing one
		// would be stored without it.
		if (authorization.issuesRefreshToken()) {
			throw new IllegalArgumentException("The authorization must not allow refresh token issue");
		}

		final Configuration config = Configuration.from(tenantCtx);

		// Distinct reference, don't mutate given authz
		ModifiableAuthorizationRecord newAuthzRecord = new ModifiableAuthorizationRecord(authorization);
		// The record wrapper is a new object, so defaults and discarded attributes don't touch the
		// caller's authorisation.
		newAuthzRecord.applyDefaults(config.accessToken.defaultLifetime, config.refreshToken.defaultLifetime, config.refreshToken.defaultRotate);

		ensureLegal(newAuthzRecord);

		newAuthzRecord.discardAttributes(config.options.discardedAttributes);

		// Same race rule as in the token path: only the caller that receives null inserted the
		// record.
		AuthorizationRecord previousAuthzRecord = longLivedAuthzMap.putIfAbsent(newAuthzRecord, config.options.highlyAvailableMode, tenantCtx.getTenantID());

		// Update metering
		if (previousAuthzRecord == null) {
			// No previous authz with (Sub, Actor, ClientID) exists, this authz is now the active one
			eventMeters.longLivedAuthzAdditions.mark();
			return;
		}

		// When the comparator finds no change, the stored record, including its timestamps, is
		// left exactly as it was.
		if (! AuthorizationRecordComparator.updateRequired(previousAuthzRecord, newAuthzRecord)) {
			// Routine new authorisation matching previous one,
			// no data changes
			return;
		}

		// Deal with update
		newAuthzRecord.updateTimestamps(previousAuthzRecord);

		// Update HA
		longLivedAuthzMap.putAsync(newAuthzRecord, config.options.highlyAvailableMode, tenantCtx.getTenantID());
		eventMeters.longLivedAuthzUpdates.mark();
	}


	/**
	 * Walks every long-lived record of the tenant. Records whose refresh token was deleted, and
	 * are stored with null, are skipped.
	 */
	@Override
	public void getRefreshTokens(final Consumer<RefreshToken> consumer, final TenantContext tenantCtx) {

		getAll(authzRec -> {

			RefreshToken token = authzRec.getRefreshToken();
			if (token != null) consumer.accept(token);

		}, tenantCtx);
	}


	/**
	 * Decoding as an identifier token is tried first. A stored identifier is read, or removed when
	 * revokeToken is set. Otherwise the token is decoded as self-contained. The result then has to
	 * pass the audience check and the revocation journal; any failure returns null.
	 */
	@Override
	public @Nullable AccessTokenAuthorization inspect(final AccessToken accessToken,
							  final boolean revokeToken,
							  final @Nullable Audience aud,
							  final TenantContext tenantCtx) {

		// Stays null until a store match or a self-contained decode succeeds; it is only used in
		// log lines and to choose whether to delete from the identifier map.
		TokenEncoding tokenEncoding = null;

		Identifier tokenID = null;
		TokenDecodeException savedIDCodecException = null;
		try {
			// A decode failure is saved instead of thrown, because the same string may still be a
			// valid self-contained token.
			tokenID = getIdentifierAccessTokenFacility().decode(accessToken, tenantCtx);

		} catch (TokenDecodeException e) {

			// Save identifier codec exception
			savedIDCodecException = e;
		}

		// The audience check is built once and used twice: it is handed to the identifier map on
		// removal and applied to the final result.
		TokenAudienceCheck audCheck = new TokenAudienceCheck(aud);
		Configuration config = Configuration.from(tenantCtx);

		AccessTokenAuthorization tokenAuthz = null;

		if (tokenID != null) {
			// Try to match against store of identifier tokens

			if (revokeToken) {
				// With revokeToken set, the identifier entry is removed as it is read, so a second
				// inspection of the same token finds nothing.
				tokenAuthz = accessTokenMap.remove(tokenID, audCheck, new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx), tenantCtx.getTenantID(), config.options.legacyPlainKeysInStorage);

			} else {
				tokenAuthz = accessTokenMap.get(tokenID, new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx), tenantCtx.getTenantID(), config.options.legacyPlainKeysInStorage);
			}

			if (tokenAuthz != null) {
				tokenEncoding = TokenEncoding.IDENTIFIER;
			}
		}

		// The self-contained codec is tried when identifier decoding failed or when no stored
		// entry matched. If it fails too, both exceptions are logged together and null is
		// returned.
		if (savedIDCodecException != null || tokenAuthz == null) {

			// Try self-contained token codec
			try {
				tokenAuthz = getSelfContainedAccessTokenFacility().decode(accessToken, tenantCtx);
				tokenEncoding = TokenEncoding.SELF_CONTAINED;

			} catch (TokenDecodeException jwtCodecException) {

				Loggers.AUTHZ_STORE_LOG.info("[AS0212]{} Inspected access token is invalid or expired: {} / {} : {}",
					LogUtils.log(tenantCtx),
					savedIDCodecException,
					jwtCodecException,
					abbreviate(accessToken));
				return null;
			}
		}

		// Apply the requested audience check
		tokenAuthz = audCheck.apply(tokenAuthz, () ->
			Loggers.AUTHZ_STORE_LOG.debug("[AS0238]{} Inspected access token didn't match audience: aud={} {}",
				LogUtils.log(tenantCtx),
				aud,
				abbreviate(accessToken))
		);

		// Also reached when the self-contained codec returned a result that then failed the
		// audience check.
		if (tokenAuthz == null) {
			// The matched access token didn't satisfy the audience check
			Loggers.AUTHZ_STORE_LOG.info("[AS0232]{} Inspected {} access token is invalid, expired or didn't match audience: {}",
				LogUtils.log(tenantCtx),
				tokenEncoding,
				abbreviate(accessToken));
			return null;
		}

		// Both encodings are checked against the journal. A token issued before a matching
		// revocation event is rejected even if it is otherwise valid.
		TokenRevocationCheck revocationCheck = revocationJournal.checkForRevocation(tokenAuthz, tenantCtx.getTenantID());

		if (revocationCheck.failed()) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0211]{} Inspected {} access token is invalid, matches revocation event: sub={} act={} client_id={} iat={} revocation_match={} revocation_timestamp={}",
				LogUtils.log(tenantCtx),
				tokenEncoding,
				tokenAuthz.getSubject(),
				tokenAuthz.getActor(),
				tokenAuthz.getClientID(),
				tokenAuthz.getIssueTime() != null ? tokenAuthz.getIssueTime().getEpochSecond() : null,
				revocationCheck.getStep(),
				revocationCheck.getRevocationTimestamp()
			);

			if (TokenEncoding.IDENTIFIER.equals(tokenEncoding)) {
				// tokenID is non-null here, since the IDENTIFIER encoding is set only after a
				// lookup by a decoded identifier. The delete is asynchronous and does not delay
				// the null return.
				accessTokenMap.deleteAsync(tokenID, tenantCtx.getTenantID(), config.options.legacyPlainKeysInStorage);
			}
			return null;
		}

		// Logged at info for every successful inspection, with the token shortened by abbreviate.
		Loggers.AUTHZ_STORE_LOG.info("[AS0213]{} Inspected valid {} {} access token: sub={} act={} client_id={} iat={}: {}",
			LogUtils.log(tenantCtx),
			tokenEncoding,
			accessToken.getType(),
			tokenAuthz.getSubject(),
			tokenAuthz.getActor(),
			tokenAuthz.getClientID(),
			tokenAuthz.getIssueTime() != null ? tokenAuthz.getIssueTime().getEpochSecond() : null,
			abbreviate(accessToken));

		return tokenAuthz;
	}


	/**
	 * Validates a refresh token. For identifier tokens the encrypted parts name the stored
	 * long-lived record, and the secret must match that record's current refresh token, so
	 * removing the record or nulling its token revokes it. Self-contained tokens carry the record
	 * themselves and are checked against the journal. Expiry is checked last for both.
	 */
	@Override
	public @Nullable AuthorizationRecord get(final RefreshToken refreshToken,
						 final @Nullable AtomicReference<JWKThumbprintConfirmation> jktHolder,
						 final TenantContext tenantCtx) {

		final AuthorizationRecord authorization;

		// The encoding is detected from the token's format alone; anything not detected as
		// identifier goes to the self-contained codec.
		if (TokenEncoding.IDENTIFIER == RefreshTokenEncodingDetector.detectEncoding(refreshToken)) {

			final IdentifierRefreshTokenCodec.Parts parts;

			try {
				// A decrypt failure logs the reason and the token only when debug logging is
				// enabled; otherwise the log line names only the failure.
				parts = IdentifierRefreshTokenCodec.decryptWithLegacySupport(refreshToken, tenantCtx);
			} catch (CodecException e) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0260]{} Invalid identifier refresh token{}",
					LogUtils.log(tenantCtx), Loggers.AUTHZ_STORE_LOG.isDebugEnabled() ? ": " + e.getMessage() + ": " + refreshToken : "");
				return null;
			}

			// The stored record is looked up by the subject, actor and client ID decrypted from
			// the token.
			authorization = get(parts.getSubject(), parts.getActor(), parts.getClientID(), tenantCtx);
			if (authorization == null || authorization.getRefreshToken() == null) {
				// No authz or revoked refresh token
				Loggers.AUTHZ_STORE_LOG.info("[AS0263]{} Revoked identifier refresh token: sub={} act={} client_id={}",
					LogUtils.log(tenantCtx), parts.getSubject(), parts.getActor(), parts.getClientID());
				return null;
			}

			try {
				// Only the current stored refresh token matches. After rotation, an older token
				// still decrypts and finds the record, but its secret differs and it is rejected
				// here.
				if (! parts.getSecret().equals(IdentifierRefreshTokenCodec.decodeSecret(authorization.getRefreshToken()))) {
					Loggers.AUTHZ_STORE_LOG.info("[AS0264]{} Invalid refresh token secret: sub={} act={} client_id={}",
						LogUtils.log(tenantCtx), parts.getSubject(), parts.getActor(), parts.getClientID());
					return null;
				}
			} catch (CodecException e) {
				// Logged at error because it is the stored refresh token, not the presented one,
				// that could not be decoded.
				Loggers.AUTHZ_STORE_LOG.error("[AS0265]{} Invalid identifier refresh token encoding: {}: {}",
					LogUtils.log(tenantCtx), e.getMessage(), authorization.getRefreshToken());
				return null;
			}

			// The DPoP thumbprint is handed out only after the record and secret checks pass; on
			// the self-contained path the holder goes to the codec instead.
			if (jktHolder != null) {
				jktHolder.set(parts.getJWKThumbprintConfirmation());
			}

		} else {
			try {
				authorization = SelfContainedRefreshTokenCodec.decrypt(refreshToken, jktHolder, tenantCtx);
			} catch (CodecException e) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0260]{} Invalid self-contained refresh token{}",
					LogUtils.log(tenantCtx), Loggers.AUTHZ_STORE_LOG.isDebugEnabled() ? ": " + e.getMessage() + ": " + refreshToken : "");
				return null;
			}

			// The journal is checked with the record's subject, actor, client ID and issue date,
			// because a self-contained token has no stored record whose removal would revoke it.
			TokenRevocationCheck revocationCheck = revocationJournal.checkForRevocation(authorization.getSubject(), authorization.getActor(), authorization.getClientID(), authorization.getIssueDate(), tenantCtx.getTenantID());

			if (revocationCheck.failed()) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0263]{} Revoked self-contained refresh token: sub={} act={} client_id={}", LogUtils.log(tenantCtx), authorization.getSubject(), authorization.getActor(), authorization.getClientID());
				return null;
			}
		}

		// Runs for both encodings after the revocation checks, so an expired token is rejected
		// even when its record still exists.
		if (RefreshTokenUtils.isExpired(authorization)) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0266]{} Expired refresh token: sub={} act={} client_id={}", LogUtils.log(tenantCtx), authorization.getSubject(), authorization.getActor(), authorization.getClientID());
			return null;
		}


		// valid authorization found
		return authorization;
	}


	/**
	 * The key includes the tenant ID, so identical subject, actor and client values in different
	 * tenants map to different records.
	 */
	@Override
	public @Nullable AuthorizationRecord get(final Subject subject, final @Nullable Actor actor, final ClientID clientID, final TenantContext tenantCtx) {

		return getAuthorization(new AuthorizationKey(subject, actor, clientID, tenantCtx.getTenantID()), tenantCtx);
	}


	private @Nullable AuthorizationRecord getAuthorization(final AuthorizationKey authorizationKey, final TenantContext tenantCtx) {

		// The highly-available-mode flag from the tenant configuration decides how the map
		// performs the read.
		return longLivedAuthzMap.get(authorizationKey, Configuration.from(tenantCtx).options.highlyAvailableMode);
	}


	@Override
	public void getAll(final Subject subject, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		longLivedAuthzMap.getAll(subject, consumer, tenantCtx.getTenantID());
	}


	@Override
	public void getAll(final Actor actor, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		longLivedAuthzMap.getAll(actor, consumer, tenantCtx.getTenantID());
	}


	@Override
	public void getAll(final ClientID clientID, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		longLivedAuthzMap.getAll(clientID, consumer, tenantCtx.getTenantID());
	}


	@Override
	public void getAll(final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		// An always-true filter passes every long-lived record of the tenant to the consumer.
		longLivedAuthzMap
			.filter(record -> true, tenantCtx.getTenantID())
			.forEach(en -> consumer.accept(en.getValue()));
	}


	@Override
	public void getSubjects(final Consumer<Subject> consumer,
				final TenantContext tenantCtx) {

		// One subject is emitted per record, so a subject with records for three clients reaches
		// the consumer three times.
		longLivedAuthzMap
			.filter(record -> true, tenantCtx.getTenantID())
			.forEach(en -> consumer.accept(en.getValue().getSubject()));
	}


	@Override
	public void getActors(final Consumer<Actor> consumer,
			      final TenantContext tenantCtx) {

		// Records without an actor pass null to the consumer, since the actor part of a record key
		// is optional.
		longLivedAuthzMap
			.filter(record -> true, tenantCtx.getTenantID())
			.forEach(en -> consumer.accept(en.getValue().getActor()));
	}


	@Override
	public void getClients(final Consumer<ClientID> consumer, final TenantContext tenantCtx) {

		// As with subjects, a client ID repeats once for each record that names it.
		longLivedAuthzMap
			.filter(record -> true, tenantCtx.getTenantID())
			.forEach(en -> consumer.accept(en.getValue().getClientID()));
	}


	/**
	 * Uses get to validate the refresh token, then checks client ID, permission to refresh and
	 * DPoP binding before minting a new access token. The refresh token is rotated only for
	 * long-lived records when rotation applies; otherwise the presented token is returned.
	 */
	@Override
	public @Nullable Tokens refresh(final @Nullable ClientID clientID,
					final RefreshToken refreshToken,
					final TokenBinding tokenBinding,
					final TokenEncoderSPIContext tokenSPICtx,
					final TenantContext tenantCtx) {

		// Filled by get with the thumbprint bound to the refresh token, if any, for the DPoP check
		// below.
		AtomicReference<JWKThumbprintConfirmation> jktHolder = new AtomicReference<>();

		// Get the previous authorisation from the store
		AuthorizationRecord authzRecord = get(refreshToken, jktHolder, tenantCtx);
		if (authzRecord == null) {
			// Invalid refresh token authorisation
			Loggers.AUTHZ_STORE_LOG.info("[AS0270]{} Invalid or expired refresh token: client_id={}", LogUtils.log(tenantCtx), clientID);
			return null;
		}

		// A null client ID, for example from a caller that does no client check, skips this
		// comparison.
		if (clientID != null && ! clientID.equals(authzRecord.getClientID())) {
			// Client ID mismatch
			Loggers.AUTHZ_STORE_LOG.warn("[AS0274]{} The claimed / authenticated client_id doesn't match the encoded in the refresh token: sub={} client_id={} client_id[refresh_token]={}",
				LogUtils.log(tenantCtx), authzRecord.getSubject(), clientID, authzRecord.getClientID());
			return null;
		}

		// The record may exist but no longer permit refresh tokens; such a token is then refused
		// here.
		if (! authzRecord.issuesRefreshToken()) {
			// Authorisation doesn't permit refresh tokens
			Loggers.AUTHZ_STORE_LOG.info("[AS0275]{} Authorization doesn't permit refresh tokens: sub={} client_id={}", LogUtils.log(tenantCtx), authzRecord.getSubject(), clientID);
			return null;
		}

		// A token bound to key A that comes with a proof for key B is rejected. An unbound token
		// leaves the holder empty and is accepted with any binding.
		if (jktHolder.get() != null && ! jktHolder.get().equals(tokenBinding.getJWKThumbprintConfirmationForAccessToken())) {

			// DPoP proof JWK mismatch
			Loggers.AUTHZ_STORE_LOG.info("[AS02756]{} Invalid refresh token DPoP binding: sub={} client_id={}",
				LogUtils.log(tenantCtx), authzRecord.getSubject(), clientID);
			return null;
		}

		// Issue new access token and return
		AccessTokenWithMetadata accessToken = createAccessToken(new BaseAuthorization(authzRecord), tokenBinding, tokenSPICtx, tenantCtx);

		// Stored here directly, because refresh does not go through put.
		if (TokenEncoding.IDENTIFIER.equals(accessToken.getEncoding())) {

			accessTokenMap.put(accessToken.getIdentifier(), accessToken.getAuthorization(), tenantCtx.getTenantID());
		}

		eventMeters.tokenRefreshes.mark();

		// Rotation applies only to long-lived records with alwaysUpdate set or rotation enabled;
		// otherwise the presented refresh token is returned unchanged.
		if (authzRecord.isLongLived() && (Configuration.from(tenantCtx).refreshToken.alwaysUpdate || authzRecord.rotatesRefreshToken().orElse(false))) {
			// Issue new refresh token, invalidate old
			ModifiableAuthorizationRecord newAuthzRec = new ModifiableAuthorizationRecord(authzRecord);
			// The rotated token replaces the one in the record. Once the asynchronous write lands,
			// the old identifier token fails the secret comparison in get.
			RefreshTokenFactory.provisionForLongLivedAuthorization(
				newAuthzRec,
				Configuration.from(tenantCtx).refreshToken.alwaysUpdate,
				tokenBinding.getJWKThumbprintConfirmationForRefreshToken(),
				tenantCtx);

			// Persist
			longLivedAuthzMap.putAsync(newAuthzRec, Configuration.from(tenantCtx).options.highlyAvailableMode, tenantCtx.getTenantID());

			// Only authorisation data is attached here; ID token metadata is not set on refresh.
			Tokens tokens = new Tokens(accessToken, newAuthzRec.getRefreshToken());

			TokensMetadata.setAuthorizationData(tokens, authzRecord.getData());

			return tokens;
		}

		// Without rotation, the exact token the client presented is returned to it.
		Tokens tokens =  new Tokens(accessToken, refreshToken);

		TokensMetadata.setAuthorizationData(tokens, authzRecord.getData());

		return tokens;
	}


	/**
	 * Overwrites an existing long-lived record and reports whether one existed. When iat is a
	 * discarded attribute, the record is written through the map's replace with no lookup, so
	 * timestamps and the refresh token are not reconciled with the previous record. Otherwise the
	 * previous record is read, its timestamps copied, and the refresh token provisioned against
	 * it.
	 */
	@Override
	public boolean replace(final AuthorizationRecord authorizationRecord, final TenantContext tenantCtx) {

		if (! authorizationRecord.isLongLived()) {
			// Can only replace long-lived authorisations
			throw new IllegalArgumentException("The authorization must be long-lived");
		}

		Configuration config = Configuration.from(tenantCtx);

		ModifiableAuthorizationRecord authzToStore = new ModifiableAuthorizationRecord(authorizationRecord);
		authzToStore.applyDefaults(config.accessToken.defaultLifetime, config.refreshToken.defaultLifetime, config.refreshToken.defaultRotate);

		ensureLegal(authzToStore);

		// The stored attribute name iat chooses the path. The updates meter is marked only when
		// the map reports that an entry existed.
		if (config.options.discardedAttributes.contains("iat")) {
			// With "iat" discarded, replace the stored record without
			// looking up the previous one
			authzToStore.discardAttributes(config.options.discardedAttributes);
			boolean found = longLivedAuthzMap.replace(authzToStore, config.options.highlyAvailableMode, tenantCtx.getTenantID()) != null;
			if (found) {
				eventMeters.longLivedAuthzUpdates.mark();
			}
			return found;
		}

		AuthorizationRecord previousAuthzRecord =
			longLivedAuthzMap.get(new AuthorizationKey(authzToStore, tenantCtx.getTenantID()), config.options.highlyAvailableMode);
		// A missing record is reported as false and nothing is written, so replace never creates a
		// record.
		if (previousAuthzRecord == null) {
			// No authz with key exists
			return false;
		}

		// Timestamps are carried over before discarding, so a discarded timestamp attribute is
		// still removed. The refresh token is provisioned with no JWK thumbprint binding.
		authzToStore.updateTimestamps(previousAuthzRecord);
		authzToStore.discardAttributes(config.options.discardedAttributes);
		RefreshTokenFactory.provisionForLongLivedAuthorization(
			authzToStore,
			previousAuthzRecord,
			config.refreshToken.alwaysUpdate,
			null,
			tenantCtx);

		// The write is asynchronous, but true is returned at once.
		longLivedAuthzMap.putAsync(authzToStore, config.options.highlyAvailableMode, tenantCtx.getTenantID());
		eventMeters.longLivedAuthzUpdates.mark();

		return true;
	}


	/**
	 * Writes a long-lived record through putWithoutHASupport with no lookup of an existing one,
	 * and counts it as an addition every time.
	 */
	@Override
	public void doImport(final AuthorizationRecord authorizationRecord, final TenantContext tenantCtx) {

		if (! authorizationRecord.isLongLived()) {
			// Can only import long-lived authorisations
			throw new IllegalArgumentException("The authorization must be long-lived");
		}

		final Configuration config = Configuration.from(tenantCtx);

		ModifiableAuthorizationRecord authzToStore = new ModifiableAuthorizationRecord(authorizationRecord);
		authzToStore.applyDefaults(config.accessToken.defaultLifetime, config.refreshToken.defaultLifetime, config.refreshToken.defaultRotate);

		ensureLegal(authzToStore);

		authzToStore.discardAttributes(config.options.discardedAttributes);

		longLivedAuthzMap.putWithoutHASupport(authzToStore, tenantCtx.getTenantID());
		eventMeters.longLivedAuthzAdditions.mark();
	}


	/**
	 * Returns the authorisation the code stood for, or null for a bad HMAC or a missing code.
	 */
	@Override
	public @Nullable ReadOnlyAuthorization revokeAuthorizationCode(final AuthorizationCode code, final TenantContext tenantCtx) {

		Base64URL codeKey;
		try {
			codeKey = getAuthorizationCodeGenerator().validateAndExtractValue(code, new ConfiguredHMACComputer(tenantCtx));
		} catch (final InvalidIdentifierException e) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0261]{} Couldn't revoke authorization code: HMAC check of code failed: code={}", LogUtils.log(tenantCtx), code);
			return null;
		}

		ReadOnlyAuthorization authorization = codeMap.get(codeKey, tenantCtx.getTenantID());

		if (authorization == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0262]{} Couldn't revoke authorization code: Expired or previously redeemed code: code={}", LogUtils.log(tenantCtx), code);
		}

		// remove is called even when the get returned null, so any entry present for the key is
		// still removed.
		codeMap.remove(codeKey, tenantCtx.getTenantID());

		return authorization;
	}


	/**
	 * get validates the refresh token first. The record stays but its refresh token is set to
	 * null, so later identifier refresh tokens for it fail the null check in get. The update time
	 * is stamped unless uat is a discarded attribute.
	 */
	@Override
	public @Nullable AuthorizationRecord deleteRefreshTokenForLongLivedAuthorization(final RefreshToken refreshToken, final TenantContext tenantCtx) {

		AuthorizationRecord authzRec = get(refreshToken, null, tenantCtx);

		if (authzRec == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0215]{} Couldn't revoke refresh token, invalid token: {}", LogUtils.log(tenantCtx), refreshToken.getValue());
			return null;
		}

		// Only the self-contained path of get can return a short-lived record; it returns null
		// here just as for an invalid token.
		if (! authzRec.isLongLived()) {
			// Refresh token exists only for long-lived authorisations, no refresh token for this short-lived record
			return null;
		}

		ModifiableAuthorizationRecord updatedAuthzRec = new ModifiableAuthorizationRecord(authzRec);
		updatedAuthzRec.setRefreshToken(null);
		if (! Configuration.from(tenantCtx).options.discardedAttributes.contains("uat")) {
			// Update timestamp
			updatedAuthzRec.setUpdateDate(Instant.now());
		}

		longLivedAuthzMap.putAsync(updatedAuthzRec, Configuration.from(tenantCtx).options.highlyAvailableMode, tenantCtx.getTenantID());

		Loggers.AUTHZ_STORE_LOG.info("[AS0216]{} Revoked refresh token for authz: sub={} act={} client_id={}", LogUtils.log(tenantCtx), authzRec.getSubject(), authzRec.getActor(), authzRec.getClientID());

		return updatedAuthzRec;
	}


	/**
	 * Inspects without consuming the token or checking audience, then revokes the long-lived
	 * authorisation for the token's local subject, actor and client. null means the token is
	 * invalid or belongs to another client; NONE means it was valid but names no local subject or
	 * client.
	 */
	@Override
	public @Nullable OptionalAuthorizationRecord revoke(final @Nullable ClientID clientID, final AccessToken accessToken, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.trace("[AS0218]{} Revoking authz by access token: client_id={} access_token={}",
			new Supplier<?>[]{() -> LogUtils.log(tenantCtx), () -> clientID, () -> abbreviate(accessToken)});

		AccessTokenAuthorization tokenAuthz = inspect(accessToken, false, null, tenantCtx);
		if (tokenAuthz == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0217]{} Couldn't revoke authz by access token, invalid token: client_id={} access_token={}",
				LogUtils.log(tenantCtx),
				clientID,
				abbreviate(accessToken));
			return null;
		}

		Subject localSubject = tokenAuthz.getLocalSubject();
		// The local subject is used rather than the token subject, so the revocation keys match
		// those of the stored records.
		if (localSubject == null || tokenAuthz.getClientID() == null) {
			// No local subject or client ID in the token authorisation
			return OptionalAuthorizationRecord.NONE;
		}

		// The client check follows inspection, so a foreign client is told null only after its
		// token proved valid.
		if (clientID != null && ! clientID.equals(tokenAuthz.getClientID())) {
			// Client tried to revoke a token that doesn't have matching ClientID
			Loggers.AUTHZ_STORE_LOG.warn("[AS0210]{} Security warning: Client tried to revoke token issued to another: client_id={} access_token_client_id={} access_token={}",
				LogUtils.log(tenantCtx),
				clientID,
				tokenAuthz.getClientID(),
				abbreviate(accessToken));
			return null;
		}

		// Revoke authorisation with corresponding identifiers
		return revoke(localSubject, tokenAuthz.getActor(), tokenAuthz.getClientID(), tenantCtx);
	}


	/**
	 * Works like the access token variant, but get validates the refresh token, with no DPoP
	 * holder passed.
	 */
	@Override
	public @Nullable OptionalAuthorizationRecord revoke(final @Nullable ClientID clientID, final RefreshToken refreshToken, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.trace("[AS0219]{} Revoking authz by refresh token: client_id={} refresh_token={}", LogUtils.log(tenantCtx), clientID, abbreviate(refreshToken));

		// Revoke an authorisation associated with the current refresh token
		AuthorizationRecord authorization = get(refreshToken, null, tenantCtx);

		if (authorization == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0225]{} Couldn't revoke authz by refresh token, invalid token: {}", LogUtils.log(tenantCtx), refreshToken.getValue());
			return null;
		}

		if (clientID != null && ! clientID.equals(authorization.getClientID())) {
			// Client tried to revoke a token that doesn't have matching ClientID
			Loggers.AUTHZ_STORE_LOG.warn("[AS0239]{} Security warning: Client tried to revoke token issued to another: client_id={} refresh_token_client_id={} refresh_token={}...",
				LogUtils.log(tenantCtx),
				clientID,
				authorization.getClientID(),
				abbreviate(refreshToken));
			return null;
		}

		// Revoke authorisation with corresponding identifiers
		return revoke(authorization.getSubject(), authorization.getActor(), authorization.getClientID(), tenantCtx);
	}


	/**
	 * The journal event is written before removal and even when no long-lived record exists, so
	 * self-contained tokens for the tuple are still rejected by the journal checks.
	 */
	@Override
	public OptionalAuthorizationRecord revoke(final Subject subject, final @Nullable Actor actor, final ClientID clientID, final TenantContext tenantCtx) {

		// Put record in journal
		revocationJournal.putRevocationEvent(new RevocationEvent(subject, actor, clientID, tenantCtx.getTenantID()));

		// Perform actual revocation
		return new OptionalAuthorizationRecord(revokeImpl(subject, actor, clientID, tenantCtx));
	}


	/**
	 * Removes one record without a journal event. The bulk revokeAll variants use it after writing
	 * one broader event.
	 */
	private @Nullable AuthorizationRecord revokeImpl(final Subject subject, final @Nullable Actor actor, final ClientID clientID, final TenantContext tenantCtx) {

		AuthorizationKey authorizationKey = new AuthorizationKey(subject, actor, clientID, tenantCtx.getTenantID());

		// Delete only if previously put
		AuthorizationRecord authorization = longLivedAuthzMap.remove(authorizationKey);

		if (authorization == null) {
			// No long-lived authorisation to remove
			return null;
		}

		// Audit log: Revoked authz
		Loggers.AUTHZ_STORE_LOG.info("[AS0214]{} Revoked authz: sub={} act={} client_id={}",
			new Supplier<?>[]{() -> LogUtils.log(tenantCtx), () -> subject, () -> actor, () -> clientID});

		eventMeters.longLivedAuthzRevocations.mark();

		return authorization;
	}


	/**
	 * One subject-wide journal event covers every tuple for the subject; the records are then
	 * removed one by one, with no per-record events.
	 */
	@Override
	public void revokeAll(final Subject subject, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.info("[AS0226]{} Revoking multiple authzs: sub={}",
			new Supplier<?>[]{() -> LogUtils.log(tenantCtx), () -> subject});

		// Put record in journal
		revocationJournal.putRevocationEvent(new RevocationEvent(subject, tenantCtx.getTenantID()));

		// Perform actual revocation
		getAll(subject, record -> {
			// The record is removed while the iteration over the subject's records is in progress,
			// and the consumer receives the record as it was before removal.
			revokeImpl(record.getSubject(), record.getActor(), record.getClientID(), tenantCtx);
			consumer.accept(record);
		}, tenantCtx);
	}


	@Override
	public void revokeAll(final Actor actor, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.info("[AS0227]{} Revoking multiple authzs: act={}",
			new Supplier<?>[]{() -> LogUtils.log(tenantCtx), actor::getSubject});

		// Put record in journal
		revocationJournal.putRevocationEvent(new RevocationEvent(actor, tenantCtx.getTenantID()));

		// Perform actual revocation
		getAll(actor, record -> {
			// Same pattern as for a subject: one actor-wide event, then a removal per record.
			revokeImpl(record.getSubject(), record.getActor(), record.getClientID(), tenantCtx);
			consumer.accept(record);
		}, tenantCtx);
	}


	@Override
	public void revokeAll(final ClientID clientID, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.info("[AS0228]{} Revoking multiple authzs:client_id={}",
			new Supplier<?>[]{() -> LogUtils.log(tenantCtx), () -> clientID});

		// Put record in journal
		revocationJournal.putRevocationEvent(new RevocationEvent(clientID, tenantCtx.getTenantID()));

		// Perform actual revocation
		getAll(clientID, record -> {
			// Same pattern keyed by client ID.
			revokeImpl(record.getSubject(), record.getActor(), record.getClientID(), tenantCtx);
			consumer.accept(record);
		}, tenantCtx);
	}


	/**
	 * Unlike the other bulk variants, no tenant-wide event is written. Each record gets its own
	 * event through revoke, so only tuples with a stored record are covered by the journal.
	 */
	@Override
	public void revokeAll(final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.warn("[AS0229]{} Revoking all authzs",
			new Supplier<?>[]{() -> LogUtils.log(tenantCtx)});

		// Revoke each authz, recording a revocation event for it
		getAll(record -> {
			revoke(record.getSubject(), record.getActor(), record.getClientID(), tenantCtx);
			consumer.accept(record);
		}, tenantCtx);
	}


	@Override
	public void getRevocations(final Consumer<RevocationEntry> consumer, final TenantContext tenantCtx) {

		// Streams every journal entry stored for the tenant.
		revocationJournal.getAll(consumer, tenantCtx.getTenantID());
	}


	/**
	 * Clears the tenant's entries from all four maps: codes, identifier access tokens, long-lived
	 * records and the journal.
	 */
	@Override
	public void clearData(final TID tenantID) {

		codeMap.clear(tenantID);
		accessTokenMap.clear(tenantID);
		longLivedAuthzMap.clear(tenantID);
		revocationJournal.clear(tenantID);
	}


	/**
	 * The store does not close the cache manager passed to the constructor.
	 */
	public void shutdown() {
		// Nothing to release
	}


	/**
	 * Shortens tokens for log lines: access tokens to 24 characters, others to 16. For a
	 * 30-character access token, StringUtils.abbreviate keeps the first 21 characters and appends
	 * "...", for 24 in all.
	 */
	private static @Nullable String abbreviate(final @Nullable Token token) {

		if (token instanceof AccessToken) {
			return StringUtils.abbreviate(token.getValue(), 24);
		} else {
			return StringUtils.abbreviate(token.getValue(), 16);
		}
	}
}
