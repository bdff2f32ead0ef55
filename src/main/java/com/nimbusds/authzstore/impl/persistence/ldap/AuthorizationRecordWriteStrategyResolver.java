package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategyResolver;

import java.time.Instant;

/**
 * Resolves the LDAP write strategy for authorization records.
 *
 * <ul>
 *     <li>Entries without issue date specified are always tried with an
 *         LDAP add first.
 *     <li>Existing entries are modified first if 'issue date +
 *         50 [ms]' is in the past, else added first.
 * </ul>
 */
class AuthorizationRecordWriteStrategyResolver implements LDAPWriteStrategyResolver<AuthorizationKey, AuthorizationRecord> {
	

	/**
	 * The number of milliseconds for entries to use the LDAP add
	 * strategy first.
	 */
	public static final long RECENT_AGE_MS = 50L; // ms


	/**
	 * A record with a null issue date, or one issued within RECENT_AGE_MS, is assumed new and gets
	 * an LDAP add first. Anything older gets a modify first.
	 */
	@Override
	public LDAPWriteStrategy resolveLDAPWriteStrategy(final InfinispanEntry<AuthorizationKey, AuthorizationRecord> infinispanEntry) {
		
		var record = infinispanEntry.getValue();

		if (record.getIssueDate() == null) {
			return LDAPWriteStrategy.TRY_LDAP_ADD_FIRST;
		}

		// Records just issued -> try add first
		if (record.getIssueDate().toEpochMilli() + RECENT_AGE_MS > Instant.now().toEpochMilli()) {
			return LDAPWriteStrategy.TRY_LDAP_ADD_FIRST;
		}

		return LDAPWriteStrategy.TRY_LDAP_MODIFY_FIRST;
	}
}
