// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto.opts;

/** Signer option: allow RSA keys shorter than 2048 bits. */
public final class AllowWeakRSAKey {

	private static final AllowWeakRSAKey INSTANCE = new AllowWeakRSAKey();

	public static AllowWeakRSAKey getInstance() {
		return INSTANCE;
	}

	private AllowWeakRSAKey() {}
}
