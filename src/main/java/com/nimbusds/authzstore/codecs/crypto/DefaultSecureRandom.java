package com.nimbusds.authzstore.codecs.crypto;

import java.security.SecureRandom;

/**
 * The shared secure random generator.
 */
public final class DefaultSecureRandom {


	private static final SecureRandom INSTANCE = new SecureRandom();


	/**
	 * Returns the shared secure random generator.
	 *
	 * @return The secure random generator.
	 */
	public static SecureRandom getInstance() {
		return INSTANCE;
	}


	/**
	 * Prevents public instantiation.
	 */
	private DefaultSecureRandom() {}
}
