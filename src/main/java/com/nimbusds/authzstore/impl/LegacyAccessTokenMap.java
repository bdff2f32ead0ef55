package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.JWTIDUtils;
import com.nimbusds.authzstore.impl.hacks.X509CertificateConfirmationCodec;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.infinispan.persistence.sql.Loggers;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.KeyWithTID;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.container.entries.CacheEntry;
import org.infinispan.context.Flag;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Identifier-based access token map.
 * 
 * <p>Thread-safe.
 */
@ThreadSafe
@Deprecated
public class LegacyAccessTokenMap {
	
	
	/**
	 * The MAP name.
	 */
	public static final String MAP_NAME = "authzStore.accessTokenMap";
	
	
	/**
	 * The Infinispan cache.
	 */
	private final Cache<String,AuthorizationRecord> map;
	
	
	/**
	 * The Infinispan cache work-arounds.
	 */
	private final CacheWorkArounds<String,AuthorizationRecord> mapWorkArounds;
	
	
	/**
	 * The entry count resolver.
	 */
	private final EntryCountResolver countResolver;
	
	
	/**
	 * Creates a new identifier-based access token map using the specified
	 * embedded cache manager.
	 *
	 * @param cacheManager The embedded cache manager. Must not be
	 *                     {@code null}.
	 */
	public LegacyAccessTokenMap(final EmbeddedCacheManager cacheManager) {
		
		map = cacheManager.getCache(MAP_NAME);
		
		mapWorkArounds = new CacheWorkArounds<>(map);
		
		countResolver = new EntryCountResolver(map);
		
		Loggers.MAIN_LOG.info("[AS0235] Identifier-based access token map entry count strategy: {}", countResolver.getStrategy());
	}
	
	
	/**
	 * Conditions the authorisation record beforehand by removing stored
	 * fields that are no longer relevant for subsequent reference:
	 *
	 * <ul>
	 *     <li>Saved scope
	 *     <li>Issue refresh token flag
	 *     <li>Refresh token
	 *     <li>Refresh token issue date
	 *     <li>Access token lifetime
	 *     <li>Issue encrypted access token flag
	 *     <li>Update date
	 *     <li>Saved claim names
	 * </ul>
	 *
	 * <p>The issue date is set to the specified one and the client X.509
	 * certificate confirmation is encoded into the client ID.
	 *
	 * @param authzRec The authorisation record. Must not be {@code null}.
	 * @param iat      The issue date of the grant. Must not be
	 *                 {@code null}.
	 * @param cnfX5t   The client X.509 certificate SHA-256 thumbprint (as
	 *                 a confirmation method), {@code null} if none.
	 *
	 * @return The authorisation record for storing.
	 */
	public static AuthorizationRecord conditionBeforeSaving(final AuthorizationRecord authzRec,
								final Instant iat,
								final @Nullable X509CertificateConfirmation cnfX5t) {
		
		ModifiableAuthorizationRecord modRec = new ModifiableAuthorizationRecord(authzRec);
		modRec.setSavedScope(null);
		modRec.setIssuesRefreshToken(false);
		modRec.setRefreshToken(null);
		modRec.setRefreshTokenIssueDate(null);
		// A zero lifetime is what put() reads as "use the default"; the real expiry is held by the
		// cache entry lifespan instead.
		modRec.setAccessTokenLifetime(0);
		modRec.setIssuesEncryptedAccessToken(false);
		modRec.setIssueDate(iat);
		modRec.setUpdateDate(null);
		modRec.setSavedClaimNames(null);
		// The certificate confirmation travels inside the client ID because the record has no
		// field of its own for it; toAccessTokenAuthorization() decodes it back out.
		return X509CertificateConfirmationCodec.encodeIntoClientID(modRec, cnfX5t);
	}
	
	
	@Nullable
	static AccessTokenAuthorization toAccessTokenAuthorization(final @Nullable AuthorizationRecord authzRec, final @Nullable Instant exp, final @Nullable JWTID jti) {
		
		if (authzRec == null) {
			return null;
		}
		
		// Splits the stored client ID back into the plain client ID and the optional certificate
		// confirmation that conditionBeforeSaving() packed into it.
		Pair<ClientID,X509CertificateConfirmation> decoded = X509CertificateConfirmationCodec.decodeFromClientID(authzRec.getClientID());
		
		return new MutableAccessTokenAuthorization()
			.withSubject(authzRec.getSubject())
			.withIssuer(authzRec.getIssuer())
			.withIssueTime(authzRec.getIssueDate())
			.withAudienceList(authzRec.getAudienceList())
			.withClientID(decoded.getLeft())
			.withScope(authzRec.getScope())
			.withExpirationTime(exp)
			.withJWTID(jti)
			.withClaimNames(authzRec.getClaimNames())
			.withClaimsLocales(authzRec.getClaimsLocales())
			.withPresetClaims(authzRec.getPresetUserInfoClaims())
			.withData(authzRec.getData())
			.withActor(authzRec.getActor())
			.withClientCertificateConfirmation(decoded.getRight());
	}
	
	
	/**
	 * Saves the specified authorisation record with an associated access
	 * token identifier.
	 *
	 * @param id                 The access token identifier. Must not
	 *                           be {@code null}.
	 * @param authzRec           The authorisation record to save. Must
	 *                           not be {@code null}.
	 * @param tokenBinding       The access token binding.
	 * @param defaultTokenLifetime The default lifetime of the issued
	 *                             access tokens, in seconds.
	 * @param tenantID           The tenant ID for the
	 *                           authorisation, {@code null} if none.
	 */
	public void put(final Identifier id,
			final AuthorizationRecord authzRec,
			final TokenBinding tokenBinding,
			final long defaultTokenLifetime,
			final @Nullable TID tenantID) {
		
		// A record lifetime of 0 falls back to the default; for example a default of 3600 gives
		// entries that expire one hour after the put.
		final long lifetime = authzRec.getAccessTokenLifetime().orElse(0L) == 0 ? defaultTokenLifetime : authzRec.getAccessTokenLifetime().get();
		String key = KeyWithTID.encode(tenantID, id.getValue());
		// The issue date is taken at save time and also written into the stored record.
		final Instant iat = Instant.now();
		
		AuthorizationRecord authzRecToPut = conditionBeforeSaving(authzRec, iat, tokenBinding.getClientX509CertificateConfirmationForAccessToken());
		
		// Run before every cache access so a stateless setup does not serve entries left over from
		// earlier.
		mapWorkArounds.clearCacheIfStateless();
		
		// putIfAbsent keeps an existing token under the same identifier from being overwritten; a
		// clash is reported as an error.
		if (map.putIfAbsent(key, authzRecToPut, lifetime, TimeUnit.SECONDS) != null) {
			throw new StoreException("Access token key collision, try another one: " + id);
		}
	}
	
	
	/**
	 * Created time and lifespan are both in milliseconds, e.g. created 1,000,000 with lifespan
	 * 3,600,000 gives an expiry at epoch millisecond 4,600,000.
	 */
	static Instant computeExpiration(final long created, final long lifespan) {
		
		return Instant.ofEpochMilli(created).plusMillis(lifespan);
	}
	
	
	/**
	 * Returns the access token authorisation for the specified
	 * identifier.
	 *
	 * @param id       The access token identifier. Must not be
	 *                 {@code null}.
	 * @param tenantID The tenant ID for the authorisation, {@code null}
	 *                 if none.
	 *
	 * @return The access token authorisation record, {@code null} if not
	 *         found.
	 */
	@Nullable
	public AccessTokenAuthorization get(final Identifier id, final @Nullable TID tenantID) {
		
		mapWorkArounds.clearCacheIfStateless();
		
		// The raw cache entry is read instead of the value alone because its creation time and
		// lifespan give the token expiry.
		CacheEntry<String,AuthorizationRecord> entry = map.getAdvancedCache().getCacheEntry(KeyWithTID.encode(tenantID, id.getValue()));
		if (entry == null) {
			return null;
		}
		
		// The JWT ID is derived from the token identifier, so the record does not have to store
		// it.
		return toAccessTokenAuthorization(entry.getValue(), computeExpiration(entry.getCreated(), entry.getLifespan()), JWTIDUtils.computeForIdentifierBasedAccessToken(id));
	}
	
	
	/**
	 * Removes and returns the access token authorisation for the
	 * specified identifier.
	 *
	 * @param id             The access token identifier. Must not
	 *                       be {@code null}.
	 * @param removableCheck If specified this check is performed
	 *                       against the access token authorisation
	 *                       before removal, {@code null} if not
	 *                       required. If the check returns
	 *                       {@code true} the record is removed, if
	 *                       {@code false} the removal is skipped.
	 * @param tenantID       The tenant ID for the authorisation,
	 *                       {@code null} if none.
	 *
	 * @return The removed access token authorisation, {@code null} if
	 *         not found or removal did not pass the check.
	 */
	@Nullable
	public AccessTokenAuthorization remove(final Identifier id,
				       final @Nullable Predicate<AccessTokenAuthorization> removableCheck,
				       final @Nullable TID tenantID) {
		
		// The read and the removal are two separate cache calls, so another thread may remove or
		// replace the entry in between.
		AccessTokenAuthorization authz = get(id, tenantID);
		
		if (authz == null) {
			return null;
		}
		
		final boolean removable = removableCheck == null || removableCheck.test(authz);
		
		if (removable) {
			// The return value is not needed because the authorisation was already read above, so
			// fetching it again is skipped.
			map.getAdvancedCache()
				.withFlags(Flag.IGNORE_RETURN_VALUES)
				.remove(KeyWithTID.encode(tenantID, id.getValue()));
			return authz;
		}
		
		return null;
	}
	
	
	/**
	 * Passes the access token keys to the specified consumer.
	 *
	 * @param consumer A consumer for all the filtered keys. Must not be
	 *                 {@code null}.
	 * @param tenantID The tenant ID to filter by, {@code null} for all.
	 */
	public void getAccessTokenKeys(final Consumer<Identifier> consumer, final @Nullable TID tenantID) {
		
		mapWorkArounds.clearCacheIfStateless();
		
		try (CloseableIterator<String> iterator = map.keySet().iterator()) {
			String rawKey;
			while (iterator.hasNext()) {
				rawKey = iterator.next();
			
				Pair<TID,String> decoded = KeyWithTID.decode(rawKey);
			
				// A null tenant lets every key through, including keys that belong to tenants.
				if (tenantID != null && ! tenantID.equals(decoded.getLeft())) {
					continue;
				}
				// Consumers receive the bare identifier with the tenant part stripped; callers that
				// need the cache key must encode it again with the tenant.
				consumer.accept(new Identifier(decoded.getRight()));
			}
		}
	}
	
	
	/**
	 * Deletes the authorisation for the specified identifier.
	 *
	 * @param id       The identifier. Must not be {@code null}.
	 * @param tenantID The tenant ID for the authorisation, {@code null}
	 *                 if none.
	 */
	public void delete(final Identifier id, final @Nullable TID tenantID) {
		
		// Asynchronous, so the entry may still be readable briefly after this returns.
		map.removeAsync(KeyWithTID.encode(tenantID, id.getValue()));
	}
	
	
	/**
	 * Gets the number of authorisations. If a tenant ID is specified the
	 * count is restricted to the tokens of that tenant.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The count.
	 */
	public int getCount(final @Nullable TID tenantID) {
		
		// With no tenant the resolver's total is returned, covering all tenants, not only keys
		// that have no tenant.
		if (tenantID == null) {
			return getTotalCount();
		}
		
		final AtomicInteger counter = new AtomicInteger();
		
		mapWorkArounds.clearCacheIfStateless();
		
		// A per-tenant count means walking every key in the map.
		map.keySet().forEach(compositeKey -> {
			Pair<TID,String> decoded = KeyWithTID.decode(compositeKey);
			if (tenantID.equals(decoded.getLeft())) {
				counter.incrementAndGet();
			}
		});
		
		return counter.get();
	}
	
	
	/**
	 * Gets the total number of authorisations in the cache across all
	 * tenants, as reported by the entry count resolver.
	 *
	 * @return The count.
	 */
	public int getTotalCount() {
		
		return countResolver.getCount();
	}
	
	
	/**
	 * Clears the access tokens. If a tenant ID is specified only the
	 * tokens of that tenant are cleared.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public void clear(final @Nullable TID tenantID) {
		
		if (tenantID == null) {
			// With no tenant every entry is removed, whatever its tenant.
			map.clear();
			return;
		}
		
		// Each bare identifier is encoded again with the tenant to rebuild the cache key; the
		// removals are asynchronous, so the tokens may still be visible briefly after this
		// returns.
		getAccessTokenKeys(key -> map.removeAsync(KeyWithTID.encode(tenantID, key.toString())), tenantID);
	}
}
