package com.nimbusds.authzstore.rest;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/** Short calls on the web application for the inspection, revocation and listing tests. */
final class RestCalls {

	/** Posts an authorisation with {@code ?return=tokens} and returns the token response. */
	static JSONObject tokens(final String authzJSON) throws Exception {
		return (JSONObject) JSONValue.parse(WebApp.call("POST", "/authorizations?return=tokens", "application/json", authzJSON).body());
	}

	/** Posts an authorisation and returns the authorisation code. */
	static String code(final String authzJSON) throws Exception {
		return WebApp.call("POST", "/authorizations", "application/json", authzJSON).body();
	}

	/** Posts a form of one parameter. */
	static HttpResponse<String> form(final String path, final String name, final String value) throws Exception {
		return WebApp.call("POST", path, "application/x-www-form-urlencoded", name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	static String get(final String path) throws Exception {
		return WebApp.call("GET", path, null, null).body();
	}

	static Object json(final HttpResponse<String> r) {
		return JSONValue.parse(r.body());
	}

	private RestCalls() {}
}
