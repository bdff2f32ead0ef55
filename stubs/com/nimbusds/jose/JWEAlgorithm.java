// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

/** JWE key management algorithm (RFC 7518 section 4). */
public final class JWEAlgorithm extends Algorithm {

	public static final JWEAlgorithm DIR = new JWEAlgorithm("dir");

	public JWEAlgorithm(final String name) {
		super(name);
	}

	public static JWEAlgorithm parse(final String s) {
		return DIR.getName().equals(s) ? DIR : new JWEAlgorithm(s);
	}
}
