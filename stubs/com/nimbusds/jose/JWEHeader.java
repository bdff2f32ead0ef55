// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;
import net.minidev.json.JSONObject;

/** JWE header (RFC 7516 section 4). */
public final class JWEHeader extends Header {

	public static class Builder {

		private final JSONObject params = new JSONObject();

		/**
		 * An alg named "none" is accepted here and by build() in this stub, unlike the library,
		 * whose JWE header rejects it with IllegalArgumentException.
		 */
		public Builder(final JWEAlgorithm alg, final EncryptionMethod enc) {
			params.put("alg", alg.getName());
			params.put("enc", enc.getName());
		}

		public Builder contentType(final String cty) {
			put(params, "cty", cty);
			return this;
		}

		public Builder type(final JOSEObjectType typ) {
			put(params, "typ", typ != null ? typ.getType() : null);
			return this;
		}

		public Builder keyID(final String kid) {
			put(params, "kid", kid);
			return this;
		}

		public Builder compressionAlgorithm(final CompressionAlgorithm zip) {
			put(params, "zip", zip != null ? zip.getName() : null);
			return this;
		}

		public JWEHeader build() {
			return new JWEHeader(new JSONObject(params), null);
		}
	}

	public JWEHeader(final JWEAlgorithm alg, final EncryptionMethod enc) {
		this(new Builder(alg, enc).params, null);
	}

	private JWEHeader(final JSONObject params, final Base64URL parsed) {
		super(params, parsed);
	}

	public JWEAlgorithm getAlgorithm() {
		return JWEAlgorithm.parse((String) params.get("alg"));
	}

	public EncryptionMethod getEncryptionMethod() {
		return EncryptionMethod.parse((String) params.get("enc"));
	}

	public CompressionAlgorithm getCompressionAlgorithm() {
		return params.get("zip") != null ? new CompressionAlgorithm(params.get("zip").toString()) : null;
	}

	public static JWEHeader parse(final Base64URL b64)
		throws ParseException {
		JSONObject o = parseParams(b64);
		if (! (o.get("enc") instanceof String)) throw new ParseException("Not a JWE header: missing enc", 0);
		return new JWEHeader(o, b64);
	}
}
