/*
 * Runs each StoreCallsExample call as a test and adds edge cases around them. All tests use one
 * store, started before the first test and stopped after the last, and share its single tenant
 * context.
 */
package com.nimbusds.authzstore;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.time.Instant;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The store calls of co-deployed callers, through the store as {@link StoreCallsExample} starts it. */
public class StoreCallsTest {

	private static final Audience API = new Audience("https://api.example.com");

	private static StoreCallsExample example;

	@BeforeClass
	public static void start() throws Exception {
		example = new StoreCallsExample();
	}

	@AfterClass
	public static void stop() {
		example.close();
	}

	@Test
	public void revokeAuthorizationCode() {
		assertEquals(new ClientID("client-1"), example.revokeCode().getClientID());
	}

	@Test
	public void deleteRefreshTokenForLongLivedAuthorization() {
		assertNull(example.deleteRefreshToken().getRefreshToken());
	}

	@Test
	public void getRevocationsAndClearData() {
		// The test expects exactly one journal entry from the call.
		assertEquals(1, example.revocationsAndClearData().size());
	}

	@Test
	public void accessTokenIssueEventConsumer() {
		assertEquals("dave", example.issueEvent().getClaim("sub"));
	}

	@Test
	public void longLivedAuthorizationWithoutRefreshTokenAndItsAccessToken() {
		assertNotNull(example.longLivedAccessToken(API));
	}

	@Test
	public void expendedTokenRegistry() {
		assertFalse(example.expendedToken().isEmpty());
	}

	@Test
	public void codeWithWrongHMACIsNotRevoked() {
		// Two codes for the same authorisation; the second one serves only for the part after its
		// dot.
		AuthorizationCode code = example.store.putAndGetAuthorizationCode(StoreCallsExample.authorization("alice", "client-1"), example.tenantCtx);
		String otherHMAC = example.store.putAndGetAuthorizationCode(StoreCallsExample.authorization("alice", "client-1"), example.tenantCtx).getValue().split("\\.")[1];
		// The forged code joins the first part of one code with the HMAC part of the other.
		AuthorizationCode forged = new AuthorizationCode(code.getValue().split("\\.")[0] + "." + otherHMAC);
		// Neither revoke nor get accepts the forged code, and the real one stays stored.
		assertNull(example.store.revokeAuthorizationCode(forged, example.tenantCtx));
		assertNull(example.store.get(forged, example.tenantCtx));
		assertNotNull(example.store.get(code, example.tenantCtx));
	}

	@Test
	public void unknownAndShortLivedRefreshTokensAreNotDeleted() {
		// A refresh token the store never issued gives null.
		assertNull(example.store.deleteRefreshTokenForLongLivedAuthorization(new RefreshToken(UUID.randomUUID().toString()), example.tenantCtx));
		Authorization shortLived = StoreCallsExample.authorization("frank", "client-6");
		shortLived.setIssuesRefreshToken(true);
		RefreshToken refreshToken = example.store.putAndGetTokens(shortLived, new TokenBinding(), new TokenEncoderSPIContext(), example.tenantCtx).getRefreshToken();
		assertNotNull(example.store.get(refreshToken, null, example.tenantCtx));
		// The refresh token of a short-lived authorisation resolves, yet deletion refuses it and
		// returns null.
		assertNull(example.store.deleteRefreshTokenForLongLivedAuthorization(refreshToken, example.tenantCtx));
	}

	@Test
	public void longLivedPutRejectsRefreshTokenIssue() {
		Authorization authz = StoreCallsExample.authorization("grace", "client-7");
		authz.setLongLived(true);
		authz.setIssuesRefreshToken(true);
		// A long-lived authorisation that asks for a refresh token is rejected by put, and nothing
		// is stored for the pair.
		assertThrows(IllegalArgumentException.class, () -> example.store.put(authz, example.tenantCtx));
		assertNull(example.store.get(new Subject("grace"), new ClientID("client-7"), example.tenantCtx));
	}

	@Test
	public void inspectionForAnotherAudienceFails() {
		AccessTokenWithMetadata accessToken = example.longLivedAccessToken(API);
		// A different audience makes inspection return null, while a null audience still gets the
		// authorisation.
		assertNull(example.store.inspect(accessToken, false, new Audience("https://other.example.com"), example.tenantCtx));
		assertNotNull(example.store.inspect(accessToken, false, null, example.tenantCtx));
	}

	@Test
	public void expendedTokenExpiresWithItsToken() throws InterruptedException {
		ExpendedTokenKey soon = ExpendedTokenKey.ofAccessToken(new BearerAccessToken(UUID.randomUUID().toString()));
		ExpendedTokenKey past = ExpendedTokenKey.ofAccessToken(new BearerAccessToken(UUID.randomUUID().toString()));
		// One entry expires 1.9 s after it is put and the other five seconds before, both with a
		// null tenant ID.
		example.expendedTokens.put(soon, ExpendedTokenType.ACCESS_TOKEN, Instant.now().plusMillis(1900), null, null);
		example.expendedTokens.put(past, ExpendedTokenType.ACCESS_TOKEN, Instant.now().minusSeconds(5), null, null);
		assertTrue(example.expendedTokens.isExpended(soon, ExpendedTokenType.ACCESS_TOKEN, null, null));
		// The check function (ts, previousTs) -> false makes even a live entry read as not
		// expended.
		assertFalse(example.expendedTokens.isExpended(soon, ExpendedTokenType.ACCESS_TOKEN, (ts, previousTs) -> false, null));
		// After 1.1 s, neither entry is expected to read as expended.
		Thread.sleep(1100);
		assertFalse(example.expendedTokens.isExpended(past, ExpendedTokenType.ACCESS_TOKEN, null, null));
		assertFalse(example.expendedTokens.isExpended(soon, ExpendedTokenType.ACCESS_TOKEN, null, null));
	}
}
