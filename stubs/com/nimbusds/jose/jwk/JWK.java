// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

import java.security.KeyStore;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import net.minidev.json.JSONObject;

/** JSON Web Key (RFC 7517), kept as its JSON parameters. */
public abstract class JWK {

	private static final List<String> PRIVATE_PARAMS = List.of("d", "p", "q", "dp", "dq", "qi", "oth", "k");

	final JSONObject params;

	private final KeyStore keyStore;

	JWK(final Map<String, Object> params, final KeyStore keyStore)
		throws ParseException {
		this.params = new JSONObject(params);
		this.keyStore = keyStore;
		for (String name: List.of("use", "alg", "kid")) {
			if (params.get(name) != null) JSONObjectUtils.getString(params, name);
		}
		if (params.get("use") != null && getKeyUse() == null) throw new ParseException("Unsupported JWK use: " + params.get("use"), 0);
		if (params.get("x5c") != null && ! (params.get("x5c") instanceof List)) throw new ParseException("Invalid JWK x5c", 0);
	}

	static JWK parse(final Map<String, Object> o)
		throws ParseException {
		switch (JSONObjectUtils.getString(o, "kty")) {
			case "RSA": return new RSAKey(o, null, null);
			case "EC": return new ECKey(o, null, null);
			case "OKP": return new OctetKeyPair(o);
			case "oct": return new OctetSequenceKey(o);
			default: throw new ParseException("Unsupported JWK type: " + o.get("kty"), 0);
		}
	}

	/** A Base64URL member, {@code null} if absent unless required. */
	Base64URL b64(final String name, final boolean required)
		throws ParseException {
		if (params.get(name) == null && ! required) return null;
		return new Base64URL(JSONObjectUtils.getString(params, name));
	}

	/** The Base64URL member of a JWK already checked at construction. */
	Base64URL member(final String name) {
		return params.get(name) != null ? new Base64URL((String) params.get(name)) : null;
	}

	public KeyType getKeyType() {
		for (KeyType kty: KeyType.values()) {
			if (kty.getValue().equals(params.get("kty"))) return kty;
		}
		return null;
	}

	public KeyUse getKeyUse() {
		for (KeyUse use: KeyUse.values()) {
			if (use.identifier().equals(params.get("use"))) return use;
		}
		return null;
	}

	public Algorithm getAlgorithm() {
		return params.get("alg") != null ? new Algorithm((String) params.get("alg")) : null;
	}

	public String getKeyID() {
		return (String) params.get("kid");
	}

	/** The standard Base64-encoded DER X.509 certificates, {@code null} if none. */
	@SuppressWarnings("unchecked")
	public List<String> getX509CertChain() {
		return (List<String>) params.get("x5c");
	}

	/** The key store of a key held in one (e.g. PKCS#11), else {@code null}. */
	public KeyStore getKeyStore() {
		return keyStore;
	}

	public abstract boolean isPrivate();

	/** The key size in bits. */
	public abstract int size();

	public JSONObject toJSONObject() {
		return new JSONObject(params);
	}

	/** The public part of the key, {@code null} for a symmetric key. */
	public JWK toPublicJWK() {
		if (getKeyType() == KeyType.OCT) return null;
		JSONObject o = toJSONObject();
		o.keySet().removeAll(PRIVATE_PARAMS);
		try {
			return parse(o);
		} catch (ParseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return params.toJSONString();
	}
}
