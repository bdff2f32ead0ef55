// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.util;

import java.util.Collection;

public final class CollectionUtils {

	public static boolean isEmpty(final Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(final Collection<?> c) {
		return !isEmpty(c);
	}

	private CollectionUtils() {
	}
}
