// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.util;

import com.nimbusds.oauth2.sdk.ParseException;

import net.minidev.json.JSONArray;

public final class JSONArrayUtils {

	public static JSONArray parse(final String s)
		throws ParseException {
		Object o = JSONObjectUtils.parseJSON(s);
		if (!(o instanceof JSONArray)) throw new ParseException("The JSON entity is not an array");
		return (JSONArray) o;
	}

	private JSONArrayUtils() {
	}
}
