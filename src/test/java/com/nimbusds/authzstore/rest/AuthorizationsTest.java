/*
 * Drives the /authorizations endpoint through WebApp.call. JSON posts create authorizations and
 * return either a code or tokens, or import a record with 204 and no body. Form posts exchange a
 * code or a refresh token, GET looks records up or lists them, and PUT updates them. The post,
 * form, obj and enc helpers build requests and parse answers. Each test uses its own t10a- subject
 * and client IDs, so the lookups in one test are not affected by records another test creates.
 */
package com.nimbusds.authzstore.rest;

import static org.junit.Assert.*;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;

/**
 * POST, GET and PUT /authorizations through the web application.
 */
public class AuthorizationsTest {

	/**
	 * Content types for the JSON requests and for the form-encoded token exchanges.
	 */
	private static final String JSON = "application/json", FORM = "application/x-www-form-urlencoded";

	/**
	 * The query string is appended as given, so it must be empty or start with "?".
	 */
	private static HttpResponse<String> post(final String query, final String json) throws Exception {
		return WebApp.call("POST", "/authorizations" + query, JSON, json);
	}

	/**
	 * Form posts never carry a query string; values in the body must be escaped by the caller with
	 * enc.
	 */
	private static HttpResponse<String> form(final String body) throws Exception {
		return WebApp.call("POST", "/authorizations", FORM, body);
	}

	/**
	 * The cast means a body that is not a JSON object throws ClassCastException, so this is used
	 * only where an object is expected.
	 */
	private static JSONObject obj(final HttpResponse<String> r) {
		return (JSONObject) JSONValue.parse(r.body());
	}

	private static String enc(final String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	public void codeIsExchangedOnceWithClientRedirectURIAndPKCEVerifier() throws Exception {
		String verifier = "t10a-verifier-0123456789-0123456789-0123456789";
		// S256 challenge: the SHA-256 digest of the ASCII verifier, base64url-encoded without
		// padding, as in RFC 7636.
		String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
			MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
		// Without a return parameter the 200 body is the authorization code itself as plain text.
		HttpResponse<String> r = post("", "{\"sub\":\"t10a-code\",\"cid\":\"t10a-c\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true," +
			"\"rur\":\"https://app.example/cb\",\"cch\":\"" + challenge + "\",\"ccm\":\"S256\"}");
		assertEquals(200, r.statusCode());
		// The code is escaped because it goes back into a form body and may contain reserved
		// characters.
		String code = enc(r.body()), rur = "&redirect_uri=" + enc("https://app.example/cb");

		// Leaving out client_id gives 400, a different answer from the 404 of the wrong values
		// below.
		assertEquals(400, form("code=" + code + rur + "&code_verifier=" + verifier).statusCode());
		// Each variant gets exactly one thing wrong: the client, the redirect URI, the verifier,
		// or a verifier that is missing. Each must give 404 invalid_code, and none of them may use
		// up the code, since the correct exchange afterwards still succeeds.
		for (String bad : new String[]{"&client_id=other" + rur + "&code_verifier=" + verifier,
			"&client_id=t10a-c&redirect_uri=" + enc("https://other.example/cb") + "&code_verifier=" + verifier,
			"&client_id=t10a-c" + rur + "&code_verifier=" + verifier + "x",
			"&client_id=t10a-c" + rur}) {
			r = form("code=" + code + bad);
			assertEquals(404, r.statusCode());
			assertEquals("invalid_code", obj(r).get("error"));
		}

		r = form("code=" + code + "&client_id=t10a-c" + rur + "&code_verifier=" + verifier);
		assertEquals(200, r.statusCode());
		assertNotNull(obj(r).get("access_token"));
		assertNotNull(obj(r).get("refresh_token"));
		// Repeating the successful exchange gives 404, so a code can be used only once.
		assertEquals(404, form("code=" + code + "&client_id=t10a-c" + rur + "&code_verifier=" + verifier).statusCode());
	}

	@Test
	public void tokenResponseForEachAccessTokenEncoding() throws Exception {
		// identifier-based, with a refresh token and the ID token passed through
		JSONObject o = obj(post("?return=tokens", "{\"sub\":\"t10a-tok\",\"cid\":\"t10a-id\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true," +
			"\"ate\":\"IDENTIFIER\",\"idt\":\"eyJhbGciOiJub25lIn0.eyJzdWIiOiJ0MTBhIn0.\"}"));
		// An identifier-based access token has two dot-separated parts.
		assertEquals(2, ((String) o.get("access_token")).split("\\.").length);
		assertNotNull(o.get("refresh_token"));
		// The ID token supplied in the request comes back unchanged.
		assertEquals("eyJhbGciOiJub25lIn0.eyJzdWIiOiJ0MTBhIn0.", o.get("id_token"));
		assertEquals("Bearer", o.get("token_type"));
		assertEquals("openid", o.get("scope"));

		// signed JWT, no refresh token
		o = obj(post("?return=tokens", "{\"sub\":\"t10a-tok\",\"cid\":\"t10a-jws\",\"scp\":[\"openid\"],\"ate\":\"SELF_CONTAINED\"}"));
		String[] parts = ((String) o.get("access_token")).split("\\.");
		assertEquals(3, parts.length);
		// The middle part of the signed token is decoded as the JSON claims, which must name the
		// subject.
		JSONObject claims = (JSONObject) JSONValue.parse(Base64.getUrlDecoder().decode(parts[1]));
		assertEquals("t10a-tok", claims.get("sub"));
		// irt is not set here, so no refresh token is returned.
		assertNull(o.get("refresh_token"));

		// encrypted JWT
		o = obj(post("?return=tokens", "{\"sub\":\"t10a-tok\",\"cid\":\"t10a-jwe\",\"scp\":[\"openid\"],\"ate\":\"SELF_CONTAINED\",\"atc\":true}"));
		// The -1 limit keeps trailing empty segments, so the five parts of an encrypted JWT are
		// all counted.
		assertEquals(5, ((String) o.get("access_token")).split("\\.", -1).length);
	}

	@Test
	public void refreshTokenExchangeKeepsOrRotatesTheToken() throws Exception {
		// Without rtr the refresh token is kept across exchanges.
		String rt = (String) obj(post("?return=tokens", "{\"sub\":\"t10a-rt\",\"cid\":\"t10a-keep\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true}")).get("refresh_token");
		HttpResponse<String> r = form("refresh_token=" + enc(rt) + "&client_id=t10a-keep");
		assertEquals(200, r.statusCode());
		assertNotNull(obj(r).get("access_token"));
		assertEquals(rt, obj(r).get("refresh_token"));
		// Presenting the token with another client ID is refused as invalid_refresh_token.
		assertEquals("invalid_refresh_token", obj(form("refresh_token=" + enc(rt) + "&client_id=other")).get("error"));

		rt = (String) obj(post("?return=tokens", "{\"sub\":\"t10a-rt\",\"cid\":\"t10a-rot\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true,\"rtr\":true}")).get("refresh_token");
		// With rtr set, each exchange returns a new token; no client_id is sent here and the
		// exchange still works.
		String rotated = (String) obj(form("refresh_token=" + enc(rt))).get("refresh_token");
		assertNotEquals(rt, rotated);
		// After rotation the old token is no longer accepted, while the new one is.
		assertEquals(404, form("refresh_token=" + enc(rt)).statusCode());
		assertEquals(200, form("refresh_token=" + enc(rotated)).statusCode());
		// A form post with neither code nor refresh_token gives 400.
		assertEquals(400, form("client_id=t10a-rot").statusCode());
	}

	@Test
	public void importedRecordsAreListedBySubjectClientActorAndAll() throws Exception {
		assertEquals(204, post("?import=true", "{\"sub\":\"t10a-ls\",\"cid\":\"t10a-ls1\",\"scp\":[\"openid\"],\"lng\":true}").statusCode());
		// The second record has an actor, so it is found only when the actor is given.
		assertEquals(204, post("?import=true", "{\"sub\":\"t10a-ls\",\"act\":{\"sub\":\"t10a-actor\"},\"cid\":\"t10a-ls2\",\"scp\":[\"openid\"],\"lng\":true}").statusCode());
		assertEquals(204, post("?import=true", "{\"sub\":\"t10a-ls-other\",\"cid\":\"t10a-ls1\",\"scp\":[\"email\"],\"lng\":true}").statusCode());

		HttpResponse<String> r = WebApp.call("GET", "/authorizations?subject=t10a-ls&client_id=t10a-ls1", null, null);
		assertEquals(200, r.statusCode());
		assertEquals("t10a-ls1", obj(r).get("cid"));
		assertEquals("t10a-ls2", obj(WebApp.call("GET", "/authorizations?subject=t10a-ls&client_id=t10a-ls2&actor=t10a-actor", null, null)).get("cid"));
		// Without the actor parameter the record with an actor is not found, so the actor is part
		// of the lookup.
		assertEquals(404, WebApp.call("GET", "/authorizations?subject=t10a-ls&client_id=t10a-ls2", null, null).statusCode());

		// A subject lookup returns an object keyed by client ID, here the two clients of t10a-ls.
		JSONObject bySubject = obj(WebApp.call("GET", "/authorizations?subject=t10a-ls", null, null));
		assertEquals(2, bySubject.size());
		assertTrue(bySubject.containsKey("t10a-ls1") && bySubject.containsKey("t10a-ls2"));
		// A client lookup returns an object keyed by subject.
		JSONObject byClient = obj(WebApp.call("GET", "/authorizations?client_id=t10a-ls1", null, null));
		assertEquals(2, byClient.size());
		assertTrue(byClient.containsKey("t10a-ls") && byClient.containsKey("t10a-ls-other"));
		// An actor lookup returns a JSON array rather than an object.
		JSONArray byActor = (JSONArray) JSONValue.parse(WebApp.call("GET", "/authorizations?actor=t10a-actor", null, null).body());
		assertEquals(1, byActor.size());
		assertEquals("t10a-ls2", ((JSONObject) byActor.get(0)).get("cid"));
		// A subject with no records gives an empty object, not 404.
		assertEquals("{}", WebApp.call("GET", "/authorizations?subject=t10a-nobody", null, null).body());
		String all = WebApp.call("GET", "/authorizations", null, null).body();
		// With no filter the answer is an array that holds records from every test, including the
		// other subject above.
		assertTrue(all.startsWith("[") && all.contains("\"t10a-ls-other\""));
	}

	@Test
	public void importAndUpdateTakeOnlyLongLivedRecordsIssuedBefore2030() throws Exception {
		assertEquals(204, post("?import=true", "{\"sub\":\"t10a-put\",\"cid\":\"t10a-p\",\"scp\":[\"openid\"],\"lng\":true,\"iat\":1700000000}").statusCode());
		// PUT carries no iat, and the stored iat stays the imported 1700000000 while the scope
		// grows to two values.
		HttpResponse<String> r = WebApp.call("PUT", "/authorizations", JSON, "{\"sub\":\"t10a-put\",\"cid\":\"t10a-p\",\"scp\":[\"openid\",\"email\"],\"lng\":true}");
		assertEquals(204, r.statusCode());
		JSONObject rec = obj(WebApp.call("GET", "/authorizations?subject=t10a-put&client_id=t10a-p", null, null));
		assertEquals(2, ((JSONArray) rec.get("scp")).size());
		assertEquals(1700000000L, ((Number) rec.get("iat")).longValue());

		// Updating a record that was never stored gives 404 authz_not_found.
		r = WebApp.call("PUT", "/authorizations", JSON, "{\"sub\":\"t10a-none\",\"cid\":\"t10a-p\",\"lng\":true}");
		assertEquals(404, r.statusCode());
		assertEquals("authz_not_found", obj(r).get("error"));
		// Leaving out lng is refused on both PUT and import.
		assertEquals("long_lived_authz_expected", obj(WebApp.call("PUT", "/authorizations", JSON, "{\"sub\":\"t10a-put\",\"cid\":\"t10a-p\"}")).get("error"));
		assertEquals("long_lived_authz_expected", obj(post("?import=true", "{\"sub\":\"t10a-put\",\"cid\":\"t10a-p\"}")).get("error"));
		// The test expects iat on import and uat on PUT at 1893456000 to be rejected as
		// invalid_authz_object.
		assertEquals("invalid_authz_object", obj(post("?import=true", "{\"sub\":\"t10a-put\",\"cid\":\"t10a-p\",\"lng\":true,\"iat\":1893456000}")).get("error"));
		assertEquals("invalid_authz_object", obj(WebApp.call("PUT", "/authorizations", JSON, "{\"sub\":\"t10a-put\",\"cid\":\"t10a-p\",\"lng\":true,\"uat\":1893456000}")).get("error"));
	}

	@Test
	public void updateFromANonExpiringToAnExpiringRefreshTokenStartsItsClock() throws Exception {
		// Created with tokens and rtl -1.
		assertEquals(200, post("?return=tokens", "{\"sub\":\"t10a-rtl\",\"cid\":\"t10a-r\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true,\"rtl\":-1}").statusCode());
		// The update switches to an expiring refresh token with rtl 3600.
		assertEquals(204, WebApp.call("PUT", "/authorizations", JSON, "{\"sub\":\"t10a-rtl\",\"cid\":\"t10a-r\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true,\"rtl\":3600}").statusCode());
		JSONObject rec = obj(WebApp.call("GET", "/authorizations?subject=t10a-rtl&client_id=t10a-r", null, null));
		assertEquals(3600L, ((Number) rec.get("rtl")).longValue());
		// After the update the record holds rti; the record as first created is not checked for
		// it.
		assertNotNull(rec.get("rti"));
	}
}
