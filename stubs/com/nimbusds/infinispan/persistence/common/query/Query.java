// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common.query;

/** A query that a {@link QueryExecutor} runs against a cache store. */
public interface Query {
}
