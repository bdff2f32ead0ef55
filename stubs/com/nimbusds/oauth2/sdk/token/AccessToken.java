// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.token;

import com.nimbusds.oauth2.sdk.Scope;

// An access token with its type, lifetime in seconds (0 if not given) and scope.
public abstract class AccessToken extends Token {

	private final String type;

	private final long lifetime;

	private final Scope scope;

	protected AccessToken(final String type, final String value, final long lifetime, final Scope scope) {
		super(value);
		this.type = type;
		this.lifetime = lifetime;
		this.scope = scope;
	}

	// The token_type, null if not known.
	public String getType() {
		return type;
	}

	public long getLifetime() {
		return lifetime;
	}

	public Scope getScope() {
		return scope;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof AccessToken && getValue().equals(((AccessToken) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
