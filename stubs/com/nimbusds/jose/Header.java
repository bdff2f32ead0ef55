// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;

/** Common part of the JWS and JWE headers: the parameters and, for a parsed header, its received encoding. */
abstract class Header {

	final JSONObject params;

	private final Base64URL parsed;

	Header(final JSONObject params, final Base64URL parsed) {
		this.params = params;
		this.parsed = parsed;
	}

	static JSONObject put(final JSONObject params, final String name, final Object value) {
		if (value == null) params.remove(name); else params.put(name, value);
		return params;
	}

	static JSONObject parseParams(final Base64URL b64)
		throws ParseException {
		JSONObject o = JSONObjectUtils.parse(b64.decodeToString());
		JSONObjectUtils.getString(o, "alg");
		return o;
	}

	public JOSEObjectType getType() {
		return params.get("typ") instanceof String ? new JOSEObjectType((String) params.get("typ")) : null;
	}

	public String getContentType() {
		return (String) params.get("cty");
	}

	public String getKeyID() {
		return (String) params.get("kid");
	}

	public Base64URL toBase64URL() {
		return parsed != null ? parsed : Base64URL.encode(params.toJSONString(JSONStyle.LT_COMPRESS));
	}
}
