/*
 * Creates authorizations through the RestCalls helpers, then posts the codes and tokens to the
 * inspection endpoint and checks that it answers with the authorization or token claims. A code
 * stays valid after inspection. An access token can be revoked with the revoke query flag.
 * Tampered or unknown tokens answer 404.
 */
package com.nimbusds.authzstore.rest;

import static com.nimbusds.authzstore.rest.RestCalls.*;
import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;

import org.junit.Test;

public class InspectionTest {

	@Test
	public void inspectsCodeWithoutConsumingIt() throws Exception {
		String code = code("{\"sub\":\"insp-alice\",\"cid\":\"insp-c1\",\"scp\":[\"openid\"]}");
		// Two rounds: a second 200 proves that inspection doesn't consume the code.
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> r = form("/inspection", "code", code);
			assertEquals(200, r.statusCode());
			assertEquals("insp-alice", ((JSONObject) json(r)).get("sub"));
		}
	}

	@Test
	public void inspectsIdentifierAccessTokenAndRevokesItOnRequest() throws Exception {
		String at = (String) tokens("{\"sub\":\"insp-bob\",\"cid\":\"insp-c1\",\"scp\":[\"openid\"],\"ate\":\"IDENTIFIER\"}").get("access_token");
		HttpResponse<String> r = form("/inspection", "access_token", at);
		assertEquals(200, r.statusCode());
		assertEquals("insp-bob", ((JSONObject) json(r)).get("sub"));
		// With revoke=true the inspection still answers 200, but the next plain inspection finds
		// nothing and gives 404.
		assertEquals(200, form("/inspection?revoke=true", "access_token", at).statusCode());
		assertEquals(404, form("/inspection", "access_token", at).statusCode());
	}

	@Test
	public void inspectsSelfContainedAccessToken() throws Exception {
		String at = (String) tokens("{\"sub\":\"insp-carol\",\"cid\":\"insp-c2\",\"scp\":[\"openid\"],\"ate\":\"SELF_CONTAINED\",\"atc\":true}").get("access_token");
		// Five dot-separated parts is the JWE compact form, so atc set to true here yields an
		// encrypted token.
		assertEquals(5, at.split("\\.").length); // encrypted JWT
		HttpResponse<String> r = form("/inspection", "access_token", at);
		assertEquals(200, r.statusCode());
		JSONObject claims = (JSONObject) json(r);
		assertEquals("insp-carol", claims.get("sub"));
		assertEquals("insp-c2", claims.get("cid"));
		assertNotNull(claims.get("exp"));
	}

	@Test
	public void refusesSelfContainedAccessTokenWithCharacterOutsideAlphabet() throws Exception {
		String at = (String) tokens("{\"sub\":\"insp-erin\",\"cid\":\"insp-c2\",\"scp\":[\"openid\"],\"ate\":\"SELF_CONTAINED\"}").get("access_token");
		// Index just after the last dot; two characters outside the base64url alphabet are
		// inserted four characters into that last part.
		int sig = at.lastIndexOf('.') + 1;
		HttpResponse<String> r = form("/inspection", "access_token", at.substring(0, sig + 4) + "!*" + at.substring(sig + 4));
		assertEquals(404, r.statusCode());
		assertEquals("invalid_access_token", ((JSONObject) json(r)).get("error"));
	}

	@Test
	public void inspectsRefreshToken() throws Exception {
		String rt = (String) tokens("{\"sub\":\"insp-dave\",\"cid\":\"insp-c3\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true}").get("refresh_token");
		HttpResponse<String> r = form("/inspection", "refresh_token", rt);
		assertEquals(200, r.statusCode());
		JSONObject authz = (JSONObject) json(r);
		assertEquals("insp-dave", authz.get("sub"));
		// The inspected authorization holds the refresh token as its rft member.
		assertEquals(rt, authz.get("rft"));
	}
}
