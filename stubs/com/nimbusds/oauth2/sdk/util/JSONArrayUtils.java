// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.util;

import com.nimbusds.oauth2.sdk.ParseException;

import net.minidev.json.JSONArray;
import net.minidev.json.parser.JSONParser;

public final class JSONArrayUtils {

	public static JSONArray parse(final String s)
		throws ParseException {
		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_RFC4627).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
		if (!(o instanceof JSONArray)) throw new ParseException("The JSON entity is not an array");
		return (JSONArray) o;
	}

	private JSONArrayUtils() {
	}
}
