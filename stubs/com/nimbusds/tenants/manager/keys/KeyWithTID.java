// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager.keys;

import com.nimbusds.tenants.manager.TID;

import org.apache.commons.lang3.tuple.Pair;

/** String cache keys with an optional tenant ID: {@code key} or {@code key "|" tid}; the key must not contain "|". */
public final class KeyWithTID {

	private static final char SEPARATOR = '|';

	public static String encode(final TID tenantID, final String key) {
		return tenantID != null ? key + SEPARATOR + tenantID.getValue() : key;
	}

	/** Splits an encoded key into its tenant ID ({@code null} if none) and key. */
	public static Pair<TID, String> decode(final String encoded) {
		int i = encoded.indexOf(SEPARATOR);
		return i < 0 ? Pair.of(null, encoded) : Pair.of(new TID(encoded.substring(i + 1)), encoded.substring(0, i));
	}

	private KeyWithTID() {
	}
}
