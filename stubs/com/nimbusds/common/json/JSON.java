// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.json;

import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;

/** JSON helpers. */
public final class JSON {

	/** Compact style that doesn't escape forward slashes. */
	private static final JSONStyle STYLE = new JSONStyle(JSONStyle.FLAG_PROTECT_4WEB);

	/** Serialises the specified JSON object, array or value to a string. */
	public static String toJSON(final Object o) {
		return JSONValue.toJSONString(o, STYLE);
	}

	private JSON() {
	}
}
