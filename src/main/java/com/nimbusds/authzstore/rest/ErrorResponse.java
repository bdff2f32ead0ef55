package com.nimbusds.authzstore.rest;

import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error responses for the REST endpoints.
 */
final class ErrorResponse {


	/**
	 * Missing request body.
	 */
	private static final String MISSING_REQUEST_BODY;


	/**
	 * Invalid JSON.
	 */
	private static final String INVALID_JSON;


	/**
	 * Long-lived authorisation expected.
	 */
	private static final String LONG_LIVED_AUTHZ_EXPECTED;


	/**
	 * Invalid code.
	 */
	private static final String INVALID_CODE;


	/**
	 * Invalid access token.
	 */
	private static final String INVALID_ACCESS_TOKEN;


	/**
	 * Invalid refresh token.
	 */
	private static final String INVALID_REFRESH_TOKEN;


	/**
	 * Authorisation not found.
	 */
	private static final String AUTHORIZATION_NOT_FOUND;


	/**
	 * Server error.
	 */
	private static final String SERVER_ERROR;


	static {
		// The constant error bodies are serialised once at class load and reused by every
		// response; only errors carrying a caller message build their JSON per call.
		JSONObject json = new JSONObject();
		json.put("error", "missing_body");
		json.put("error_description", "Bad request: Missing request body");
		MISSING_REQUEST_BODY = json.toJSONString();

		json = new JSONObject();
		json.put("error", "invalid_json");
		json.put("error_description", "Bad request: Invalid JSON");
		INVALID_JSON = json.toJSONString();

		json = new JSONObject();
		json.put("error", "long_lived_authz_expected");
		json.put("error_description", "Bad request: Long-lived authorization expected");
		LONG_LIVED_AUTHZ_EXPECTED = json.toJSONString();

		json = new JSONObject();
		json.put("error", "invalid_code");
		json.put("error_description", "Invalid authorization code, redirection URI and / or code verifier");
		INVALID_CODE = json.toJSONString();

		json = new JSONObject();
		json.put("error", "invalid_access_token");
		json.put("error_description", "Invalid / expired access token");
		INVALID_ACCESS_TOKEN = json.toJSONString();

		json = new JSONObject();
		json.put("error", "invalid_refresh_token");
		json.put("error_description", "Invalid / expired refresh token");
		INVALID_REFRESH_TOKEN = json.toJSONString();

		json = new JSONObject();
		json.put("error", "authz_not_found");
		json.put("error_description", "Not found: Authorization not found");
		AUTHORIZATION_NOT_FOUND = json.toJSONString();

		json = new JSONObject();
		json.put("error", "server_error");
		json.put("error_description", "Internal server error: Check the logs for details");
		SERVER_ERROR = json.toJSONString();
	}


	/**
	 * Returns Missing request body error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response missingRequestBody() {

		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(MISSING_REQUEST_BODY)
			.build();
	}


	/**
	 * Returns Invalid JSON error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response invalidJSON() {

		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(INVALID_JSON)
			.build();
	}


	/**
	 * Returns Invalid authorisation object error response.
	 *
	 * @param message The error description. May be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	public static Response invalidAuthorizationObject(final @Nullable String message) {

		JSONObject json = new JSONObject();
		json.put("error", "invalid_authz_object");
		// A null message leaves the fixed description alone; otherwise it is appended after a
		// colon, e.g. "...JSON object: missing sub".
		json.put("error_description", "Bad request: Invalid OAuth 2.0 / OpenID Connect authorization JSON object"
			+ (message != null ? ": " + message : ""));
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(json.toJSONString())
			.build();
	}


	/**
	 * Returns Long-lived authorisation expected error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response longLivedAuthorizationExpected() {

		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(LONG_LIVED_AUTHZ_EXPECTED)
			.build();
	}


	/**
	 * Returns Invalid parameter error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response invalidParameter() {

		// Delegates with a null message, so the description ends at "Invalid / missing parameter"
		// with no suffix.
		return invalidParameter(null);
	}


	/**
	 * Returns Invalid parameter error response.
	 *
	 * @param message The error description. May be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	public static Response invalidParameter(final @Nullable String message) {

		JSONObject json = new JSONObject();
		json.put("error", "invalid_parameter");
		json.put("error_description", "Bad request: Invalid / missing parameter"
			+ (message != null ? ": " + message : ""));
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(json.toJSONString())
			.build();
	}


	/**
	 * Returns Bad request error response.
	 *
	 * @param message The error description. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	public static Response badRequest(final String message) {

		JSONObject json = new JSONObject();
		json.put("error", "invalid_request");
		// The message is concatenated as is, so a null message would show up as the text "null".
		json.put("error_description", "Bad request: " + message);
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(json.toJSONString())
			.build();
	}


	/**
	 * Returns Invalid code error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response invalidCode() {

		// An invalid code is reported as 404 rather than 400, the same as the invalid token and
		// not-found cases below.
		return Response
			.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(INVALID_CODE)
			.build();
	}


	/**
	 * Returns Invalid access token error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response invalidAccessToken() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(INVALID_ACCESS_TOKEN)
			.build();
	}


	/**
	 * Returns Invalid refresh token error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response invalidRefreshToken() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(INVALID_REFRESH_TOKEN)
			.build();
	}


	/**
	 * Returns Authorisation not found error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response authorizationNotFound() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(AUTHORIZATION_NOT_FOUND)
			.build();
	}


	/**
	 * Returns Server error response.
	 *
	 * @return The HTTP response.
	 */
	public static Response serverError() {

		// The body only points to the logs; details of the failure never go into the response.
		return Response
			.status(Response.Status.INTERNAL_SERVER_ERROR)
			.type("application/json")
			.entity(SERVER_ERROR)
			.build();
	}


	/**
	 * Prevents public instantiation.
	 */
	private ErrorResponse() { }
}
