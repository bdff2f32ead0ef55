/*
 * Checks three store rules. First, code exchange checks PKCE: with a plain challenge, an S256
 * challenge, or a challenge whose method is unset, only the right verifier works, and each code
 * works once; a code without a challenge refuses any verifier. Second, two concurrent exchanges of
 * one code yield tokens only once; this is forced by an Infinispan listener that runs a second
 * exchange inside the first exchange's read. Third, inspecting an access token throws when the
 * revocation journal cannot be read.
 */
package com.nimbusds.authzstore.impl;

import static org.junit.Assert.*;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.StoreCallsExample;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.impl.revocation.RevocationJournal;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryVisited;
import org.infinispan.notifications.cachelistener.event.CacheEntryVisitedEvent;
import org.junit.Test;

/** The code exchange and revocation check rules, on the store as {@link StoreCallsExample} starts it. */
public class InfinispanAuthorizationStoreTest {

	private static final URI CB = URI.create("https://app.example/cb");

	private static final ClientID CLIENT = new ClientID("pkce-client");

	private static final CodeVerifier VERIFIER = new CodeVerifier("pkce-verifier-0123456789-0123456789-0123456789");

	@Test
	public void codeExchangeChecksPlainAndS256ChallengesAndDefaultsToPlain() throws Exception {
		try (StoreCallsExample example = new StoreCallsExample()) {
			for (CodeChallengeMethod method : new CodeChallengeMethod[]{CodeChallengeMethod.PLAIN, CodeChallengeMethod.S256, null}) {
				Authorization authz = StoreCallsExample.authorization("pkce-alice", CLIENT.getValue());
				authz.setRedirectionURI(CB);
				// With the method unset, the challenge is still computed as plain, so the store
				// must default to plain to accept the verifier.
				authz.setCodeChallenge(CodeChallenge.compute(method != null ? method : CodeChallengeMethod.PLAIN, VERIFIER));
				authz.setCodeChallengeMethod(method);
				AuthorizationCode code = example.store.putAndGetAuthorizationCode(authz, example.tenantCtx);
				// the S256 hash of the verifier is the challenge itself for S256, a wrong verifier for plain
				for (CodeVerifier wrong : new CodeVerifier[]{null, new CodeVerifier(CodeChallenge.compute(CodeChallengeMethod.S256, VERIFIER).getValue()), new CodeVerifier(VERIFIER.getValue() + "x")}) {
					// A refused verifier makes exchange return null, not throw, and leaves the
					// code usable for the right verifier afterwards.
					assertNull(method + " " + wrong, exchange(example, code, wrong));
				}
				assertNotNull(String.valueOf(method), exchange(example, code, VERIFIER));
				// The code was used by the exchange just before, so a second exchange with the
				// same verifier is refused.
				assertNull(exchange(example, code, VERIFIER));
			}
			AuthorizationCode noChallenge = example.store.putAndGetAuthorizationCode(StoreCallsExample.authorization("pkce-alice", CLIENT.getValue()), example.tenantCtx);
			// A code issued without a challenge refuses a verifier and is exchanged only without
			// one.
			assertNull(exchange(example, noChallenge, VERIFIER));
			assertNotNull(exchange(example, noChallenge, null));
		}
	}

	/** Runs another request once, right after the first read of a code map entry. */
	@Listener
	public static class SecondRequest {

		/**
		 * Cleared on first use, so the reads made by the nested exchange do not start yet another
		 * one.
		 */
		private Runnable request;

		SecondRequest(final Runnable request) {
			this.request = request;
		}

		@CacheEntryVisited
		public void visited(final CacheEntryVisitedEvent<?, ?> event) {
			// The field is read into a local and cleared before running. The run then raises
			// further visited events that find the field null, which stops recursion.
			Runnable r = request;
			// Infinispan fires a visited event before and after each read, and only the event
			// after the read is used.
			if (! event.isPre() && r != null) {
				request = null;
				r.run();
			}
		}
	}

	@Test
	public void concurrentExchangesOfOneCodeGiveOneTokenSet() throws Exception {
		try (StoreCallsExample example = new StoreCallsExample()) {
			AuthorizationCode code = example.store.putAndGetAuthorizationCode(StoreCallsExample.authorization("race-alice", CLIENT.getValue()), example.tenantCtx);
			List<Tokens> second = new ArrayList<>();
			// The listener on the code map runs the second exchange right after the first exchange
			// reads the code entry.
			example.cacheManager.getCache(AuthorizationCodeMap.MAP_NAME).addListener(new SecondRequest(() -> second.add(exchange(example, code, null))));
			// The nested exchange finishes first and wins the code. The outer exchange, which had
			// already read the entry, must then get null.
			Tokens first = exchange(example, code, null);
			assertNotNull(second.get(0));
			assertNull(first);
		}
	}

	@Test
	public void accessTokenIsNotPassedWhenTheRevocationJournalCannotBeRead() throws Exception {
		try (StoreCallsExample example = new StoreCallsExample()) {
			AccessTokenWithMetadata token = example.store.createAccessToken(StoreCallsExample.authorization("journal-alice", CLIENT.getValue()), new TokenBinding(), new TokenEncoderSPIContext(), example.tenantCtx);
			// While the journal cache is running, the token inspects as valid.
			assertNotNull(example.store.inspect(token, false, null, example.tenantCtx));
			// Stopping the journal's cache makes later reads of it fail.
			example.cacheManager.getCache(RevocationJournal.MAP_NAME).stop();
			assertThrows(StoreException.class, () -> example.store.inspect(token, false, null, example.tenantCtx));
		}
	}

	/**
	 * Uses the fixed client and redirect URI, with a new binding and encoder context each call.
	 * The tests read a null result as a refused exchange.
	 */
	private static Tokens exchange(final StoreCallsExample example, final AuthorizationCode code, final CodeVerifier verifier) {
		return example.store.exchange(CLIENT, new AuthorizationCodeGrant(code, CB, verifier), new TokenBinding(), new TokenEncoderSPIContext(), example.tenantCtx);
	}
}
