/*
 * Checks self-contained refresh tokens that RefreshTokenFactory provisions for short-lived
 * authorisations. Such a token decrypts through SelfContainedRefreshTokenCodec back to the whole
 * authorisation and the bound JWK thumbprint, and the store resolves it from the token alone. A
 * token with a changed character fails to decrypt, and the store returns null for it. An expired
 * token still decrypts, but the store returns null, so the lifetime is enforced in the store's
 * lookup and not in the codec.
 */
package com.nimbusds.authzstore.codecs;

import static org.junit.Assert.*;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.authzstore.StoreCallsExample;
import com.nimbusds.authzstore.impl.RefreshTokenFactory;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Self-contained refresh tokens of short-lived authorisations, provisioned and read back by the store started as {@link StoreCallsExample} starts it. */
public class SelfContainedRefreshTokenCodecTest {

	/**
	 * Sets refresh tokens on, rotation off, a 3600 s refresh token lifetime and a 600 s access
	 * token lifetime. The issue date is truncated to whole seconds, which is the precision the
	 * round-trip checks below compare.
	 */
	private static Authorization shortLived(final Instant issued) {
		Authorization authz = StoreCallsExample.authorization("scrt-alice", "scrt-client");
		authz.setIssuesRefreshToken(true);
		authz.setRotatesRefreshToken(Optional.of(false));
		authz.setRefreshTokenLifetime(3600L);
		authz.setAccessTokenLifetime(600L);
		authz.setIssueDate(issued.truncatedTo(ChronoUnit.SECONDS));
		return authz;
	}

	@Test
	public void tokenRoundTripsAndTamperedOrExpiredTokenIsRejected() throws Exception {
		try (StoreCallsExample example = new StoreCallsExample()) {
			Authorization authz = shortLived(Instant.now());
			JWKThumbprintConfirmation jkt = new JWKThumbprintConfirmation(Base64URL.encode(new byte[32]));
			RefreshToken rt = RefreshTokenFactory.provisionForShortLivedAuthorization(authz, jkt, example.tenantCtx);
			assertEquals(TokenEncoding.SELF_CONTAINED, RefreshTokenEncodingDetector.detectEncoding(rt));
			// Provisioning the same authorisation and thumbprint twice gives different tokens, so
			// the encryption is not deterministic.
			assertNotEquals(rt, RefreshTokenFactory.provisionForShortLivedAuthorization(authz, jkt, example.tenantCtx));

			// decrypt puts the token's thumbprint into this holder and returns the record
			// separately.
			AtomicReference<JWKThumbprintConfirmation> jktHolder = new AtomicReference<>();
			AuthorizationRecord rec = SelfContainedRefreshTokenCodec.decrypt(rt, jktHolder, example.tenantCtx);
			assertEquals(jkt, jktHolder.get());
			// Comparing the JSON forms checks that every field of the authorisation survives the
			// round trip, not only the subject and client.
			assertEquals(authz.toJSONObject(), new BaseAuthorization(rec).toJSONObject());
			assertEquals(rt, rec.getRefreshToken());
			// The record's refresh token issue date is taken from the authorisation's issue date.
			assertEquals(authz.getIssueDate(), rec.getRefreshTokenIssueDate());
			assertNotNull(example.store.get(rt, null, example.tenantCtx));

			// Changing the first character of the fourth dot-separated part alters the encrypted
			// content while keeping the token's shape.
			String[] parts = rt.getValue().split("\\.");
			parts[3] = (parts[3].charAt(0) == 'A' ? 'B' : 'A') + parts[3].substring(1);
			RefreshToken tampered = new RefreshToken(String.join(".", parts));
			assertThrows(CodecException.class, () -> SelfContainedRefreshTokenCodec.decrypt(tampered, null, example.tenantCtx));
			// The store returns null, and does not throw, for a token the codec cannot decrypt.
			assertNull(example.store.get(tampered, null, example.tenantCtx));

			// The token was issued 3601 s ago with a 3600 s lifetime, so it expired one second
			// ago.
			RefreshToken expired = RefreshTokenFactory.provisionForShortLivedAuthorization(shortLived(Instant.now().minusSeconds(3601)), null, example.tenantCtx);
			assertNotNull(SelfContainedRefreshTokenCodec.decrypt(expired, null, example.tenantCtx));
			assertNull(example.store.get(expired, null, example.tenantCtx));
		}
	}
}
