package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OAuth 2.0 access and refresh tokens with an optional OpenID Connect ID
 * token.
 */
@Immutable
public final class TokenSet extends Tokens implements JSONAware {


	/**
	 * The OpenID Connect ID Token string, {@code null} if none.
	 */
	private final @Nullable String idTokenString;


	/**
	 * Creates a new token set.
	 *
	 * @param idTokenString   The ID token string, {@code null} if none.
	 * @param accessToken     The access token, {@code null} if none.
	 * @param refreshToken    The refresh token, {@code null} if none.
	 */
	public TokenSet(final @Nullable String idTokenString,
			final @Nullable BearerAccessToken accessToken,
			final @Nullable RefreshToken refreshToken) {

		// Only the ID token is held here. The access and refresh tokens, and any null among them,
		// are handled by the Tokens superclass.
		super(accessToken, refreshToken);
		this.idTokenString = idTokenString;
	}


	/**
	 * Gets the ID token string.
	 *
	 * @return The ID token string, {@code null} if not specified.
	 */
	public @Nullable String getIDTokenString() {

		return idTokenString;
	}
	
	
	/**
	 * Returns {@code true} if this set contains an ID token string.
	 *
	 * @return {@code true} if an ID token string is set, else
	 *         {@code false}.
	 */
	public boolean hasIDToken() {
		
		return idTokenString != null;
	}


	@Override
	public JSONObject toJSONObject() {
		
		// The superclass builds the access and refresh token members. An "id_token" member is
		// added only when present, so a null ID token is left out rather than written as null.
		final JSONObject jsonObject = super.toJSONObject();
		
		if (hasIDToken()) {
			jsonObject.put("id_token", idTokenString);
		}
		
		return jsonObject;
	}


	@Override
	public String toJSONString() {

		// Built from toJSONObject(), so the string form always carries the same members, including
		// id_token.
		return toJSONObject().toJSONString();
	}
}
