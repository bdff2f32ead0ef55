package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.impl.persistence.AuthorizationRecordMatchQuery;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InfinispanStore;
import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.apache.lucene.search.Query;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.infinispan.Cache;
import org.infinispan.context.Flag;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.persistence.spi.PersistenceException;
import org.infinispan.query.CacheQuery;
import org.infinispan.query.ResultIterator;
import org.infinispan.query.Search;
import org.infinispan.query.SearchManager;
import org.infinispan.util.function.SerializablePredicate;

/**
 * Long-lived authorization persistent cache map.
 *
 * <p>Provides access, persistence and optional storage in a high
 * availability (HA) mode.
 */
@ThreadSafe
public class LongLivedAuthorizationMap {


	/**
	 * The name of the map.
	 */
	public static final String MAP_NAME = "authzStore.longLivedAuthzMap";
	
	
	/**
	 * The Infinispan cache with authorization records.
	 */
	private final Cache<AuthorizationKey, AuthorizationRecord> authzMap;
	
	
	/**
	 * Workarounds for potentially problematic Infinispan data caching
	 * scenarios.
	 */
	private final CacheWorkArounds<AuthorizationKey, AuthorizationRecord> authzMapWorkArounds;
	
	
	/**
	 * The query executor, {@code null} if no {@link InfinispanStore}
	 * configuration for the map was available.
	 */
	private final @Nullable QueryExecutor<AuthorizationKey, AuthorizationRecord> queryExecutor;
	
	
	/**
	 * Cache entry count resolver (workaround) for Infinispan's private
	 * and shared cache stores.
	 */
	private final EntryCountResolver countResolver;
	
	
	/**
	 * The Infinispan Lucene DSL search manager, {@code null} if the
	 * {@link #queryExecutor} is provisioned.
	 */
	private final @Nullable SearchManager searchManager;
	
	
	/**
	 * Creates a new long-lived authorization cache map.
	 *
	 * @param cacheManager The cache manager to use. Must not be
	 *                     {@code null}.
	 */
	public LongLivedAuthorizationMap(final EmbeddedCacheManager cacheManager) {
		
		// Obtain configured Infinispan map
		this.authzMap = cacheManager.getCache(LongLivedAuthorizationMap.MAP_NAME);
		
		// Created once per map instance so every read and write path can drop stale local entries
		// before touching the cache when the map is configured as stateless.
		this.authzMapWorkArounds = new CacheWorkArounds<>(authzMap);

		// Check entry store config
		final InfinispanStore ispnStore = InfinispanStore.getInstances().get(MAP_NAME);

		// Exactly one of queryExecutor and searchManager is set after this block. The getAll
		// methods branch on queryExecutor != null and dereference searchManager otherwise, so both
		// fields must never end up null together.
		if (ispnStore != null && ispnStore.getQueryExecutor() != null) {
			// Use the new query execution support
			queryExecutor = ispnStore.getQueryExecutor();
			// Stays null when the store supplies its own executor, so dumpIndexStats becomes a
			// no-op in that mode.
			searchManager = null;
		} else {
			// Use the query-indexing workaround
			searchManager = Search.getSearchManager(authzMap);
			queryExecutor = null;
		}

		// The resolver picks its counting strategy from the cache configuration here.
		// getTotalCount relies on it, while per-tenant counts bypass it and iterate keys instead.
		countResolver = new EntryCountResolver(authzMap);

		Loggers.MAIN_LOG.info("[AS0234] Long-lived authorization map entry count strategy: {}", countResolver.getStrategy());
	}
	
	
	/**
	 * Returns the query executor for
	 * {@link AuthorizationRecordMatchQuery authorization record match
	 * queries}.
	 *
	 * @return The query executor, {@code null} if not available.
	 */
	public @Nullable QueryExecutor<AuthorizationKey, AuthorizationRecord> getQueryExecutor() {
		
		return queryExecutor;
	}
	
	
	/**
	 * Returns the Infinispan Lucene DSL search manager.
	 *
	 * @return The search manager, {@code null} if not available.
	 */
	@Nullable
	public SearchManager getSearchManager() {
	
		return searchManager;
	}


	/**
	 * Returns the authorization record with the specified key.
	 *
	 * <p><strong>HA support</strong>: An atomic {@link Cache#get} is
	 * used for the cache operation.
	 *
	 * @param key                   The authorization record key.
	 *                              Must not be {@code null}.
	 * @param haModeWithLocalBackup If {@code true} a persistence
	 *                              exception is logged and {@code null}
	 *                              returned instead of throwing it.
	 *
	 * @return The authorization record, {@code null} if not found.
	 *
	 * @throws PersistenceException If primary backend persistence
	 *                              exception was encountered and a
	 *                              {@code haModeWithLocalBackup}
	 *                              wasn't supplied.
	 */
	@Nullable
	public AuthorizationRecord get(final AuthorizationKey key, final boolean haModeWithLocalBackup) {
		
		// The stateless workaround runs inside the try, so a PersistenceException raised while
		// clearing is handled the same way as one raised by the get itself.
		try {
			authzMapWorkArounds.clearCacheIfStateless();
			return authzMap.get(key);

		} catch (PersistenceException e) {
			
			// A ParseException cause means the stored entry could not be decoded. It is treated as
			// corruption and deleted rather than retried, and the caller sees the record as
			// absent.
			if (e.getCause() instanceof ParseException) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0267]{} Get failed due to corrupted authorization, deleting {}: {}", LogUtils.log(key.getTenantID()), key, e.getMessage());
				// SKIP_CACHE_LOAD stops the remove from loading the old value out of the store,
				// which would hit the same parse failure again.
				authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).remove(key);
				return null;
			}
			
			// In HA mode a backend failure is logged and reported as "not found", so the caller
			// carries on without the persisted record.
			if (haModeWithLocalBackup) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0221]{} Couldn't retrieve authorization {}: {}", LogUtils.log(key.getTenantID()), key, e);
				return null;
			}
			
			throw e;
		}
	}
	
	
	/**
	 * Puts an authorization record in the map without support for high
	 * availability (HA).
	 *
	 * @param authzRecord The authorization record. Must be long-lived
	 *                    and not {@code null}.
	 * @param tenantID    The tenant ID, {@code null} if tenancy was
	 *                    not selected.
	 *
	 * @see #putAsync
	 */
	public void putWithoutHASupport(final AuthorizationRecord authzRecord, final @Nullable TID tenantID) {
		
		// Short-lived authorizations must not reach this map. The check is only an assertion, so
		// it is enforced only when assertions are enabled.
		assert authzRecord.isLongLived();

		authzMap.put(new AuthorizationKey(authzRecord, tenantID), authzRecord);
	}
	
	
	/**
	 * Puts an authorization record in the map asynchronously.
	 *
	 * @param authzRecord           The authorization record. Must be
	 *                              long-lived and not {@code null}.
	 * @param haModeWithLocalBackup An exceptional condition {@code true}
	 *                              indicates that the authorization was
	 *                              nevertheless accepted and cached by
	 *                              the local Infinispan node, memory
	 *                              HA fallback.
	 *                              
	 *                              <p>If {@code false} an exceptional
	 *                              condition indicates a real problem.
	 * @param tenantID              The tenant ID, {@code null} if
	 *                              tenancy was not selected.
	 *
	 * @see #putWithoutHASupport
	 */
	public void putAsync(final AuthorizationRecord authzRecord,
			     final boolean haModeWithLocalBackup,
			     final @Nullable TID tenantID) {
		
		assert authzRecord.isLongLived();
		
		CompletableFuture<AuthorizationRecord> future  = authzMap.putAsync(new AuthorizationKey(authzRecord, tenantID), authzRecord);

		future.exceptionally(t -> {

			// Errors that are not Exceptions, such as JVM Errors, are ignored silently: nothing is
			// logged and no fallback write is made.
			if (! (t instanceof Exception)) {
				return authzRecord;
			}

			// The put is asynchronous, so a failure can only be reported here. The caller has
			// already returned and never sees it.
			Loggers.AUTHZ_STORE_LOG.error("[AS0223]{} Possible persistence exception on async authorization put: {}", LogUtils.log(tenantID), t);

			// SKIP_CACHE_STORE together with SKIP_CACHE_LOAD keeps the record in memory on this
			// node only. It is lost on restart and is never persisted.
			if (haModeWithLocalBackup) {
				// Write to local memory only as fallback
				authzMap.getAdvancedCache()
					.withFlags(Flag.SKIP_CACHE_STORE, Flag.SKIP_CACHE_LOAD)
					.put(new AuthorizationKey(authzRecord, tenantID), authzRecord);
			}

			// The returned value is discarded, because nothing reads the future that exceptionally
			// produces.
			return authzRecord;
		});
	}
	
	
	/**
	 * Puts an authorization record in the map unless a matching
	 * authorization record is already present.
	 *
	 * <p><strong>HA support</strong>: An atomic {@link Cache#putIfAbsent}
	 * is used for the cache operation.
	 *
	 * @param authzRecord           The authorization record. Must be
	 *                              long-lived and not {@code null}.
	 * @param haModeWithLocalBackup Use memory HA fallback if enabled if
	 *                              {@code true}, otherwise throw an
	 *                              exception.
	 * @param tenantID              The tenant ID, {@code null} if
	 *                              tenancy was not selected.
	 *
	 * @return The previous value associated with the specified
	 *         authorization record key, or {@code null} if there
	 *         was no mapping for the key.
	 *
	 * @throws PersistenceException If primary backend persistence
	 *                              exception was encountered and a
	 *                              {@code haModeWithLocalBackup}
	 *                              wasn't supplied.
	 */
	public @Nullable AuthorizationRecord putIfAbsent(final AuthorizationRecord authzRecord,
			       			  	 final boolean haModeWithLocalBackup,
			       			  	 final @Nullable TID tenantID) {
		
		assert authzRecord.isLongLived();
		
		AuthorizationKey key = new AuthorizationKey(authzRecord, tenantID);
		
		try {
			authzMapWorkArounds.clearCacheIfStateless();
			return authzMap.putIfAbsent(key, authzRecord);

		} catch (PersistenceException e) {

			// When the existing entry is corrupt, the new record overwrites it unconditionally,
			// and null is returned as if no mapping had existed.
			if (e.getCause() instanceof ParseException) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0272]{} Put if absent failed due to corrupted authorization, overwriting {}: {}", LogUtils.log(tenantID), key, e.getMessage());
				authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).remove(key);
				// The plain put goes to the backend again, so a fresh PersistenceException from it
				// propagates uncaught.
				authzMap.put(key, authzRecord);
				return null;
			}
			
			if (haModeWithLocalBackup) {

				// This fallback putIfAbsent only sees what is in local memory, so it may accept a
				// record that the backend already holds.
				Loggers.AUTHZ_STORE_LOG.error("[AS0220]{} Couldn't persist authorization {}: {}", LogUtils.log(tenantID), key, e);
				
				// Write to local memory only as fallback
				return authzMap.getAdvancedCache()
					.withFlags(Flag.SKIP_CACHE_STORE, Flag.SKIP_CACHE_LOAD)
					.putIfAbsent(key, authzRecord);
			}
			
			throw e;
		}
	}
	
	
	/**
	 * Replaces a previous authorization record in the map.
	 *
	 * <p><strong>HA support</strong>: An atomic {@link Cache#replace}
	 * is used for the cache operation.
	 *
	 * @param authzRecord           The authorization record. Must be
	 *                              long-lived and not {@code null}.
	 * @param haModeWithLocalBackup Use memory HA fallback if enabled if
	 *                              {@code true}, otherwise throw an
	 *                              exception.
	 * @param tenantID              The tenant ID, {@code null} if
	 *                              tenancy was not selected.
	 *
	 * @return The previous value associated with the specified
	 *         authorization record key, or {@code null} if there
	 *         was no mapping for the key.
	 *
	 * @throws PersistenceException If primary backend persistence
	 *                              exception was encountered and a
	 *                              {@code haModeWithLocalBackup}
	 *                              wasn't supplied.
	 */
	public @Nullable AuthorizationRecord replace(final AuthorizationRecord authzRecord,
					  final boolean haModeWithLocalBackup,
					  final @Nullable TID tenantID) {
		
		assert authzRecord.isLongLived();
		
		AuthorizationKey key = new AuthorizationKey(authzRecord, tenantID);

		try {
			authzMapWorkArounds.clearCacheIfStateless();
			return authzMap.replace(key, authzRecord);

		} catch (PersistenceException e) {

			// Replacing a corrupt entry becomes a remove followed by a put, so the record is
			// stored even though replace would normally require an existing mapping.
			if (e.getCause() instanceof ParseException) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0273]{} Replace failed due to corrupted authorization, putting {}: {}", LogUtils.log(key.getTenantID()), key, e.getMessage());
				authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).remove(key);
				authzMap.put(key, authzRecord);
				return null;
			}
			
			if (haModeWithLocalBackup) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0224]{} Couldn't replace authorization {}: {}", LogUtils.log(tenantID), key, e);
				
				// Write to local memory only as fallback
				return authzMap.getAdvancedCache()
						.withFlags(Flag.SKIP_CACHE_STORE, Flag.SKIP_CACHE_LOAD)
						.replace(key, authzRecord);
			}
			
			throw e;
		}
	}
	
	
	/**
	 * Removes the authorization record with the specified key.
	 *
	 * <p><strong>HA support</strong>: An atomic {@link Cache#remove}
	 * is used for the cache operation.
	 *
	 * @param key The authorization record key. Must not be {@code null}.
	 *
	 * @return The previous value associated with the specified key, or
	 *         {@code null} if there was no mapping for the key.
	 *
	 * @throws PersistenceException If a primary backend persistence
	 *                              exception was encountered.
	 */
	public @Nullable AuthorizationRecord remove(final AuthorizationKey key) {
		
		// Unlike get, putIfAbsent and replace, this call sits outside the try, so a
		// PersistenceException from the workaround propagates directly.
		authzMapWorkArounds.clearCacheIfStateless();
		
		try {
			return authzMap.remove(key);

		} catch (PersistenceException e) {

			// Remove has no HA fallback. Only corrupt entries are handled here, and every other
			// persistence failure is rethrown.
			if (e.getCause() instanceof ParseException) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0273]{} Remove failed due to corrupted authorization, deleting {}: {}", LogUtils.log(key.getTenantID()), key, e.getMessage());
				authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).remove(key);
				return null;
			}
			
			throw e;
		}
	}


	/**
	 * Applied to every Lucene search-manager query so that no single index query runs longer than
	 * five minutes.
	 */
	private static void applyTimeout(CacheQuery cacheQuery) {

		// Limit the query execution time
		cacheQuery.timeout(5, TimeUnit.MINUTES);
	}


	/**
	 * A null tenant ID matches entries of every tenant. A non-null ID must equal the key's tenant
	 * exactly, so keys without a tenant never match it.
	 */
	private static boolean tenantMatches(final @Nullable TID tenantID, final InfinispanEntry<AuthorizationKey, AuthorizationRecord> ispnEntry) {

		return tenantID == null
				||
				tenantID.equals(ispnEntry.getKey().getTenantID());
	}


	/**
	 * Lists the authorizations matching the specified subject.
	 *
	 * @param subject       The subject to match. Must have a non-zero
	 *                      length and not be {@code null}.
	 * @param consumer      The consumer of the matching authorization
	 *                      records. Must not be {@code null}.
	 * @param tenantID      The tenant ID, {@code null} if tenancy was
	 *                      not selected.
	 */
	public void getAll(final Subject subject,
			   final Consumer<AuthorizationRecord> consumer,
			   final @Nullable TID tenantID) {

		if (queryExecutor != null) {

			queryExecutor.executeQuery(AuthorizationRecordMatchQuery.forSubject(subject, tenantID), ispnEntry -> {

				// The match query already receives the tenant ID, and results are still filtered
				// on the key's tenant before reaching the consumer.
				if (tenantMatches(tenantID, ispnEntry)) {
					consumer.accept(ispnEntry.getValue());
				}
			});

		} else {

			// The index fallback has no tenant filter: tenantID is ignored here, so matches from
			// every tenant are passed to the consumer.
			QueryBuilder queryBuilder = searchManager.buildQueryBuilderForClass(ModifiableAuthorizationRecord.class).get();
			Query q = queryBuilder.keyword().onField("subject").matching(subject).createQuery();
			CacheQuery cacheQuery = searchManager.getQuery(q, ModifiableAuthorizationRecord.class);

			applyTimeout(cacheQuery);

			try (ResultIterator<AuthorizationRecord> resultIt = cacheQuery.iterator()) {
				while (resultIt.hasNext()) {

					AuthorizationRecord rec = resultIt.next();

					// Only checked when assertions are enabled. It guards against the keyword query
					// returning records for a different subject.
					assert subject.equals(rec.getSubject());
					consumer.accept(rec);
				}
			}
		}
	}


	/**
	 * Lists the authorizations matching the specified actor.
	 *
	 * @param actor    The actor to match. Must have a non-zero length
	 *                 and not be {@code null}.
	 * @param consumer The consumer of the matching authorization
	 *                 records. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if tenancy was not
	 *                 selected.
	 */
	public void getAll(final Actor actor,
			   final Consumer<AuthorizationRecord> consumer,
			   final @Nullable TID tenantID) {

		if (queryExecutor != null) {

			queryExecutor.executeQuery(AuthorizationRecordMatchQuery.forActor(actor, tenantID), ispnEntry -> {

				if (tenantMatches(tenantID, ispnEntry)) {
					consumer.accept(ispnEntry.getValue());
				}
			});

		} else {

			// As with the subject query, this index fallback ignores tenantID.
			QueryBuilder queryBuilder = searchManager.buildQueryBuilderForClass(ModifiableAuthorizationRecord.class).get();
			Query q = queryBuilder.keyword().onField("actor").matching(actor).createQuery();
			CacheQuery cacheQuery = searchManager.getQuery(q, ModifiableAuthorizationRecord.class);

			applyTimeout(cacheQuery);

			try (ResultIterator<AuthorizationRecord> resultIt = cacheQuery.iterator()) {
				while (resultIt.hasNext()) {

					AuthorizationRecord rec = resultIt.next();

					// Only the actor's subject is compared, so records whose actors share a subject
					// but differ in other attributes still pass.
					assert actor.getSubject().equals(rec.getActor().getSubject());
					consumer.accept(rec);
				}
			}
		}
	}


	/**
	 * Lists the authorizations matching the specified client ID.
	 *
	 * @param clientID The client ID. Must have a non-zero length and not
	 *                 be {@code null}.
	 * @param consumer The consumer of the matching authorization
	 *                 records. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if tenancy was not
	 *                 selected.
	 */
	public void getAll(final ClientID clientID,
			   final Consumer<AuthorizationRecord> consumer,
			   final @Nullable TID tenantID) {

		if (queryExecutor != null) {

			queryExecutor.executeQuery(AuthorizationRecordMatchQuery.forClientID(clientID, tenantID), ispnEntry -> {

				if (tenantMatches(tenantID, ispnEntry)) {
					consumer.accept(ispnEntry.getValue());
				}
			});

		} else {

			// As with the other index fallbacks, tenantID is not applied here.
			QueryBuilder queryBuilder = searchManager.buildQueryBuilderForClass(ModifiableAuthorizationRecord.class).get();
			Query q = queryBuilder.keyword().onField("clientID").matching(clientID).createQuery();
			CacheQuery cacheQuery = searchManager.getQuery(q, ModifiableAuthorizationRecord.class);

			applyTimeout(cacheQuery);

			try (ResultIterator<AuthorizationRecord> resultIt = cacheQuery.iterator()) {
				while (resultIt.hasNext()) {

					AuthorizationRecord rec = resultIt.next();

					assert clientID.equals(rec.getClientID());
					consumer.accept(rec);
				}
			}
		}
	}

	
	/**
	 * Dumps the Lucene authorization record index statistics to
	 * standard output.
	 */
	public void dumpIndexStats() {
		
		// No index statistics exist when the store's query executor is in use.
		if (searchManager == null) {
			return;
		}

		System.out.println("Indexed class names: " + searchManager.getStatistics().getIndexedClassNames());
		System.out.println("Indexed entities count: " + searchManager.getStatistics().indexedEntitiesCount());
	}


	/**
	 * Filters authorization records.
	 *
	 * @param recordPredicate A predicate on the authorization records.
	 *                        Must not be {@code null}.
	 * @param tenantID        The tenant ID to apply the filter on
	 *                        specific tenant, {@code null} if tenancy
	 *                        was not selected to apply the filter on
	 *                        all tenants.
	 *
	 * @return The matching authorization records and their corresponding
	 *         keys.
	 */
	public Stream<Map.Entry<AuthorizationKey, AuthorizationRecord>> filter(final SerializablePredicate<Map.Entry<AuthorizationKey, AuthorizationRecord>> recordPredicate, final @Nullable TID tenantID) {

		// Clears stale local entries before streaming, so the stream reflects the backing store
		// rather than leftover memory entries.
		authzMapWorkArounds.clearCacheIfStateless();

		if (tenantID == null) {

			// Get for all tenants
			return authzMap.entrySet().stream()
					.filter(recordPredicate);
		}

		// The tenant check runs before the caller's predicate, so the predicate only ever sees
		// entries of that tenant. The combined lambda is cast to SerializablePredicate so the
		// filter stays serializable.
		return authzMap.entrySet().stream()
				.filter((SerializablePredicate<Map.Entry<AuthorizationKey, AuthorizationRecord>>) en ->
						tenantID.equals(en.getKey().getTenantID())
								&& recordPredicate.test(en));
	}
	
	
	/**
	 * Returns the count of authorization records for the specified
	 * tenant ID.
	 *
	 * @param tenantID The tenant ID to get the count for, {@code null}
	 *                 for a global count for all tenants.
	 *
	 * @return The count.
	 */
	public int getCount(final @Nullable TID tenantID) {

		// The global count comes from the resolver. A tenant count iterates every key instead, so
		// its cost grows with the whole map, not just the tenant.
		if (tenantID == null) {
			// Get total count for all tenants
			return getTotalCount();
		}

		// Count matching keys
		AtomicInteger count = new AtomicInteger();
		// Must precede the key iteration so that stale local keys are not counted.
		authzMapWorkArounds.clearCacheIfStateless();
		authzMap.keySet().forEach(key -> {
			if (tenantID.equals(key.getTenantID())) {
				count.incrementAndGet();
			}
		});

		return count.get();
	}


	/**
	 * Returns the total count of authorization records.
	 *
	 * @return The count.
	 */
	public int getTotalCount() {

		return countResolver.getCount();
	}


	/**
	 * Clears all long-lived authorization records.
	 *
	 * @param tenantID The tenant ID to clear for a specific tenant,
	 *                 {@code null} to clear for all tenants.
	 */
	public void clear(final @Nullable TID tenantID) {

		// A null tenant clears the whole map, across all tenants, synchronously.
		if (tenantID == null) {
			// Clear all
			authzMap.clear();
			// The per-tenant path below issues async removes that are never awaited, so entries
			// may still be present when clear returns.
			return;
		}

		// Clear only for specified tenant
		filter(en -> true, tenantID)
				.forEach(en -> authzMap.removeAsync(en.getKey()));
	}
}
