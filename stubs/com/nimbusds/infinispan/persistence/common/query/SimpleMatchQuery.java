// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common.query;

import java.util.Collections;
import java.util.Map;

/** Match query on a single field. */
public class SimpleMatchQuery<K, V> implements MatchQuery<K, V> {

	private final Map<K, V> matchMap;

	public SimpleMatchQuery(final K key, final V value) {
		matchMap = Collections.singletonMap(key, value);
	}

	@Override
	public Map<K, V> getMatchMap() {
		return matchMap;
	}
}
