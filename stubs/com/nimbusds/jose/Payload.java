// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jwt.SignedJWT;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;

/** JOSE object payload. */
public final class Payload {

	private final byte[] bytes;

	private final SignedJWT signedJWT;

	Payload(final byte[] bytes) {
		this.bytes = bytes;
		this.signedJWT = null;
	}

	public Payload(final Map<String, Object> jsonObject) {
		this(JSONObject.toJSONString(jsonObject, JSONStyle.LT_COMPRESS).getBytes(StandardCharsets.UTF_8));
	}

	/** A nested signed JWT, which must be signed. */
	public Payload(final SignedJWT signedJWT) {
		this.bytes = signedJWT.serialize().getBytes(StandardCharsets.UTF_8);
		this.signedJWT = signedJWT;
	}

	public byte[] toBytes() {
		return bytes;
	}

	/** Returns the payload as a signed JWT, {@code null} if it isn't one. */
	public SignedJWT toSignedJWT() {
		if (signedJWT != null) return signedJWT;
		try {
			return SignedJWT.parse(toString());
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
