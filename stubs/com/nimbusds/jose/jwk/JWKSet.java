// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.util.JSONObjectUtils;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/** JWK set (RFC 7517 section 5). */
public class JWKSet {

	private final List<JWK> keys;

	public JWKSet(final List<JWK> keys) {
		this.keys = List.copyOf(keys);
	}

	public List<JWK> getKeys() {
		return keys;
	}

	/** The first key with the ID, {@code null} if none. */
	public JWK getKeyByKeyId(final String kid) {
		for (JWK jwk: keys) {
			if (kid != null && kid.equals(jwk.getKeyID())) return jwk;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static JWKSet parse(final String s)
		throws ParseException {
		JSONObject o = JSONObjectUtils.parse(s);
		if (! (o.get("keys") instanceof List)) throw new ParseException("Missing JWK set keys array", 0);
		List<JWK> keys = new ArrayList<>();
		for (Object item: (List<Object>) o.get("keys")) {
			if (! (item instanceof Map)) throw new ParseException("Invalid JWK in set", 0);
			keys.add(JWK.parse((Map<String, Object>) item));
		}
		return new JWKSet(keys);
	}

	/** The set as JSON, with only the public keys (symmetric ones left out) if so asked. */
	public JSONObject toJSONObject(final boolean publicKeysOnly) {
		JSONArray array = new JSONArray();
		for (JWK jwk: keys) {
			JWK out = publicKeysOnly ? jwk.toPublicJWK() : jwk;
			if (out != null) array.add(out.toJSONObject());
		}
		JSONObject o = new JSONObject();
		o.put("keys", array);
		return o;
	}

	@Override
	public String toString() {
		return toJSONObject(true).toJSONString();
	}
}
