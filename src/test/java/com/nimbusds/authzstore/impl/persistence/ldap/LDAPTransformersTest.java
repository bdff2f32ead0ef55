/*
 * Checks the LDAP side of authorization-record storage. The parse helper wraps the given
 * attributes in a read-only entry under a fixed DN and reads it with
 * AuthorizationRecordTransformer. The tests check that mandatory attributes and enum values are
 * enforced and that bad optional attributes are tolerated. They also check that the write strategy
 * follows the issue date, that a revocation event survives a round trip on an in-memory UnboundID
 * directory, and that the query executor rejects query types it does not know.
 */
package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.query.Query;
import com.nimbusds.infinispan.persistence.common.query.SimpleMatchQuery;
import com.nimbusds.infinispan.persistence.common.query.UnsupportedQueryException;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ReadOnlyEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.infinispan.persistence.spi.PersistenceException;
import org.junit.Test;

import static com.nimbusds.authzstore.impl.persistence.PersistenceExample.*;
import static org.junit.Assert.*;

public class LDAPTransformersTest {


	/**
	 * The DN is fixed, so only the attributes passed in decide the result; any
	 * PersistenceException from the transformer reaches the caller unchanged.
	 */
	private static AuthorizationRecord parse(final Attribute... attrs) {
		return new AuthorizationRecordTransformer().toInfinispanEntry(new LDAPEntry(new ReadOnlyEntry("authzSubject=alice,dc=example,dc=com", attrs))).getValue();
	}


	@Test
	public void testExampleOnInMemoryDirectory() throws Exception {
		assertTrue(ldap());
	}


	@Test
	public void testMissingAndMalformedAttributes() {
		Attribute sub = new Attribute("authzSubject", "alice"), cid = new Attribute("authzClientID", "123");
		// The error message must name the missing mandatory attribute, here the subject and then
		// the client ID.
		assertTrue(assertThrows(PersistenceException.class, () -> parse(cid)).getMessage().contains("authzSubject"));
		assertTrue(assertThrows(PersistenceException.class, () -> parse(sub)).getMessage().contains("authzClientID"));
		// Names that are not known values of the encoding and subject-type enums are rejected
		// rather than defaulted.
		assertThrows(PersistenceException.class, () -> parse(sub, cid, new Attribute("authzAccessTokenEncoding", "OPAQUE")));
		assertThrows(PersistenceException.class, () -> parse(sub, cid, new Attribute("authzAccessTokenSubjectType", "OTHER")));

		// Malformed optional JSON and language tags are skipped; the older secret attribute is read
		AuthorizationRecord r = parse(sub, cid,
			new Attribute("oidcClaimsData", "{not json"),
			new Attribute("oidcClaimsLocales", "en -bad-"),
			new Attribute("authzRefreshTokenSalt", "c2VjcmV0"));
		// Malformed optional claims JSON reads as absent instead of failing the whole record.
		assertNull(r.getClaimsData());
		// The locales attribute is split on spaces; the malformed tag is dropped and "en" is kept.
		assertEquals("[en]", r.getClaimsLocales().toString());
		// The refresh token is rebuilt as three dot-joined segments, the last being the
		// authzRefreshTokenSalt value unchanged.
		assertEquals("YWxpY2U.MTIz.c2VjcmV0", r.getRefreshToken().getValue());
	}


	@Test
	public void testWriteStrategy() throws Exception {
		AuthorizationRecordWriteStrategyResolver resolver = new AuthorizationRecordWriteStrategyResolver();
		ModifiableAuthorizationRecord r = new ModifiableAuthorizationRecord(new Subject("alice"), new ClientID("123"));
		InfinispanEntry<AuthorizationKey, AuthorizationRecord> entry = new InfinispanEntry<>(new AuthorizationKey(r.getSubject(), r.getClientID()), r, null);
		// A record with no issue date is written with an add attempt first.
		assertEquals(LDAPWriteStrategy.TRY_LDAP_ADD_FIRST, resolver.resolveLDAPWriteStrategy(entry));
		r.setIssueDate(Instant.now());
		assertEquals(LDAPWriteStrategy.TRY_LDAP_ADD_FIRST, resolver.resolveLDAPWriteStrategy(entry));
		r.setIssueDate(T);
		// An issue date at the older example time T switches to modify first, so the choice
		// depends on how recent the issue date is.
		assertEquals(LDAPWriteStrategy.TRY_LDAP_MODIFY_FIRST, resolver.resolveLDAPWriteStrategy(entry));
	}


	@Test
	public void testRevocationEventsAndQueries() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Schema checking is turned off, so the store's attribute and object class names need no
		// schema definitions in the test server.
		config.setSchema(null);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The base entry has to exist before branch entries can be added beneath it.
		server.add(new Entry(new DN("dc=example,dc=com"), new Attribute("dc", "example")));

		// The RDN holds only the event's attributes: here the actor alone
		var byActor = new InfinispanEntry<>(new RevocationEvent(new Actor(new Subject("claire")), null), T, null);
		// Writes the event under a branch entry named revocations and reads it back through the
		// same transformer.
		var read = ldapRoundTrip(server, branch(server, "revocations"), new RevocationRecordTransformer(), byActor);
		// Key equality shows that the absent client ID stays absent after reading.
		assertEquals(byActor.getKey(), read.getKey());
		assertEquals(T, read.getValue());

		AuthorizationRecordQueryExecutor executor = new AuthorizationRecordQueryExecutor();
		List<InfinispanEntry<AuthorizationKey, AuthorizationRecord>> found = new ArrayList<>();
		Query other = new SimpleMatchQuery<>("sub", "alice");
		// The executor is never initialised; the rejection depends only on the query being a
		// SimpleMatchQuery.
		assertThrows(UnsupportedQueryException.class, () -> executor.executeQuery(other, found::add));
	}
}
