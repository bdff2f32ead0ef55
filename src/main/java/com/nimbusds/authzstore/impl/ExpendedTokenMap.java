package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.expended.AdditionalExpendedCheck;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.infinispan.persistence.sql.Loggers;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.tenants.manager.TID;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Expended token map.
 */
@ThreadSafe
public class ExpendedTokenMap implements ExpendedTokenRegistry {


	/**
	 * The name of the expended token map in Infinispan.
	 */
	public static final String MAP_NAME = "authzStore.expendedTokenMap";


	/**
	 * The expended token map.
	 */
	private final Cache<ExpendedTokenKeyWithTID, ExpendedTokenValue> map;


	/**
	 * The expended token cache work arounds.
	 */
	private final CacheWorkArounds<ExpendedTokenKeyWithTID, ExpendedTokenValue> mapWorkArounds;


	/**
	 * The entry count resolver for the expended token map.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new expended token map.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	public ExpendedTokenMap(final EmbeddedCacheManager cacheManager) {

		map = cacheManager.getCache(MAP_NAME);
		mapWorkArounds = new CacheWorkArounds<>(map);

		// Resolve the optimum strategy for counting map entries
		countResolver = new EntryCountResolver(map);
		Loggers.MAIN_LOG.info("[AS0330] Expended token map entry count strategy: {}", countResolver.getStrategy());
	}


	@Override
	public void put(final ExpendedTokenKey key, final ExpendedTokenType type, final @Nullable Instant exp, final @Nullable Instant tsp, final @Nullable TID tenantID) {

		var storedKey = new ExpendedTokenKeyWithTID(key, tenantID);
		// The stored timestamp has seconds precision, matching the epoch-second JSON form of the
		// value.
		var storedValue = new ExpendedTokenValue(type, DateUtils.nowWithSecondsPrecision().toInstant(), tsp);

		if (exp == null) {
			map.put(storedKey, storedValue);
			return;
		}

		// The lifespan is truncated to whole seconds; an expiration 90.7 seconds ahead gives 90.
		long lifespanSeconds = Math.max(0, Duration.between(Instant.now(), exp).get(ChronoUnit.SECONDS));
		map.put(storedKey, storedValue, lifespanSeconds, TimeUnit.SECONDS);
	}


	@Override
	public boolean isExpended(final ExpendedTokenKey key, final ExpendedTokenType type, final @Nullable AdditionalExpendedCheck additionalCheck, final @Nullable TID tenantID) {

		// Run before reading so that a stateless setup does not answer from stale local entries.
		mapWorkArounds.clearCacheIfStateless();

		ExpendedTokenValue storedValue = map.get(new ExpendedTokenKeyWithTID(key, tenantID));
		if (storedValue == null) {
			return false;
		}
		// A key stored under another token type does not count as expended for this type.
		if (! type.equals(storedValue.getType())) {
			return false;
		}
		if (additionalCheck == null) {
			return true;
		}

		// Both timestamps are reduced to whole seconds before the check, the previous one may be
		// null.
		return additionalCheck.isExpended(
			Utils.withSecondPrecision(storedValue.getTimestamp()),
			Utils.withSecondPrecision(storedValue.getPreviousTimestamp()));
	}


	/**
	 * Passes the keys of the stored expended tokens for a tenant or the
	 * entire map to the specified consumer.
	 *
	 * @param consumer The consumer of the expended token keys. Must not
	 *                 be {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if not specified
	 *                 (zero length).
	 */
	public void getStoredExpendedTokenKeys(final Consumer<ExpendedTokenKey> consumer, final @Nullable TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		try (CloseableIterator<ExpendedTokenKeyWithTID> iterator = map.keySet().iterator()) {
			while (iterator.hasNext()) {
				var storedKey = iterator.next();

				// With a null tenant ID every key is passed on, regardless of its stored tenant.
				if (tenantID != null && ! tenantID.equals(storedKey.getTenantID())) {
					continue;
				}

				consumer.accept(storedKey.getKey());
			}
		}
	}


	/**
	 * Returns the number of expended tokens stored across a tenant or the
	 * entire map.
	 *
	 * @param tenantID Optional tenant ID, {@code null} if not specified
	 *                 (zero length).
	 *
	 * @return The number of expended tokens.
	 */
	public int getCount(final @Nullable TID tenantID) {

		if (tenantID == null) {
			return getTotalCount();
		}

		AtomicInteger counter = new AtomicInteger();

		mapWorkArounds.clearCacheIfStateless();

		// Counting for one tenant walks all keys, so its cost grows with the whole map.
		map.keySet().forEach(storedKey -> {
			if (tenantID.equals(storedKey.getTenantID())) {
				counter.incrementAndGet();
			}
		});

		return counter.get();
	}


	/**
	 * Returns the total number of expended tokens stored in the entire
	 * map.
	 *
	 * @return The total number of expended tokens stored.
	 */
	public int getTotalCount() {

		return countResolver.getCount();
	}


	/**
	 * Expunges all stored expended tokens for the specified tenant.
	 *
	 * @param tenantID Optional tenant ID, {@code null} if not specified
	 *                 (zero length).
	 */
	public void clear(final @Nullable TID tenantID) {

		if (tenantID == null) {
			map.clear();
			return;
		}

		// Removal is asynchronous, so entries may still be present right after this returns.
		getStoredExpendedTokenKeys(
			storedKey -> map.removeAsync(new ExpendedTokenKeyWithTID(storedKey, tenantID)),
			tenantID);
	}
}
