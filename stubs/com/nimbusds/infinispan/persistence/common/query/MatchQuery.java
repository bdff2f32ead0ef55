// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common.query;

import java.util.Map;

/** Query for the entries whose fields equal all the given values. */
public interface MatchQuery<K, V> extends Query {

	/** The field names and the values to match. */
	Map<K, V> getMatchMap();
}
