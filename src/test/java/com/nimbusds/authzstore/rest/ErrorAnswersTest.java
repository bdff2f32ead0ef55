/*
 * Sends unauthenticated, malformed or unmatched requests to the embedded web application and
 * checks each answer's HTTP status and the error code in its JSON body. Every check goes through
 * assertError, so each error answer here must be a JSON object with an error member.
 */
package com.nimbusds.authzstore.rest;

import static com.nimbusds.authzstore.rest.RestCalls.*;
import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;

import org.junit.Test;

public class ErrorAnswersTest {

	/**
	 * The response body is the failure message of the status check, so a wrong status shows what
	 * the server answered.
	 */
	private static void assertError(final int status, final String error, final HttpResponse<String> r) {
		assertEquals(r.body(), status, r.statusCode());
		assertEquals(error, ((JSONObject) json(r)).get("error"));
	}

	@Test
	public void unauthorizedWithoutOrWithWrongAPIToken() throws Exception {
		// The five-argument call with a null token sends no Authorization header, unlike the
		// four-argument call, which adds the API token.
		HttpResponse<String> r = WebApp.call("GET", "/config", null, null, null);
		assertError(401, "missing_token", r);
		assertTrue(r.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Bearer"));
		assertError(401, "invalid_token", WebApp.call("POST", "/inspection", "application/x-www-form-urlencoded", "code=x", "wrong"));
	}

	@Test
	public void badRequestOnUnknownTenant() throws Exception {
		// The extra header pair picks a tenant: an unknown Issuer or Tenant-ID value gives 400,
		// while the Issuer in the last check is accepted.
		assertError(400, "invalid_request", WebApp.call("GET", "/config", null, null, WebApp.API_TOKEN, "Issuer", "https://unknown.example"));
		assertError(400, "invalid_request", WebApp.call("GET", "/config", null, null, WebApp.API_TOKEN, "Tenant-ID", "t1"));
		assertEquals(200, WebApp.call("GET", "/config", null, null, WebApp.API_TOKEN, "Issuer", "http://localhost:8080").statusCode());
	}

	@Test
	public void badRequestOnBadBody() throws Exception {
		// A blank body, cut-off JSON and JSON with only a subject each give their own error code.
		assertError(400, "missing_body", WebApp.call("POST", "/authorizations", "application/json", " "));
		assertError(400, "invalid_json", WebApp.call("POST", "/authorizations", "application/json", "{\"sub\":"));
		assertError(400, "invalid_authz_object", WebApp.call("POST", "/authorizations", "application/json", "{\"sub\":\"err-a\"}"));
	}

	@Test
	public void badRequestOnMissingParameter() throws Exception {
		assertError(400, "invalid_parameter", form("/inspection", "x", "1"));
		assertError(400, "invalid_parameter", form("/revocation", "x", "1"));
	}

	@Test
	public void notFoundOnInvalidCodeOrToken() throws Exception {
		assertError(404, "invalid_code", form("/inspection", "code", "no-such-code"));
		assertError(404, "invalid_access_token", form("/inspection", "access_token", "no-such-token"));
		assertError(404, "invalid_refresh_token", form("/inspection", "refresh_token", "no-such-token"));
		assertError(404, "invalid_access_token", form("/revocation", "access_token", "no-such-token"));
		assertError(404, "invalid_refresh_token", form("/revocation", "refresh_token", "no-such-token"));
		assertError(404, "authz_not_found", WebApp.call("GET", "/authorizations?subject=err-none&client_id=err-c", null, null));
	}
}
