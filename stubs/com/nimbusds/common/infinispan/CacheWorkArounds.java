// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.infinispan;

import org.infinispan.Cache;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.context.Flag;

/** Work-arounds for an Infinispan cache. */
public class CacheWorkArounds<K, V> {

	private final Cache<K, V> cache;

	/**
	 * A local (not clustered) cache over a shared store is stateless: other nodes write to the
	 * store behind its back, so its in-memory entries may be stale.
	 */
	private final boolean stateless;

	public CacheWorkArounds(final Cache<K, V> cache) {
		this.cache = cache;
		Configuration config = cache.getCacheConfiguration();
		stateless = ! config.clustering().cacheMode().isClustered()
			&& config.persistence().stores().stream().anyMatch(store -> store.shared());
	}

	/** Clears the in-memory entries of a stateless cache, leaving its store untouched. */
	public void clearCacheIfStateless() {
		if (stateless) {
			cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE).clear();
		}
	}
}
