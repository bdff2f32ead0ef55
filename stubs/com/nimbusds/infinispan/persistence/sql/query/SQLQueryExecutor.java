// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql.query;

import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;

/** Query executor for the SQL store. */
public interface SQLQueryExecutor<K, V> extends QueryExecutor<K, V> {

	void init(SQLQueryExecutorInitContext<K, V> initCtx);
}
