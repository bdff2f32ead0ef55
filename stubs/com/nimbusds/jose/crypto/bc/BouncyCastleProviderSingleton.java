// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto.bc;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** One shared BouncyCastle JCA provider. */
public final class BouncyCastleProviderSingleton {

	private static final Provider INSTANCE = new BouncyCastleProvider();

	public static Provider getInstance() {
		return INSTANCE;
	}

	private BouncyCastleProviderSingleton() {}
}
