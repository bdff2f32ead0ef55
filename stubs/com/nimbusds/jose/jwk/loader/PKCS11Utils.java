// Stand-in for the maker's JWK set loader, written from this project's callers.
package com.nimbusds.jose.jwk.loader;

import com.nimbusds.jose.jwk.JWK;

/** PKCS#11 helpers. */
public final class PKCS11Utils {

	/** Whether the key is held in a PKCS#11 key store (and so can't be exported). */
	public static boolean isPKCS11Key(final JWK jwk) {
		return jwk.getKeyStore() != null && "PKCS11".equalsIgnoreCase(jwk.getKeyStore().getType());
	}

	private PKCS11Utils() {}
}
