// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.nimbusds.oauth2.sdk.ParseException;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

// Typed access to JSON object members; a missing or wrongly typed member fails with ParseException.
public final class JSONObjectUtils {

	public static JSONObject parse(final String s)
		throws ParseException {
		Object o = parseJSON(s);
		if (!(o instanceof JSONObject)) throw new ParseException("The JSON entity is not an object");
		return (JSONObject) o;
	}

	/** Parses any JSON entity; shared with {@link JSONArrayUtils#parse}. */
	static Object parseJSON(final String s)
		throws ParseException {
		try {
			return new JSONParser(JSONParser.MODE_RFC4627).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
	}

	private static <T> T get(final JSONObject o, final String key, final Class<T> clazz)
		throws ParseException {
		Object v = o.get(key);
		if (v == null) throw new ParseException("Missing JSON object member with key " + key);
		if (!clazz.isInstance(v)) throw new ParseException("Unexpected type of JSON object member with key " + key);
		return clazz.cast(v);
	}

	public static String getString(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, String.class);
	}

	public static boolean getBoolean(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, Boolean.class);
	}

	public static long getLong(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, Number.class).longValue();
	}

	public static long getLong(final JSONObject o, final String key, final long def)
		throws ParseException {
		return o.get(key) != null ? getLong(o, key) : def;
	}

	public static JSONObject getJSONObject(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, JSONObject.class);
	}

	public static JSONObject getJSONObject(final JSONObject o, final String key, final JSONObject def)
		throws ParseException {
		return o.get(key) != null ? getJSONObject(o, key) : def;
	}

	public static URI getURI(final JSONObject o, final String key)
		throws ParseException {
		try {
			return new URI(getString(o, key));
		} catch (URISyntaxException e) {
			throw new ParseException("Invalid URI in JSON object member with key " + key + ": " + e.getMessage(), e);
		}
	}

	// Matches the constant name, ignoring case; the default if the member is missing.
	public static <T extends Enum<T>> T getEnum(final JSONObject o, final String key, final Class<T> enumClass, final T def)
		throws ParseException {
		if (o.get(key) == null) return def;
		String name = getString(o, key);
		for (T c: enumClass.getEnumConstants()) {
			if (c.name().equalsIgnoreCase(name)) return c;
		}
		throw new ParseException("Unexpected value of JSON object member with key " + key);
	}

	public static List<String> getStringList(final JSONObject o, final String key)
		throws ParseException {
		List<?> list = get(o, key, List.class);
		List<String> out = new ArrayList<>(list.size());
		for (Object item: list) {
			if (!(item instanceof String)) throw new ParseException("JSON object member with key " + key + " is not an array of strings");
			out.add((String) item);
		}
		return out;
	}

	public static String[] getStringArray(final JSONObject o, final String key)
		throws ParseException {
		return getStringList(o, key).toArray(new String[0]);
	}

	public static Set<String> getStringSet(final JSONObject o, final String key, final Set<String> def)
		throws ParseException {
		return o.get(key) != null ? new LinkedHashSet<>(getStringList(o, key)) : def;
	}

	private JSONObjectUtils() {
	}
}
