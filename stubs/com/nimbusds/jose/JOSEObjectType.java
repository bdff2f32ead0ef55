// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

/** JOSE object type, the "typ" header parameter, compared case-insensitively (RFC 7515 section 4.1.9). */
public final class JOSEObjectType {

	private final String type;

	public JOSEObjectType(final String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return type;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JOSEObjectType && type.equalsIgnoreCase(o.toString());
	}

	@Override
	public int hashCode() {
		return type.toLowerCase().hashCode();
	}
}
