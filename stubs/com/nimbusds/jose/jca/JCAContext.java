// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jca;

import java.security.Provider;

/** The JCA provider to use, {@code null} for the default. */
public final class JCAContext {

	private volatile Provider provider;

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(final Provider provider) {
		this.provider = provider;
	}
}
