// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.util;

import java.text.ParseException;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/** JSON object parsing and typed member retrieval; a missing or wrongly typed member is a parse error. */
public final class JSONObjectUtils {

	public static JSONObject parse(final String s)
		throws ParseException {
		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), 0);
		}
		if (! (o instanceof JSONObject)) throw new ParseException("JSON entity is not an object", 0);
		return (JSONObject) o;
	}

	private static <T> T get(final Map<String, Object> o, final String key, final Class<T> type)
		throws ParseException {
		Object v = o == null ? null : o.get(key);
		if (! type.isInstance(v)) throw new ParseException("Missing or invalid JSON member \"" + key + "\"", 0);
		return type.cast(v);
	}

	@SuppressWarnings("unchecked")
	public static JSONObject getJSONObject(final Map<String, Object> o, final String key)
		throws ParseException {
		Map<String, Object> m = get(o, key, Map.class);
		return m instanceof JSONObject ? (JSONObject) m : new JSONObject(m);
	}

	public static String getString(final Map<String, Object> o, final String key)
		throws ParseException {
		return get(o, key, String.class);
	}

	private JSONObjectUtils() {}
}
