/*
 * Checks refresh tokens in two identifier formats: the current one from
 * IdentifierRefreshTokenCodec.generate, which uses the tenant's keys, and the legacy one from
 * LegacyRefreshTokenCodec, which takes no tenant. Both must be detected as IDENTIFIER encoded.
 * Both must decrypt through decryptWithLegacySupport to the same subject, actor, client and
 * secret, and both must give up their secret through decodeSecret. Only the current format carries
 * the JWK thumbprint. Altered or malformed values must raise CodecException.
 */
package com.nimbusds.authzstore.codecs;

import static org.junit.Assert.*;

import com.nimbusds.authzstore.StoreCallsExample;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Identifier and legacy refresh tokens, with the keys of the tenant as {@link StoreCallsExample} starts it. */
public class IdentifierRefreshTokenCodecTest {

	@Test
	public void currentAndLegacyFormatsDecodeAndTamperingFails() throws Exception {
		Subject sub = new Subject("rt-alice");
		Actor act = new Actor(new Subject("rt-admin"));
		ClientID cid = new ClientID("rt-client");
		// The secret is sized by the codec's own constant, so it has the length the codec writes
		// and reads.
		Secret secret = new Secret(IdentifierRefreshTokenCodec.SECRET_BYTE_LENGTH);
		JWKThumbprintConfirmation jkt = new JWKThumbprintConfirmation(Base64URL.encode(new byte[32]));
		try (StoreCallsExample example = new StoreCallsExample()) {
			RefreshToken rt = IdentifierRefreshTokenCodec.generate(sub, act, cid, jkt, secret, example.tenantCtx);
			RefreshToken legacy = LegacyRefreshTokenCodec.encodeRefreshToken(sub, act, cid, secret);
			for (RefreshToken token : new RefreshToken[]{rt, legacy}) {
				assertEquals(TokenEncoding.IDENTIFIER, RefreshTokenEncodingDetector.detectEncoding(token));
				IdentifierRefreshTokenCodec.Parts p = IdentifierRefreshTokenCodec.decryptWithLegacySupport(token, example.tenantCtx);
				// The legacy format carries no thumbprint, so null is expected in that position
				// for it.
				assertEquals(Arrays.asList(sub, act, cid, token == rt ? jkt : null, secret), Arrays.asList(p.getSubject(), p.getActor(), p.getClientID(), p.getJWKThumbprintConfirmation(), p.getSecret()));
				assertEquals(secret, IdentifierRefreshTokenCodec.decodeSecret(token));
			}
			// generate accepts a null actor and a null thumbprint, and decryption gives the actor
			// back as null.
			assertNull(IdentifierRefreshTokenCodec.decryptWithLegacySupport(IdentifierRefreshTokenCodec.generate(sub, null, cid, null, secret, example.tenantCtx), example.tenantCtx).getActor());
			assertEquals(secret, IdentifierRefreshTokenCodec.decodeSecret(LegacyRefreshTokenCodec.encodeRefreshToken(sub, null, cid, secret)));

			// The current token's first dot-separated part is the ciphertext. The second part is
			// the secret, which decodeSecret reads without decrypting.
			String cipherText = rt.getValue().split("\\.")[0];
			// Swapping the first character for another Base64URL letter changes the ciphertext,
			// and decryption must detect the change.
			String flipped = (cipherText.charAt(0) == 'A' ? 'B' : 'A') + cipherText.substring(1);
			// The bad values are: the right ciphertext with another 16-byte secret, altered
			// ciphertext with the right secret, an empty first part, and three fixed strings with
			// an empty middle part, an empty first part, or a fourth part.
			for (String bad : List.of(cipherText + "." + new Secret(16).getValue(), flipped + "." + secret.getValue(), "." + secret.getValue(),
				"cnQ..c2VjcmV0", ".Y2lk.c2VjcmV0", "cnQ.Y2lk.c2VjcmV0. ")) {
				assertThrows(bad, CodecException.class, () -> IdentifierRefreshTokenCodec.decryptWithLegacySupport(new RefreshToken(bad), example.tenantCtx));
			}
			// decodeSecret needs a dot delimiter and refuses a value without one.
			assertThrows(CodecException.class, () -> IdentifierRefreshTokenCodec.decodeSecret(new RefreshToken("no-delimiter")));
		}
	}
}
