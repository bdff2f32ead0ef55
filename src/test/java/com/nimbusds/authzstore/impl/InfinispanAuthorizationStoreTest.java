package com.nimbusds.authzstore.impl;

import static org.junit.Assert.*;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.StoreCallsExample;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.net.URI;

import org.junit.Test;

/** The PKCE rule of the code exchange (RFC 7636 4.6), on the store as {@link StoreCallsExample} starts it. */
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
				authz.setCodeChallenge(CodeChallenge.compute(method != null ? method : CodeChallengeMethod.PLAIN, VERIFIER));
				authz.setCodeChallengeMethod(method);
				AuthorizationCode code = example.store.putAndGetAuthorizationCode(authz, example.tenantCtx);
				// the S256 hash of the verifier is the challenge itself for S256, a wrong verifier for plain
				for (CodeVerifier wrong : new CodeVerifier[]{null, new CodeVerifier(CodeChallenge.compute(CodeChallengeMethod.S256, VERIFIER).getValue()), new CodeVerifier(VERIFIER.getValue() + "x")}) {
					assertNull(method + " " + wrong, exchange(example, code, wrong));
				}
				assertNotNull(String.valueOf(method), exchange(example, code, VERIFIER));
				assertNull(exchange(example, code, VERIFIER));
			}
			AuthorizationCode noChallenge = example.store.putAndGetAuthorizationCode(StoreCallsExample.authorization("pkce-alice", CLIENT.getValue()), example.tenantCtx);
			assertNull(exchange(example, noChallenge, VERIFIER));
			assertNotNull(exchange(example, noChallenge, null));
		}
	}

	private static Tokens exchange(final StoreCallsExample example, final AuthorizationCode code, final CodeVerifier verifier) {
		return example.store.exchange(CLIENT, new AuthorizationCodeGrant(code, CB, verifier), new TokenBinding(), new TokenEncoderSPIContext(), example.tenantCtx);
	}
}
