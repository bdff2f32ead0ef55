// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jwt;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.util.JSONObjectUtils;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;

/** JWT claims set (RFC 7519 section 4); the time claims are held as dates. */
public final class JWTClaimsSet {

	private static final Set<String> DATE_CLAIMS = Set.of("exp", "nbf", "iat");

	private final Map<String, Object> claims;

	public static class Builder {

		private final Map<String, Object> claims = new LinkedHashMap<>();

		public Builder() {}

		public Builder(final JWTClaimsSet claimsSet) {
			claims.putAll(claimsSet.claims);
		}

		/** Sets a claim, a {@code null} value removes it. */
		public Builder claim(final String name, final Object value) {
			if (value == null) claims.remove(name); else claims.put(name, value);
			return this;
		}

		public Builder issuer(final String iss) {
			return claim("iss", iss);
		}

		public Builder subject(final String sub) {
			return claim("sub", sub);
		}

		/**
		 * A single audience is stored here as a bare string, whereas the library stores it as a
		 * one-item list; so getStringListClaim("aud") on such a claims set throws ParseException
		 * in this stub, because a String is neither an array nor a List.
		 */
		public Builder audience(final String aud) {
			return claim("aud", aud);
		}

		public Builder audience(final List<String> aud) {
			return claim("aud", aud);
		}

		public Builder expirationTime(final Date exp) {
			return claim("exp", exp);
		}

		public Builder issueTime(final Date iat) {
			return claim("iat", iat);
		}

		public Builder jwtID(final String jti) {
			return claim("jti", jti);
		}

		public JWTClaimsSet build() {
			return new JWTClaimsSet(claims);
		}
	}

	private JWTClaimsSet(final Map<String, Object> claims) {
		this.claims = Collections.unmodifiableMap(new LinkedHashMap<>(claims));
	}

	public Object getClaim(final String name) {
		return claims.get(name);
	}

	public Map<String, Object> getClaims() {
		return claims;
	}

	public String getStringClaim(final String name)
		throws ParseException {
		Object v = claims.get(name);
		if (v == null || v instanceof String) return (String) v;
		throw new ParseException("The " + name + " claim is not a string", 0);
	}

	public List<String> getStringListClaim(final String name)
		throws ParseException {
		Object v = claims.get(name);
		List<?> list = v instanceof Object[] ? Arrays.asList((Object[]) v) : v instanceof List ? (List<?>) v : null;
		if (v == null) return null;
		if (list == null || ! list.stream().allMatch(item -> item instanceof String)) throw new ParseException("The " + name + " claim is not a string list", 0);
		@SuppressWarnings("unchecked")
		List<String> strings = (List<String>) list;
		return Collections.unmodifiableList(strings);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getJSONObjectClaim(final String name)
		throws ParseException {
		Object v = claims.get(name);
		if (v == null || v instanceof Map) return (Map<String, Object>) v;
		throw new ParseException("The " + name + " claim is not a JSON object", 0);
	}

	/** The claims as JSON, with the time claims as seconds since the epoch. */
	JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		claims.forEach((name, value) -> o.put(name, DATE_CLAIMS.contains(name) && value instanceof Date ? ((Date) value).getTime() / 1000L : value));
		return o;
	}

	/**
	 * Only code in this package can call this method and toJSONObject here, unlike the library,
	 * where both are public.
	 */
	static JWTClaimsSet parse(final String json)
		throws ParseException {
		Map<String, Object> claims = JSONObjectUtils.parse(json);
		for (String name: DATE_CLAIMS) {
			Object v = claims.get(name);
			if (v == null) continue;
			if (! (v instanceof Number)) throw new ParseException("The " + name + " claim is not a number", 0);
			claims.put(name, new Date(((Number) v).longValue() * 1000L));
		}
		return new JWTClaimsSet(claims);
	}

	@Override
	public String toString() {
		return toJSONObject().toJSONString(JSONStyle.LT_COMPRESS);
	}
}
