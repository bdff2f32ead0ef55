// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.id;

/** Session (subject) identifier. */
public final class SID {

	private final String value;

	public SID(final String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof SID && value.equals(((SID) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
