// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.util;

import java.util.Map;

public final class MapUtils {

	public static boolean isEmpty(final Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNotEmpty(final Map<?, ?> m) {
		return !isEmpty(m);
	}

	private MapUtils() {
	}
}
