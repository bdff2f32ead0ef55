// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.token;

import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;

// The tokens of a token response (RFC 6749 section 5.1), with metadata that isn't serialised.
public class Tokens {

	private final AccessToken accessToken;

	private final RefreshToken refreshToken;

	private final Map<String, Object> metadata = new HashMap<>();

	public Tokens(final AccessToken accessToken, final RefreshToken refreshToken) {
		// The SDK's Tokens throws IllegalArgumentException on a null access token; this stub
		// accepts null, and toJSONObject then writes only refresh_token.
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public RefreshToken getRefreshToken() {
		return refreshToken;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		if (accessToken != null) {
			o.put("access_token", accessToken.getValue());
			if (accessToken.getType() != null) o.put("token_type", accessToken.getType());
			if (accessToken.getLifetime() > 0L) o.put("expires_in", accessToken.getLifetime());
			if (accessToken.getScope() != null && !accessToken.getScope().isEmpty()) o.put("scope", accessToken.getScope().toString());
		}
		if (refreshToken != null) o.put("refresh_token", refreshToken.getValue());
		return o;
	}

	@Override
	public String toString() {
		return toJSONObject().toJSONString();
	}
}
