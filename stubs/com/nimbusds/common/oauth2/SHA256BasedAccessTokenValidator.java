// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.oauth2;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

/** Checks the bearer access token of a request (RFC 6750) against the configured SHA-256 hashes of the accepted tokens. */
public class SHA256BasedAccessTokenValidator {

	private final List<byte[]> tokenHashes;

	private SHA256BasedAccessTokenValidator(final List<byte[]> tokenHashes) {
		this.tokenHashes = tokenHashes;
	}

	/**
	 * Reads the base64url-encoded SHA-256 token hash of the named property and of every property
	 * under the additional prefix; {@code null} if there is none and it isn't required.
	 */
	public static SHA256BasedAccessTokenValidator from(final PropertyRetriever pr,
							   final String propName,
							   final boolean required,
							   final String additionalPropsPrefix)
		throws PropertyParseException {

		TreeSet<String> keys = new TreeSet<>();
		keys.add(propName);
		for (String key : pr.getProperties().stringPropertyNames()) {
			if (key.startsWith(additionalPropsPrefix)) {
				keys.add(key);
			}
		}
		List<byte[]> hashes = new ArrayList<>();
		for (String key : keys) {
			String value = pr.getOptString(key, null);
			if (value == null) {
				continue;
			}
			byte[] hash;
			try {
				hash = Base64.getUrlDecoder().decode(value);
			} catch (IllegalArgumentException e) {
				hash = null;
			}
			if (hash == null || hash.length != 32) {
				throw new PropertyParseException("Invalid base64url-encoded SHA-256 hash", key, value);
			}
			hashes.add(hash);
		}
		if (hashes.isEmpty()) {
			if (required) {
				throw new PropertyParseException("Missing property", propName, null);
			}
			return null;
		}
		return new SHA256BasedAccessTokenValidator(hashes);
	}

	public int getNumberConfiguredTokens() {
		return tokenHashes.size();
	}

	/**
	 * Validates the bearer access token in the {@code Authorization} header; if it's missing or
	 * doesn't match, throws a 401 with a {@code WWW-Authenticate} challenge (RFC 6750, 3).
	 */
	public void validateBearerAccessToken(final String authzHeader) {

		String[] parts = authzHeader != null ? authzHeader.trim().split(" +", 2) : new String[0];
		if (parts.length != 2 || ! parts[0].equalsIgnoreCase("Bearer")) {
			throw unauthorized("Bearer", "missing_token", "Unauthorized: Missing Bearer access token");
		}
		final byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(parts[1].trim().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		boolean match = false;
		for (byte[] tokenHash : tokenHashes) {
			match |= MessageDigest.isEqual(tokenHash, hash);
		}
		if (! match) {
			throw unauthorized("Bearer error=\"invalid_token\", error_description=\"Invalid access token\"",
				"invalid_token", "Unauthorized: Invalid Bearer access token");
		}
	}

	private static WebApplicationException unauthorized(final String challenge, final String error, final String description) {
		JSONObject body = new JSONObject();
		body.put("error", error);
		body.put("error_description", description);
		return new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
			.header("WWW-Authenticate", challenge)
			.type(MediaType.APPLICATION_JSON)
			.entity(body.toJSONString())
			.build());
	}
}
