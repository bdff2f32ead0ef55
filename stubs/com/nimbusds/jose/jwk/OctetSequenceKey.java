// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Symmetric (octet sequence) JWK (RFC 7518 section 6.4). */
public final class OctetSequenceKey extends JWK {

	OctetSequenceKey(final Map<String, Object> params)
		throws ParseException {
		super(params, null);
		b64("k", true);
	}

	/** The key value as a secret key with no algorithm named ("NONE"). */
	public SecretKey toSecretKey() {
		return toSecretKey("NONE");
	}

	public SecretKey toSecretKey(final String jcaAlg) {
		return new SecretKeySpec(member("k").decode(), jcaAlg);
	}

	@Override
	public boolean isPrivate() {
		return true;
	}

	@Override
	public int size() {
		return member("k").decode().length * 8;
	}
}
