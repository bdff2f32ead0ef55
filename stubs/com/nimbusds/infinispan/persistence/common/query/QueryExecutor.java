// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common.query;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import java.util.function.Consumer;

/** Runs queries against a cache store's backend. */
public interface QueryExecutor<K, V> {

	/** Passes each matching entry to the consumer; throws {@link UnsupportedQueryException} for a query it can't run. */
	void executeQuery(Query query, Consumer<InfinispanEntry<K, V>> consumer);
}
