// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.ldap.query;

import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.function.Consumer;

import org.infinispan.persistence.spi.PersistenceException;

/** What the LDAP store gives its query executor. */
public interface LDAPQueryExecutorInitContext<K, V> {

	LDAPConnector getLDAPConnector();

	LDAPEntryTransformer<K, V> getLDAPEntryTransformer();

	/** The store's connection to the directory, its entries directly under a base DN. */
	final class LDAPConnector {

		private final LDAPInterface ldap;

		private final DN baseDN;

		public LDAPConnector(final LDAPInterface ldap, final DN baseDN) {
			this.ldap = ldap;
			this.baseDN = baseDN;
		}

		/** Passes each entry under the base DN that matches the filter to the consumer. */
		public void retrieveEntries(final Filter filter, final Consumer<ReadOnlyEntry> consumer) {
			try {
				ldap.search(baseDN.toString(), SearchScope.ONE, filter).getSearchEntries().forEach(consumer);
			} catch (LDAPSearchException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}
	}
}
