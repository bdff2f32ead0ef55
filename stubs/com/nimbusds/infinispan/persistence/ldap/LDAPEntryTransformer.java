// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.ldap;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;

import java.util.Set;

/** Transforms cache entries to and from LDAP entries; loaded by the LDAP store by class name. */
public interface LDAPEntryTransformer<K, V> {

	/** The attributes that an LDAP modify may replace. */
	Set<String> getModifiableAttributes();

	/** Whether the entries have attributes with options (such as language tags). */
	boolean includesAttributesWithOptions();

	RDN resolveRDN(K key);

	LDAPEntry toLDAPEntry(DN baseDN, InfinispanEntry<K, V> infinispanEntry);

	InfinispanEntry<K, V> toInfinispanEntry(LDAPEntry ldapEntry);
}
