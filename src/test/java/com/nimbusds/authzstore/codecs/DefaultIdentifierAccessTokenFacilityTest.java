/*
 * Checks that an identifier access token issued by the store is a key and an HMAC joined by a dot,
 * that it decodes back to that key, and that every altered form of it is refused. The facility is
 * reached by casting the store to AbstractAuthorizationStore, so the test relies on the store from
 * StoreCallsExample being of that type.
 */
package com.nimbusds.authzstore.codecs;

import static org.junit.Assert.*;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.StoreCallsExample;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.impl.AbstractAuthorizationStore;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;

import org.junit.Test;

/** The identifier access token HMAC check, on the store and tenant as {@link StoreCallsExample} starts them. */
public class DefaultIdentifierAccessTokenFacilityTest {

	@Test
	public void tokenWithChangedIdentifierOrHMACIsRejected() throws Exception {
		try (StoreCallsExample example = new StoreCallsExample()) {
			IdentifierAccessTokenFacility facility = ((AbstractAuthorizationStore) example.store).getIdentifierAccessTokenFacility();
			Authorization authz = StoreCallsExample.authorization("id-alice", "id-client");
			authz.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);
			String token = example.store.createAccessToken(authz, new TokenBinding(), new TokenEncoderSPIContext(), example.tenantCtx).getValue();
			// The first part is the value decode returns, and the second is the HMAC checked
			// against it.
			String key = token.split("\\.")[0], hmac = token.split("\\.")[1];
			assertEquals(key, facility.decode(new BearerAccessToken(token), example.tenantCtx).getValue());

			String otherKey = Base64URL.encode(new byte[16]).toString();
			// The variants are: a different sixteen-byte key with the right HMAC, the right key
			// with a wrong HMAC, extra text after the HMAC, no HMAC part, an empty HMAC, an empty
			// key, and a third part. Each one must raise TokenDecodeException.
			for (String changed : new String[]{otherKey + "." + hmac, key + "." + otherKey, key + "." + hmac + "AA", key, key + ".", "." + hmac, token + ".x"}) {
				assertThrows(changed, TokenDecodeException.class, () -> facility.decode(new BearerAccessToken(changed), example.tenantCtx));
			}
		}
	}
}
