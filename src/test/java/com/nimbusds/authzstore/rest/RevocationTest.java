/*
 * Revokes authorizations through the revocation endpoint by access token, refresh token, subject
 * and client pair, subject, actor or client. Inspection or listing then checks that nothing of
 * them is left. A single revocation answers 200 with the revoked authorization or 204 with no
 * body. The revocations by subject and by client answer with a JSON object, and the revocation by
 * actor answers with a JSON array.
 */
package com.nimbusds.authzstore.rest;

import static com.nimbusds.authzstore.rest.RestCalls.*;
import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Test;

public class RevocationTest {

	/**
	 * Sets lng and irt to true, so the token response also carries a refresh token; extra goes in
	 * after irt and must start with a comma when not empty.
	 */
	private static JSONObject longLived(final String sub, final String cid, final String extra) throws Exception {
		return tokens("{\"sub\":\"" + sub + "\",\"cid\":\"" + cid + "\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true" + extra + "}");
	}

	@Test
	public void byIdentifierAccessTokenRevokesTheAuthorization() throws Exception {
		JSONObject tokens = longLived("rev-a", "rev-c1", ",\"ate\":\"IDENTIFIER\"");
		HttpResponse<String> r = form("/revocation", "access_token", (String) tokens.get("access_token"));
		assertEquals(200, r.statusCode());
		assertEquals("rev-a", ((JSONObject) json(r)).get("sub"));
		// Revoking by access token removes the whole authorization, so its refresh token is gone
		// as well.
		assertEquals(404, form("/inspection", "access_token", (String) tokens.get("access_token")).statusCode());
		assertEquals(404, form("/inspection", "refresh_token", (String) tokens.get("refresh_token")).statusCode());
	}

	@Test
	public void bySelfContainedAccessTokenOfShortLivedAuthorization() throws Exception {
		String at = (String) tokens("{\"sub\":\"rev-b\",\"cid\":\"rev-c1\",\"scp\":[\"openid\"]}").get("access_token");
		// A short-lived authorization's self-contained token answers 204 rather than 200 with a
		// body, yet a later inspection still gives 404.
		assertEquals(204, form("/revocation", "access_token", at).statusCode());
		assertEquals(404, form("/inspection", "access_token", at).statusCode());
	}

	@Test
	public void byRefreshToken() throws Exception {
		JSONObject tokens = longLived("rev-c", "rev-c1", "");
		HttpResponse<String> r = form("/revocation", "refresh_token", (String) tokens.get("refresh_token"));
		assertEquals(200, r.statusCode());
		assertEquals(404, form("/inspection", "refresh_token", (String) tokens.get("refresh_token")).statusCode());
		assertEquals(404, form("/inspection", "access_token", (String) tokens.get("access_token")).statusCode());
	}

	@Test
	public void bySubjectAndClientThenNothingLeft() throws Exception {
		longLived("rev-d", "rev-c1", "");
		String body = "subject=rev-d&client_id=rev-c1";
		HttpResponse<String> r = WebApp.call("POST", "/revocation", "application/x-www-form-urlencoded", body);
		assertEquals(200, r.statusCode());
		assertEquals("rev-d", ((JSONObject) json(r)).get("sub"));
		// Repeating the same revocation finds nothing and answers 204.
		assertEquals(204, WebApp.call("POST", "/revocation", "application/x-www-form-urlencoded", body).statusCode());
	}

	@Test
	public void bySubjectKeyedByClient() throws Exception {
		String at = (String) longLived("rev-e", "rev-c1", "").get("access_token");
		longLived("rev-e", "rev-c2", "");
		// Revocation by subject answers with an object keyed by client ID, one member per revoked
		// authorization.
		JSONObject revoked = (JSONObject) json(form("/revocation", "subject", "rev-e"));
		assertEquals(2, revoked.size());
		assertTrue(revoked.containsKey("rev-c1") && revoked.containsKey("rev-c2"));
		assertEquals(404, form("/inspection", "access_token", at).statusCode());
		// Afterwards the listing by subject is an empty object.
		assertEquals("{}", get("/authorizations?subject=rev-e").trim());
	}

	@Test
	public void byActorAsArray() throws Exception {
		longLived("rev-f", "rev-c3", ",\"act\":{\"sub\":\"rev-actor\"}");
		longLived("rev-g", "rev-c3", ",\"act\":{\"sub\":\"rev-actor\"}");
		// Revocation by actor answers with an array instead, and the listing by actor becomes an
		// empty array.
		JSONArray revoked = (JSONArray) json(form("/revocation", "actor", "rev-actor"));
		assertEquals(2, revoked.size());
		assertEquals("[]", get("/authorizations?actor=rev-actor").trim());
	}

	@Test
	public void byClientKeyedBySubject() throws Exception {
		longLived("rev-h", "rev-c4", "");
		String at = (String) longLived("rev-i", "rev-c4", ",\"ate\":\"IDENTIFIER\"").get("access_token");
		// Revocation by client answers with an object keyed by subject.
		JSONObject revoked = (JSONObject) json(form("/revocation", "client_id", "rev-c4"));
		assertTrue(revoked.containsKey("rev-h") && revoked.containsKey("rev-i"));
		assertEquals(404, form("/inspection", "access_token", at).statusCode());
	}
}
