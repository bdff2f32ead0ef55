/*
 * Checks the DynamoDB item transformers for authorization records, revocation events, expended
 * tokens and identifier-based access tokens. It covers the shared example run, keys that carry a
 * tenant, dropping refresh-token settings when no refresh token is issued, and rejecting malformed
 * items. Round trips go through the static helpers dynamoDBRoundTrip and view from
 * PersistenceExample, and entries are compared through view rather than directly.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;

import java.util.Optional;

import org.infinispan.persistence.spi.PersistenceException;
import org.junit.Test;

import static com.nimbusds.authzstore.impl.persistence.PersistenceExample.*;
import static org.junit.Assert.*;

public class DynamoDBTransformersTest {


	@Test
	public void testExampleItems() throws Exception {
		// Passes only when the shared dynamoDB example helper returns true.
		assertTrue(dynamoDB());
	}


	@Test
	public void testTenantKeys() throws Exception {
		AuthorizationRecordTransformer authz = new AuthorizationRecordTransformer();
		authz.isMultiTenant = true; // the tenant manager stand-in is single-tenant
		// Key and value come from the example record with an actor, but the key is re-created with
		// tenant t1 so that the tenant has to travel through the item.
		var authzEntry = new InfinispanEntry<>(authorizationRecord(true).getKey().withTenantID(new TID("t1")), authorizationRecord(true).getValue(), null);
		assertEquals("tid", authz.getRangeKeyAttributeName());
		// With multi-tenancy the tenant goes only into the range key; the hash key stays a JSON
		// string array that includes the subject alice and the client 123.
		assertEquals(new PrimaryKeyValue("[\"alice\",\"claire\",\"123\"]", "t1"), authz.resolvePrimaryKey(authzEntry.getKey()));
		// The read-back entry must keep the tenant-bearing key as well as the record contents.
		assertEquals(view(authzEntry), view(dynamoDBRoundTrip(authz, authzEntry)));

		RevocationRecordTransformer revocation = new RevocationRecordTransformer();
		revocation.isMultiTenant = true;
		// A revocation entry maps its event key to an Instant, here the shared example time T.
		var revocationEntry = new InfinispanEntry<>(revocation().getKey().withTenantID(new TID("t1")), T, null);
		// Only the range key is checked, and it carries the bare tenant ID just as for
		// authorization records.
		assertEquals("t1", revocation.resolvePrimaryKey(revocationEntry.getKey()).rangeKeyValue());
		assertEquals(view(revocationEntry), view(dynamoDBRoundTrip(revocation, revocationEntry)));
	}


	@Test
	public void testRefreshTokenSettingsFollowIRT() {
		ModifiableAuthorizationRecord r = new ModifiableAuthorizationRecord(new Subject("alice"), new ClientID("123"));
		// These refresh-token settings are set while issuing of refresh tokens is still off.
		r.setRefreshTokenMaxIdle(3600L);
		r.setAllowsIDTokenRefresh(true);
		var entry = new InfinispanEntry<AuthorizationKey, AuthorizationRecord>(new AuthorizationKey(r.getSubject(), r.getClientID()), r, null);
		AuthorizationRecordTransformer t = new AuthorizationRecordTransformer();
		Item item = t.toItem(entry);
		// The record has no scope or access-token lifetime, and the refresh-token settings are
		// dropped because no refresh token is issued, so none of these four attributes may be
		// written.
		assertFalse(item.hasAttribute("rtm") || item.hasAttribute("idr") || item.hasAttribute("scp") || item.hasAttribute("atl"));
		// Reading back yields the defaults: zero max idle, no ID token refresh and an empty
		// access-token lifetime.
		AuthorizationRecord read = dynamoDBRoundTrip(t, entry).getValue();
		assertEquals(0L, read.getRefreshTokenMaxIdleTime());
		assertFalse(read.allowsIDTokenRefresh());
		assertFalse(read.getAccessTokenLifetime().isPresent());

		// With refresh tokens an absent rotation setting reads as no rotation
		r.setIssuesRefreshToken(true);
		// entry still refers to r, so this round trip sees the mutation above, and reading back
		// without a stored rotation flag gives an explicit false.
		assertEquals(Optional.of(false), dynamoDBRoundTrip(t, entry).getValue().rotatesRefreshToken());
	}


	@Test
	public void testMalformedItems() throws Exception {
		// Removing sub from an otherwise valid item leaves the mandatory subject missing.
		Item noSubject = new AuthorizationRecordTransformer().toItem(authorizationRecord(false)).removeAttribute("sub");
		assertThrows(PersistenceException.class, () -> new AuthorizationRecordTransformer().toInfinispanEntry(noSubject));
		// The type attribute is overwritten with a code that is not a known token type.
		Item badType = new ExpendedTokenTransformer().toItem(expendedToken()).withString("type", "XX");
		assertThrows(PersistenceException.class, () -> new ExpendedTokenTransformer().toInfinispanEntry(badType));
		// The authz JSON keeps only a client ID, which is not enough to rebuild the token's
		// authorization.
		Item badAuthz = new IDAccessTokenTransformer().toItem(accessToken()).withJSON("authz", "{\"cid\":\"123\"}");
		assertThrows(PersistenceException.class, () -> new IDAccessTokenTransformer().toInfinispanEntry(badAuthz));
		// The r attribute is replaced with text that cannot be parsed as JSON.
		Item badKey = new RevocationRecordTransformer().toItem(revocation()).withString("r", "not JSON");
		assertThrows(PersistenceException.class, () -> new RevocationRecordTransformer().toInfinispanEntry(badKey));
	}
}
