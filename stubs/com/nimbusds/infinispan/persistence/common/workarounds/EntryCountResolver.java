// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common.workarounds;

import org.infinispan.Cache;
import org.infinispan.configuration.cache.StoreConfiguration;
import org.infinispan.context.Flag;

/** Counts a cache's entries, in the way that suits its store configuration. */
public class EntryCountResolver {

	/** The counting strategies. */
	public enum Strategy {

		/** Cluster-wide count of memory and any private stores. */
		CACHE_SIZE,

		/** A shared store holds every entry, so this node's memory and store give the full count. */
		LOCAL_SIZE_WITH_SHARED_STORE
	}

	private final Cache<?, ?> cache;

	private final Strategy strategy;

	public EntryCountResolver(final Cache<?, ?> cache) {
		this.cache = cache;
		strategy = cache.getCacheConfiguration().persistence().stores().stream().anyMatch(StoreConfiguration::shared) ?
			Strategy.LOCAL_SIZE_WITH_SHARED_STORE : Strategy.CACHE_SIZE;
	}

	public Strategy getStrategy() {
		return strategy;
	}

	public int getCount() {
		return Strategy.CACHE_SIZE == strategy ? cache.size() : cache.getAdvancedCache().withFlags(Flag.CACHE_MODE_LOCAL).size();
	}
}
