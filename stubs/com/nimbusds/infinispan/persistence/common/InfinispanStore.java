// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common;

import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Base of the maker's cache stores (hosts, not rebuilt here). */
public abstract class InfinispanStore<K, V> {

	private static final Map<String, InfinispanStore<?, ?>> INSTANCES = new ConcurrentHashMap<>();

	/** The registry of started stores by cache name, which each store enters on start; empty when no store is configured. */
	public static Map<String, InfinispanStore<?, ?>> getInstances() {
		return INSTANCES;
	}

	/** The store's query executor, {@code null} if it has none. */
	public abstract @Nullable QueryExecutor<K, V> getQueryExecutor();
}
