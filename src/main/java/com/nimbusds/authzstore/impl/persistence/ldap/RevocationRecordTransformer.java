/*
 * Maps revocation events, keyed by any of a subject, actor and client ID, together with their
 * revocation instants to LDAP entries and back. resolveRDN builds the naming component from
 * whichever identifiers are set, and toLDAPEntry places it under the base DN with the object
 * classes, the same identifier attributes and the revocation date. toInfinispanEntry reads those
 * attributes back and picks a RevocationEvent constructor by which identifiers are present. Both
 * directions expect events without a tenant ID, which is checked only by assertions.
 */
package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.util.StaticUtils;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Revocation record transformation to / from LDAP.
 */
@ThreadSafe
public class RevocationRecordTransformer
	implements LDAPEntryTransformer<RevocationEvent, Instant> {
	
	
	@Override
	public Set<String> getModifiableAttributes() {
		
		return RevocationRecordLDAPAttributes.MODIFIABLE_ATTRIBUTES;
	}
	
	
	@Override
	public boolean includesAttributesWithOptions() {
		
		return false;
	}
	
	
	@Override
	public RDN resolveRDN(final RevocationEvent key) {
		
		// The assert runs only when JVM assertions are enabled; otherwise a tenant ID is simply
		// not reflected in the RDN.
		assert key.getTenantID() == null;
		
		// Names and values are appended in step, so index i of each list forms one pair, in the
		// order subject, actor, client ID. For example, subject "alice" with client "app1" gives
		// the multi-valued RDN authzSubject=alice+authzClientID=app1.
		List<String> rdnAttrNames = new LinkedList<>();
		List<String> rdnAttrValues = new LinkedList<>();
		
		if (key.getSubject() != null) {
			rdnAttrNames.add("authzSubject");
			rdnAttrValues.add(key.getSubject().getValue());
		}
		
		if (key.getActor() != null) {
			rdnAttrNames.add("authzActor");
			rdnAttrValues.add(key.getActor().getSubject().getValue());
		}
		
		if (key.getClientID() != null) {
			rdnAttrNames.add("authzClientID");
			rdnAttrValues.add(key.getClientID().getValue());
		}
		
		return new RDN(rdnAttrNames.toArray(new String[0]), rdnAttrValues.toArray(new String[0]));
	}
	
	
	@Override
	public LDAPEntry toLDAPEntry(final DN baseDN, final InfinispanEntry<RevocationEvent, Instant> infinispanEntry) {
		
		assert infinispanEntry.getKey().getTenantID() == null;
		
		// The same identifier values are then added as ordinary attributes, because LDAP requires
		// an entry to hold the values named in its RDN.
		DN entryDN = new DN(resolveRDN(infinispanEntry.getKey()), baseDN);
		Collection<Attribute> attrs = new LinkedList<>();
		
		attrs.add(new Attribute("objectClass", RevocationRecordLDAPAttributes.OBJECT_CLASSES));
		
		RevocationEvent revocationEvent = infinispanEntry.getKey();
		
		if (revocationEvent.getSubject() != null) {
			attrs.add(new Attribute("authzSubject", revocationEvent.getSubject().getValue()));
		}
		
		if (revocationEvent.getActor() != null) {
			attrs.add(new Attribute("authzActor", revocationEvent.getActor().getSubject().getValue()));
		}
		
		if (revocationEvent.getClientID() != null) {
			attrs.add(new Attribute("authzClientID", revocationEvent.getClientID().getValue()));
		}
		
		Instant timestamp = infinispanEntry.getValue();
		
		// The instant is reduced to epoch milliseconds before encoding as generalized time, so any
		// sub-millisecond precision is lost.
		attrs.add(new Attribute("authzRevocationDate", StaticUtils.encodeGeneralizedTime(timestamp.toEpochMilli())));
		
		return new LDAPEntry(new ReadOnlyEntry(entryDN, attrs), LDAPWriteStrategy.TRY_LDAP_ADD_FIRST);
	}
	
	
	@Override
	public InfinispanEntry<RevocationEvent, Instant> toInfinispanEntry(final LDAPEntry ldapEntry) {
		
		Subject subject = null;
		
		if (ldapEntry.getEntry().hasAttribute("authzSubject")) {
			subject = new Subject(ldapEntry.getEntry().getAttributeValue("authzSubject"));
		}
		
		Actor actor = null;
		
		if (ldapEntry.getEntry().hasAttribute("authzActor")) {
			actor = new Actor(new Subject(ldapEntry.getEntry().getAttributeValue("authzActor")));
		}
		
		ClientID clientID = null;
		
		if (ldapEntry.getEntry().hasAttribute("authzClientID")) {
			clientID = new ClientID(ldapEntry.getEntry().getAttributeValue("authzClientID"));
		}
		
		// Decoded from generalized time back into an Instant, at the millisecond precision written
		// by toLDAPEntry.
		Instant timestamp = ldapEntry.getEntry().getAttributeValueAsDate("authzRevocationDate").toInstant();
		
		RevocationEvent revocationEvent;
		
		// Exactly one identifier selects the matching single-identifier constructor. Every other
		// combination, including none, uses the four-argument constructor with the absent
		// identifiers passed as null.
		if (subject != null && actor == null && clientID == null) {
			revocationEvent = new RevocationEvent(subject, null);
		} else if (subject == null && actor != null && clientID == null) {
			revocationEvent = new RevocationEvent(actor, null);
		} else if (subject == null && actor == null && clientID != null) {
			revocationEvent = new RevocationEvent(clientID, null);
		} else {
			revocationEvent = new RevocationEvent(subject, actor, clientID, null);
		}
		
		return new InfinispanEntry<>(revocationEvent, timestamp, null);
	}
}
