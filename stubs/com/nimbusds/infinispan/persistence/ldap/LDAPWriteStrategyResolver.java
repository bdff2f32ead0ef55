// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.ldap;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

/** Picks the LDAP write strategy for a cache entry. */
public interface LDAPWriteStrategyResolver<K, V> {

	LDAPWriteStrategy resolveLDAPWriteStrategy(InfinispanEntry<K, V> infinispanEntry);
}
