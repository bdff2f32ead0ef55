/*
 * Maps authorization records, keyed by subject, optional actor and client ID, to LDAP entries and
 * back. resolveRDN builds a multi-valued RDN from the key. toLDAPEntry places that RDN under the
 * base DN, takes its attributes from AuthorizationLDAPEntryComposer and gets a write strategy from
 * the resolver held in a field. toInfinispanEntry parses the entry and rebuilds the key from the
 * record's own subject, actor and client ID. Keys with a tenant ID are not expected; the asserts
 * check this only when assertions are enabled.
 */
package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategyResolver;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Transforms {@code AuthorizationKey} and {@code AuthorizationRecord} records
 * to and from LDAP entries.
 *
 * <ul>
 *     <li>See {@link AuthorizationRecordLDAPAttributes} for supported LDAP
 *         attributes.
 * </ul>
 */
@ThreadSafe
public class AuthorizationRecordTransformer implements LDAPEntryTransformer<AuthorizationKey, AuthorizationRecord> {


	/**
	 * The write strategy resolver.
	 */
	private final LDAPWriteStrategyResolver<AuthorizationKey, AuthorizationRecord> writeStrategyResolver = new AuthorizationRecordWriteStrategyResolver();


	@Override
	public Set<String> getModifiableAttributes() {

		// The shared constant set is returned as is, so callers see exactly the attributes
		// declared modifiable in AuthorizationRecordLDAPAttributes.
		return AuthorizationRecordLDAPAttributes.MODIFIABLE_ATTRIBUTES;
	}


	@Override
	public boolean includesAttributesWithOptions() {

		return false;
	}


	@Override
	public RDN resolveRDN(final AuthorizationKey key) {

		assert key.getTenantID() == null;
		// Without an actor the RDN has two values, e.g. authzSubject=sub1+authzClientID=123. With
		// an actor, the actor's subject is added as a third value, so the same subject and client
		// with and without an actor map to different entries.
		if (key.getActor() == null) {
			return new RDN(new String[]{"authzSubject",
				"authzClientID"},
				new String[]{key.getSubject().getValue(),
				key.getClientID().getValue()});

		} else {
			return new RDN(new String[]{"authzSubject",
				"authzActor",
				"authzClientID"},
				new String[]{key.getSubject().getValue(),
				key.getActor().getSubject().getValue(),
				key.getClientID().getValue()});
		}
	}


	@Override
	public LDAPEntry toLDAPEntry(final DN baseDN, final InfinispanEntry<AuthorizationKey, AuthorizationRecord> infinispanEntry) {

		assert infinispanEntry.getKey().getTenantID() == null;

		// The DN comes only from the key, so the key that toInfinispanEntry rebuilds from the
		// stored attributes must match it for a round trip to address the same entry.
		DN entryDN = new DN(resolveRDN(infinispanEntry.getKey()), baseDN);

		// With no issue date, or one less than 50 ms old, the entry is added first; otherwise it
		// is modified first.
		var writeStrategy = writeStrategyResolver.resolveLDAPWriteStrategy(infinispanEntry);

		return new LDAPEntry(
			new ReadOnlyEntry(
				entryDN,
				AuthorizationLDAPEntryComposer.toLDAPAttributes(infinispanEntry.getValue())),
			writeStrategy);
	}


	@Override
	public InfinispanEntry<AuthorizationKey, AuthorizationRecord> toInfinispanEntry(final LDAPEntry ldapEntry) {

		AuthorizationRecord authorizationRecord = AuthorizationRecordParser.parse(ldapEntry.getEntry());

		// The tenant ID is always null here, matching the asserts on the write path, and the key
		// comes from the parsed attributes rather than from the DN.
		AuthorizationKey key = new AuthorizationKey(authorizationRecord.getSubject(), authorizationRecord.getActor(), authorizationRecord.getClientID(), null);

		// No expiration
		return new InfinispanEntry<>(key, authorizationRecord, null);
	}
}
