// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jwt.util;

import java.util.Date;

/** Date utilities for the JWT NumericDate (RFC 7519 section 2). */
public final class DateUtils {

	public static long toSecondsSinceEpoch(final Date date) {
		return date.getTime() / 1000L;
	}

	public static Date fromSecondsSinceEpoch(final long seconds) {
		return new Date(seconds * 1000L);
	}

	public static Date nowWithSecondsPrecision() {
		return fromSecondsSinceEpoch(toSecondsSinceEpoch(new Date()));
	}

	private DateUtils() {}
}
