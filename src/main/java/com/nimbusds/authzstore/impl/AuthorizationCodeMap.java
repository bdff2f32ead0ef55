package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.infinispan.persistence.sql.Loggers;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Thread-safe map for authorisation codes.
 */
@ThreadSafe
public class AuthorizationCodeMap {


	/**
	 * The authorisation code map name.
	 */
	public static final String MAP_NAME = "authzStore.codeMap";


	/**
	 * The Infinispan cache for storing the authorisation code map.
	 */
	private final Cache<AuthorizationCodeKey, ReadOnlyAuthorization> map;


	/**
	 * Cache work-arounds.
	 */
	private final CacheWorkArounds<AuthorizationCodeKey, ReadOnlyAuthorization> mapWorkArounds;


	/**
	 * The global entry count resolver.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new authorisation code map.
	 *
	 * @param cacheManager The cache manager.
	 */
	public AuthorizationCodeMap(final EmbeddedCacheManager cacheManager) {
		map = cacheManager.getCache(MAP_NAME);
		mapWorkArounds = new CacheWorkArounds<>(map);
		countResolver = new EntryCountResolver(map);
		Loggers.MAIN_LOG.info("[AS0236] Authorization code map entry count strategy: {}", countResolver.getStrategy());
	}


	/**
	 * Stores an authorisation code.
	 *
	 * @param codeKey       The authorisation code BSE64URL key.
	 * @param authorization The associated authorisation.
	 * @param codeLifetime  The time-to-live (TTL) in seconds.
	 * @param tenantID      The tenant ID, {@code null} if not specified.
	 */
	public void put(final Base64URL codeKey,
			final ReadOnlyAuthorization authorization,
			final long codeLifetime,
			final @Nullable TID tenantID) {

		AuthorizationCodeKey key = new AuthorizationCodeKey(codeKey, tenantID);
		
		// Every access to the map through put, get, remove and key iteration first calls this, so
		// the work-around runs before the cache is touched.
		mapWorkArounds.clearCacheIfStateless();

		// putIfAbsent never overwrites: a non-null result means this code is already stored for
		// this tenant, so the existing entry stays and the caller must pick another code. The
		// entry expires after codeLifetime seconds, e.g. 600 gives ten minutes.
		ReadOnlyAuthorization oldCode = map.putIfAbsent(key, authorization, codeLifetime, TimeUnit.SECONDS);
		if (oldCode != null) {
			throw new StoreException("Authorization code collision, try another one: " + codeKey);
		}
	}


	/**
	 * Gets an authorisation code record.
	 *
	 * @param codeKey         The authorisation code as a Base64URL key.
	 * @param tenantID        The tenant ID, {@code null} if not specified.
	 *
	 * @return The authorisation code record, {@code null} if there is
	 *         none for the specified code.
	 */
	public @Nullable ReadOnlyAuthorization get(final Base64URL codeKey, final @Nullable  TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();
		AuthorizationCodeKey key = new AuthorizationCodeKey(codeKey, tenantID);
		return map.get(key);
	}


	/**
	 * Removes (deletes) an authorisation code record.
	 *
	 * @param codeKey  The authorisation code as a Base64URL key.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 *
	 * @return The removed authorisation code record, {@code null} if
	 *         there is none for the specified code.
	 */
	public ReadOnlyAuthorization remove(final Base64URL codeKey,
					    final @Nullable TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();
		AuthorizationCodeKey key = new AuthorizationCodeKey(codeKey, tenantID);
		return map.remove(key);
	}


	/**
	 * Gets the keys of the stored authorisation codes.
	 *
	 * @param consumer  The consumer to apply to the codes.
	 * @param tenantID  The tenant ID to filter the codes with, {@code
	 *                  null} to retrieve all codes in the map.
	 */
	public void getAuthorizationCodesKeys(final Consumer<AuthorizationCodeKey> consumer,
					      final @Nullable TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		try (CloseableIterator<AuthorizationCodeKey> iterator = map.keySet().iterator()) {
			AuthorizationCodeKey codeKey;
			while (iterator.hasNext()) {
				codeKey = iterator.next();
				// A null tenant matches every key. Otherwise only keys with an equal tenant pass, so
				// keys stored without a tenant are skipped.
				if (tenantID == null || tenantID.equals(codeKey.getTenantID())) {
					consumer.accept(codeKey);
				}
			}
		}
	}


	/**
	 * Returns the total number of stored authorisation codes.
	 *
	 * @return The total number of stored authorisation codes.
	 */
	public int getTotalCount() {

		// The count comes from the resolver whose strategy is logged at construction, not from
		// iterating the keys.
		return countResolver.getCount();
	}


	/**
	 * Removes the codes from the map, all or only those of the specified
	 * tenant.
	 *
	 * @param tenantID The tenant ID, {@code null} to remove all codes.
	 */
	public void clear(final @Nullable TID tenantID) {

		if (tenantID == null) {
			// With no tenant given, codes of all tenants are removed in one call.
			map.clear();
		} else {
			// Removals are asynchronous and issued while iterating the keys, so some codes of the
			// tenant may still be present when this method returns.
			getAuthorizationCodesKeys(map::removeAsync, tenantID);
		}
	}
}
