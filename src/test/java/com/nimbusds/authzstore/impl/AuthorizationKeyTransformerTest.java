/*
 * Checks that AuthorizationKeyTransformer writes an authorisation key as the key's own JSON string
 * and reads it back to an equal key. This is checked both for a key with only a subject and a
 * client and for one that also has an actor and a tenant.
 */
package com.nimbusds.authzstore.impl;

import static org.junit.Assert.*;

import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;

import org.junit.Test;

public class AuthorizationKeyTransformerTest {

	@Test
	public void indexKeyStringRoundTripsWithAndWithoutActorAndTenant() {
		AuthorizationKeyTransformer t = new AuthorizationKeyTransformer();
		for (AuthorizationKey key : new AuthorizationKey[]{
			new AuthorizationKey(new Subject("alice"), new ClientID("123")),
			new AuthorizationKey(new Subject("alice"), new Actor(new Subject("bob")), new ClientID("123"), new TID("t1"))}) {
			String s = t.toString(key);
			assertEquals(key.toJSONString(), s);
			assertEquals(key, t.fromString(s));
		}
	}
}
