/*
 * Checks AuthorizationCodeMap on the Infinispan configuration the web application ships. Each code
 * lives for its own lifetime in seconds, and the same code is held separately for each tenant. A
 * second put of a code already held for the same tenant throws StoreException. The test sleeps 1.1
 * s so that the one-second entry expires while the 60-second entries remain.
 */
package com.nimbusds.authzstore.impl;

import static org.junit.Assert.*;

import com.nimbusds.authzstore.StoreCallsExample;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;

import org.infinispan.manager.DefaultCacheManager;
import org.junit.Test;

/** Pending codes in the code map on the web application's Infinispan configuration. */
public class AuthorizationCodeMapTest {

	@Test
	public void codeExpiresAfterItsLifetimeAndIsKeptPerTenant() throws Exception {
		try (DefaultCacheManager cacheManager = new DefaultCacheManager("src/main/webapp/WEB-INF/infinispan.xml")) {
			AuthorizationCodeMap codes = new AuthorizationCodeMap(cacheManager);
			Base64URL code = Base64URL.encode("pending-code-1"), other = Base64URL.encode("pending-code-2");
			codes.put(code, StoreCallsExample.authorization("alice", "c1"), 1L, null);
			codes.put(other, StoreCallsExample.authorization("bob", "c1"), 60L, null);
			// The same code under tenant t1 is a separate entry from the one with no tenant, so
			// this put is allowed.
			codes.put(code, StoreCallsExample.authorization("carol", "c1"), 60L, new TID("t1"));
			assertThrows(StoreException.class, () -> codes.put(code, StoreCallsExample.authorization("dave", "c1"), 60L, null));
			assertEquals("alice", codes.get(code, null).getSubject().getValue());
			assertEquals("carol", codes.get(code, new TID("t1")).getSubject().getValue());

			// This is longer than the first code's 1 s lifetime but far shorter than the 60 s of
			// the others.
			Thread.sleep(1100L);
			assertNull(codes.get(code, null));
			// remove returns the authorisation it removed.
			assertEquals("carol", codes.remove(code, new TID("t1")).getSubject().getValue());
			assertNull(codes.get(code, new TID("t1")));
			assertNotNull(codes.get(other, null));
		}
	}
}
