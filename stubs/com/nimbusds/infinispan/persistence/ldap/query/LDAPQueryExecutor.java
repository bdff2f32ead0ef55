// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.ldap.query;

import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;

/** Query executor for the LDAP store. */
public interface LDAPQueryExecutor<K, V> extends QueryExecutor<K, V> {

	void init(LDAPQueryExecutorInitContext<K, V> initCtx);
}
