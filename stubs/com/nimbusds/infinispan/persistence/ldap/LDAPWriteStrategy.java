// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.ldap;

/** Which LDAP operation the store tries first when it writes an entry. */
public enum LDAPWriteStrategy {

	/** LDAP add first, modify if the entry exists. */
	TRY_LDAP_ADD_FIRST,

	/** LDAP modify first, add if there's no such entry. */
	TRY_LDAP_MODIFY_FIRST
}
