// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.text.ParseException;
import java.util.List;

import com.nimbusds.jose.util.Base64URL;
import net.minidev.json.JSONObject;

/** JWS header (RFC 7515 section 4). */
public final class JWSHeader extends Header {

	public static class Builder {

		private final JSONObject params = new JSONObject();

		public Builder(final JWSAlgorithm alg) {
			params.put("alg", alg.getName());
		}

		public Builder type(final JOSEObjectType typ) {
			put(params, "typ", typ != null ? typ.getType() : null);
			return this;
		}

		public Builder keyID(final String kid) {
			put(params, "kid", kid);
			return this;
		}

		/** @param x5c The standard Base64-encoded DER certificates, {@code null} if none. */
		public Builder x509CertChain(final List<String> x5c) {
			put(params, "x5c", x5c);
			return this;
		}

		public JWSHeader build() {
			return new JWSHeader(new JSONObject(params), null);
		}
	}

	private JWSHeader(final JSONObject params, final Base64URL parsed) {
		super(params, parsed);
	}

	public JWSAlgorithm getAlgorithm() {
		return JWSAlgorithm.parse((String) params.get("alg"));
	}

	public static JWSHeader parse(final Base64URL b64)
		throws ParseException {
		JSONObject o = parseParams(b64);
		if ("none".equals(o.get("alg")) || o.containsKey("enc")) throw new ParseException("Not a JWS header", 0);
		return new JWSHeader(o, b64);
	}
}
