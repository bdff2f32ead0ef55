/*
 * Checks TokenAudienceCheck against a requested audience. With no requested audience, or for a
 * token without an audience list, apply returns the same object. For a token that lists the
 * audience among others, apply returns a copy with only that audience. For a token that does not
 * list it, apply returns null and runs the failure callback once. test gives the same verdict
 * without running the callback.
 */
package com.nimbusds.authzstore.impl;

import static org.junit.Assert.*;

import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TokenAudienceCheckTest {

	@Test
	public void requestedAudienceMustMatchAndNarrowsTheTokenAudience() {
		Audience api = new Audience("https://api.example.com"), other = new Audience("https://other.example.com");
		AccessTokenAuthorization unrestricted = new MutableAccessTokenAuthorization();
		AccessTokenAuthorization both = new MutableAccessTokenAuthorization().withAudienceList(Audience.create(other.getValue(), api.getValue()));
		AccessTokenAuthorization single = new MutableAccessTokenAuthorization().withAudienceList(api.toSingleAudienceList());
		AtomicInteger fails = new AtomicInteger();

		assertSame(both, new TokenAudienceCheck(null).apply(both, fails::incrementAndGet));
		assertSame(unrestricted, new TokenAudienceCheck(api).apply(unrestricted, fails::incrementAndGet));
		assertSame(single, new TokenAudienceCheck(api).apply(single, fails::incrementAndGet));
		// The narrowed result holds only the requested audience.
		assertEquals(api.toSingleAudienceList(), new TokenAudienceCheck(api).apply(both, fails::incrementAndGet).getAudienceList());
		// The original still has both audiences, so narrowing worked on a copy.
		assertEquals(2, both.getAudienceList().size());
		assertEquals(0, fails.get());

		assertNull(new TokenAudienceCheck(other).apply(single, fails::incrementAndGet));
		assertFalse(new TokenAudienceCheck(other).test(single));
		// Only the apply call counted a failure; test did not run the callback.
		assertEquals(1, fails.get());
	}
}
