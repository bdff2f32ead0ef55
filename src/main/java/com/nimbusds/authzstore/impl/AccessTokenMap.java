package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.codecs.JWTIDUtils;
import com.nimbusds.authzstore.codecs.PairwiseAccessTokenSubjectCodec;
import com.nimbusds.authzstore.impl.hacks.X509CertificateConfirmationCodec;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.infinispan.persistence.sql.Loggers;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TID;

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
 * <p>This class is thread-safe.
 */
@ThreadSafe
public class AccessTokenMap {


	/**
	 * The name of the Infinispan map for access token authorisations.
	 *
	 * <p>Key: The first half of the SHA-256 hash of the
	 * identifier-based access token, Base64URL-encoded.
	 * <br>Value: The corresponding authorisation, wrapped in an
	 * {@link AccessTokenAuthorization} instance.
	 */
	public static final String MAP_NAME = "authzStore.idAccessTokenMap";


	/**
	 * The Infinispan cache for identifier-based access token
	 * authorisations.
	 */
	private final Cache<AccessTokenKey, AccessTokenAuthorization> map;


	/**
	 * Infinispan cache work-arounds.
	 */
	private final CacheWorkArounds<AccessTokenKey, AccessTokenAuthorization> mapWorkArounds;


	/**
	 * The entry counter.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new identifier-based access token map using the
	 * specified Infinispan cache manager.
	 *
	 * @param cacheManager The cache manager. Must not be {@code null}.
	 */
	public AccessTokenMap(final EmbeddedCacheManager cacheManager) {

		// The cache manager must define a cache under MAP_NAME.
		map = cacheManager.getCache(MAP_NAME);

		mapWorkArounds = new CacheWorkArounds<>(map);

		countResolver = new EntryCountResolver(map);

		Loggers.MAIN_LOG.info("[AS0235] Identifier-based access token map entry count strategy: {}", countResolver.getStrategy());
	}


	/**
	 * Removes the expiration time and the JWT ID from the specified
	 * access token authorisation before storing it in the Infinispan
	 * cache.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 *
	 * @return The conditioned access token authorisation.
	 */
	public static AccessTokenAuthorization condition(final AccessTokenAuthorization tokenAuthz) {

		// The expiry and JWT ID are left out of the stored value. recondition() rebuilds them from
		// the entry's creation time, lifespan and key.
		return new MutableAccessTokenAuthorization(tokenAuthz).
			withExpirationTime(null).
			withJWTID(null);
	}


	static long computeLifetimeSeconds(final Instant iat, final Instant exp) {

		// Both instants must be non-null. Sub-second parts are dropped: iat 10.9 s and exp 70.1 s
		// give 60 seconds.
		return exp.getEpochSecond() - iat.getEpochSecond();
	}


	static Instant computeExpiration(final long created, final long lifespan) {

		// The assert only runs with -ea. Without it, a zero creation time yields an expiry
		// measured from the epoch.
		assert created > 0L; // the cache manager must track creation

		// For example, created 1_000_000 ms plus a lifespan of 3_600_000 ms expires at 4_600_000
		// ms since the epoch.
		return Instant.ofEpochMilli(created).plusMillis(lifespan);
	}


	/**
	 * Recondition the specified access token authorisation after
	 * retrieval from an Infinispan cache to restore the metadata
	 * fields.
	 *
	 * @param key           The access token key. Must not be
	 *                      {@code null}.
	 * @param tokenAuthz    The access token authorisation. Must not be
	 *                      {@code null}.
	 * @param created       The created timestamp (in milliseconds since
	 *                      the Unix epoch).
	 * @param lifespan      The lifespan (in milliseconds).
	 * @param pairwiseCodec The pairwise access token subject codec.
	 *                      Must not be {@code null}.
	 *
	 * @return The reconditioned access token authorisation.
	 */
	static AccessTokenAuthorization recondition(final AccessTokenKey key,
						    final AccessTokenAuthorization tokenAuthz,
						    final long created,
						    final long lifespan,
						    final PairwiseAccessTokenSubjectCodec pairwiseCodec) {

		// The stored client ID may carry an encoded certificate confirmation. It is split back
		// into the plain client ID and the optional confirmation.
		Pair<ClientID, X509CertificateConfirmation> clientIDWithCnfX5t =
			X509CertificateConfirmationCodec.decodeFromClientID(tokenAuthz.getClientID());

		MutableAccessTokenAuthorization authz = new MutableAccessTokenAuthorization(tokenAuthz).
			withClientID(clientIDWithCnfX5t.getLeft());

		if (clientIDWithCnfX5t.getRight() != null) {
			authz.withClientCertificateConfirmation(clientIDWithCnfX5t.getRight());
		}

		// Only pairwise subjects have a local subject to recover, and the codec recovers it.
		if (SubjectType.PAIRWISE.equals(authz.getSubjectType())) {
			authz.withLocalSubject(pairwiseCodec.extractLocalSubject(authz.getSubject()));
		}

		// get() passes the stored key, hashed unless found under the legacy plain key, so the JWT
		// ID is derived from the hashed identifier in the usual case and not from the token value.
		authz.withJWTID(JWTIDUtils.computeForIdentifierBasedAccessToken(key.getIdentifier()));

		authz.withExpirationTime(computeExpiration(created, lifespan));

		return authz;
	}


	/**
	 * Stores the specified identifier-based access token
	 * authorisation.
	 *
	 * @param id        The identifier. Must not be {@code null}.
	 * @param tokenAuthz The corresponding access token authorisation.
	 *                   Must not be {@code null}.
	 * @param tenantID  The tenant ID, {@code null} if the parent entity
	 *                  has no such.
	 *
	 * @throws StoreException On a key collision when storing the
	 *                        object.
	 */
	public void put(final Identifier id, final AccessTokenAuthorization tokenAuthz, final @Nullable TID tenantID) {

		try {
			// Only the hashed key is stored. The identifier itself is never a cache key.
			putDirect(new AccessTokenKey(id, tenantID).sha256FirstHalf(), tokenAuthz);
		} catch (StoreException e) {
			// The identifier is rethrown in the message so the caller can retry with a new one.
			throw new StoreException("Access token key collision, try another one: " + id,  e);
		}
	}


	/**
	 * Stores the specified identifier-based access token
	 * authorisation.
	 *
	 * @param key        The key. Must not be {@code null}.
	 * @param tokenAuthz The corresponding access token authorisation.
	 *                   Must not be {@code null}.
	 *
	 * @throws StoreException On a key collision when storing the
	 *                        object.
	 */
	public void putDirect(final AccessTokenKey key, final AccessTokenAuthorization tokenAuthz) {

		// Clear cache if stateless, to avoid stale reads
		mapWorkArounds.clearCacheIfStateless();

		// putIfAbsent never overwrites an entry. A reused identifier, or two identifiers with the
		// same 16-byte hash prefix, throws instead. The cache lifespan comes from the token's iat
		// and exp.
		if (map.putIfAbsent(key, condition(tokenAuthz), computeLifetimeSeconds(tokenAuthz.getIssueTime(), tokenAuthz.getExpirationTime()), TimeUnit.SECONDS) != null) {
			throw new StoreException("Access token key collision, try another one: " + key.getIdentifier());
		}
	}


	/**
	 * Retrieves the identifier-based access token authorisation.
	 *
	 * @param id            The identifier. Must not be {@code null}.
	 * @param pairwiseCodec The pairwise access token subject codec.
	 *                      Must not be {@code null}.
	 * @param tenantID      The tenant ID, {@code null} if the parent
	 *                      entity has no such.
	 * @param legacyPlainKeys {@code true} to also look up the plain
	 *                      (not hashed) key.
	 *
	 * @return The corresponding access token authorisation, {@code
	 *         null} if not found.
	 */
	public @Nullable AccessTokenAuthorization get(final Identifier id,
						      final PairwiseAccessTokenSubjectCodec pairwiseCodec,
						      final @Nullable TID tenantID,
						      final boolean legacyPlainKeys) {

		// Clear cache if stateless, to avoid stale reads
		mapWorkArounds.clearCacheIfStateless();

		AccessTokenKey key = new AccessTokenKey(id, tenantID);
		// Lookups must hash the same way as put(), or nothing is ever found.
		AccessTokenKey hashedKey = key.sha256FirstHalf();

		// Get the full entry to obtain the creation time and lifespan
		CacheEntry<AccessTokenKey, AccessTokenAuthorization> entry = map.getAdvancedCache().getCacheEntry(hashedKey);
		if (entry == null && legacyPlainKeys) {
			entry = map.getAdvancedCache().getCacheEntry(key);
		}

		if (entry == null) {
			return null;
		}

		return recondition(
			entry.getKey(),
			entry.getValue(),
			entry.getCreated(),
			entry.getLifespan(),
			pairwiseCodec
		);
	}


	/**
	 * Removes an identifier-based access token authorisation.
	 *
	 * @param id               The identifier. Must not be
	 *                         {@code null}.
	 * @param removableCheck   The removability predicate to check
	 *                         whether the retrieved access token
	 *                         authorisation is actually removable. If
	 *                         {@code true} the removal is allowed and
	 *                         will be attempted. May be {@code null}.
	 * @param pairwiseCodec    The pairwise access token subject codec.
	 *                         Must not be {@code null}.
	 * @param tenantID         The tenant ID, {@code null} if the parent
	 *                         entity has no such.
	 * @param legacyPlainKeys  {@code true} to also remove the plain (not
	 *                         hashed) key.
	 *
	 * @return The removed entry, {@code null} if not found or if a
	 *         removability predicate is specified and fails for the
	 *         retrieved entry.
	 */
	public @Nullable AccessTokenAuthorization remove(final Identifier id,
							 final @Nullable Predicate<AccessTokenAuthorization> removableCheck,
							 final PairwiseAccessTokenSubjectCodec pairwiseCodec,
							 final @Nullable TID tenantID,
							 final boolean legacyPlainKeys) {

		// The removability check sees the reconditioned value, including JWT ID and expiry.
		AccessTokenAuthorization authz = get(id, pairwiseCodec, tenantID, legacyPlainKeys);

		if (authz == null) {
			return null;
		}

		// A null predicate makes the removal unconditional.
		boolean removable = removableCheck == null || removableCheck.test(authz);

		// The returned value is the one read by get(), because the remove result is discarded.
		if (removable) {

			// Fast remove, the return value is ignored
			map.getAdvancedCache().
				   withFlags(Flag.IGNORE_RETURN_VALUES).
				   remove(new AccessTokenKey(id, tenantID).sha256FirstHalf());
			if (legacyPlainKeys) {
				map.getAdvancedCache().withFlags(Flag.IGNORE_RETURN_VALUES).remove(new AccessTokenKey(id, tenantID));
			}

			return authz;
		}

		return null;
	}


	/**
	 * Passes the identifiers for all stored access token
	 * authorisations.
	 *
	 * <p>Resource and memory intense for large data sets.
	 *
	 * @param consumer A consumer of the identifiers. Must not be
	 *                 {@code null}, and must manage its own exceptions.
	 * @param tenantID The tenant ID, {@code null} if the parent entity
	 *                 has no such.
	 */
	public void getStoredAccessTokenKeys(final Consumer<Identifier> consumer, final @Nullable TID tenantID) {

		// Clear cache if stateless, to avoid stale reads
		mapWorkArounds.clearCacheIfStateless();

		// Stored keys are the hashed keys, so the consumer receives hashed identifiers and not
		// token values.
		try (CloseableIterator<AccessTokenKey> iterator = map.keySet().iterator()) {
			while (iterator.hasNext()) {
				AccessTokenKey storedKey = iterator.next();
				// A null tenant ID passes every key, from all tenants.
				if (tenantID != null && ! tenantID.equals(storedKey.getTenantID())) {
					continue;
				}
				consumer.accept(storedKey.getIdentifier());
			}
		}
	}


	/**
	 * Asynchronously delete an identifier-based access token
	 * authorisation.
	 *
	 * @param id         The access token identifier. Must not be
	 *                   {@code null}.
	 * @param tenantID   The tenant ID, {@code null} if the parent entity
	 *                   has no such.
	 * @param legacyPlainKeys {@code true} to also delete the plain (not
	 *                   hashed) key.
	 */
	public void deleteAsync(final Identifier id, final @Nullable TID tenantID, final boolean legacyPlainKeys) {

		// The deletion is not awaited here, so callers do not see its outcome.
		map.removeAsync(new AccessTokenKey(id, tenantID).sha256FirstHalf());
		if (legacyPlainKeys) {
			map.removeAsync(new AccessTokenKey(id, tenantID));
		}
	}


	/**
	 * Returns the number of stored access token authorisations for the
	 * specified tenant ID.
	 *
	 * <p>Resource and memory intense, do not use for large data sets.
	 *
	 * @param tenantID The tenant ID, {@code null} if the parent entity
	 *                 has no such.
	 *
	 * @return The count.
	 */
	public int getCount(final @Nullable TID tenantID) {

		// A null tenant counts all entries across every tenant, not only those without a tenant.
		if (tenantID == null) {
			return getTotalCount();
		}

		AtomicInteger counter = new AtomicInteger();

		// Clear cache if stateless, to avoid stale reads
		mapWorkArounds.clearCacheIfStateless();

		// This is a full key scan, one pass over every stored key.
		map.keySet().forEach(storedKey -> {
			if (tenantID.equals(storedKey.getTenantID())) {
				counter.incrementAndGet();
			}
		});

		return counter.get();
	}


	/**
	 * Returns the total number of stored access token authorisations.
	 *
	 * @return The count.
	 */
	public int getTotalCount() {

		return countResolver.getCount();
	}


	/**
	 * Removes all stored access token authorisations for the specified
	 * tenant ID.
	 *
	 * <p>Resource and memory intense, do not use for large data sets.
	 *
	 * @param tenantID The tenant ID , {@code null} if the parent
	 *                 entity has no such.
	 */
	public void clear(final @Nullable TID tenantID) {

		if (tenantID == null) {
			// A null tenant clears the whole map for all tenants.
			map.clear();
			return;
		}

		// The identifiers passed here are already hashed, so the key is rebuilt without calling
		// sha256FirstHalf() again.
		getStoredAccessTokenKeys(storedKey -> map.removeAsync(new AccessTokenKey(storedKey, tenantID)), tenantID);
	}
}
