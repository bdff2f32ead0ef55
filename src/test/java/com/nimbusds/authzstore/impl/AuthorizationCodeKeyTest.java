/*
 * Checks the two string forms of AuthorizationCodeKey. The first is the stored form, which packs
 * the code key and grant type and must decode back to an equal key. The second is the JSON form,
 * which parse reads back. With no grant type, the stored form is the Base64URL code key alone, and
 * a key with a grant type never equals one without.
 */
package com.nimbusds.authzstore.impl;

import static org.junit.Assert.*;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.Pair;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;

import org.junit.Test;

public class AuthorizationCodeKeyTest {

	@Test
	public void storedKeyAndJSONFormsRoundTrip() throws Exception {
		Base64URL code = Base64URL.encode("code-key-123");
		GrantType other = new GrantType("urn:openid:params:grant-type:ciba");
		for (AuthorizationCodeKey key : new AuthorizationCodeKey[]{new AuthorizationCodeKey(code, null), new AuthorizationCodeKey(code, other, new TID("t1"))}) {
			Pair<Base64URL, GrantType> decoded = AuthorizationCodeKey.decodeCodeKeyAndGrantType(key.getEncodedCodeKeyAndGrantType());
			// The tenant is not part of the stored form, so it is taken from the original key.
			assertEquals(key, new AuthorizationCodeKey(decoded.getLeft(), decoded.getRight(), key.getTenantID()));
		}
		assertEquals(code.toString(), new AuthorizationCodeKey(code, null).getEncodedCodeKeyAndGrantType());
		assertNotEquals(new AuthorizationCodeKey(code, null), new AuthorizationCodeKey(code, other, null));

		for (AuthorizationCodeKey key : new AuthorizationCodeKey[]{new AuthorizationCodeKey(code, null), new AuthorizationCodeKey(code, new TID("t1"))}) {
			assertEquals(key, AuthorizationCodeKey.parse(key.toJSONString()));
			// toJSONString gives the same text as the JSON array form.
			assertEquals(key.toJSONArray().toJSONString(), key.toJSONString());
		}
		// parse must refuse an empty array, an array holding a number, a JSON object and
		// unterminated JSON.
		for (String bad : new String[]{"[]", "[1]", "{\"k\":\"v\"}", "[\"abc\""}) {
			assertThrows(bad, ParseException.class, () -> AuthorizationCodeKey.parse(bad));
		}
	}
}
