// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

/** JOSE algorithm name (RFC 7518); equal when the names are equal. */
public class Algorithm {

	private final String name;

	public Algorithm(final String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	@Override
	public final String toString() {
		return name;
	}

	@Override
	public final boolean equals(final Object o) {
		return o instanceof Algorithm && name.equals(((Algorithm) o).getName());
	}

	@Override
	public final int hashCode() {
		return name.hashCode();
	}
}
