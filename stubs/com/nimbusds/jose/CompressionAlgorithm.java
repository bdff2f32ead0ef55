// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

/** JWE compression algorithm (RFC 7516 section 4.1.3). */
public final class CompressionAlgorithm {

	/** DEFLATE (RFC 1951). */
	public static final CompressionAlgorithm DEF = new CompressionAlgorithm("DEF");

	private final String name;

	public CompressionAlgorithm(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof CompressionAlgorithm && name.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
