// Stand-in for the maker's JWK set loader, written from this project's callers.
package com.nimbusds.jose.jwk.loader;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import net.minidev.json.JSONObject;

/** Loads the JWK set at start-up. */
public final class JWKSetLoader {

	/** The system property that, when set, holds the JWK set JSON in place of the file. */
	public static final String SYSTEM_PROPERTY_NAME = "jwkSet";

	/** The JWK set file read through the stream source. */
	public static final String DEFAULT_LOCATION = "/WEB-INF/jwkSet.json";

	/** System properties naming a PKCS#11 configuration file and the token PIN; its signing keys are added to the set. */
	public static final String PKCS11_CONFIG_PROPERTY_NAME = "pkcs11.configFile", PKCS11_PIN_PROPERTY_NAME = "pkcs11.keyStorePassword";

	public static JWKSet loadWithDefaultSystemPropertyOverrideAndPKCS11Support(final Function<String, InputStream> streamSource) {
		try {
			String json = System.getProperty(SYSTEM_PROPERTY_NAME);
			if (json == null || json.isBlank()) {
				try (InputStream in = streamSource.apply(DEFAULT_LOCATION)) {
					if (in == null) throw new IllegalStateException("Missing JWK set file " + DEFAULT_LOCATION);
					json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			List<JWK> keys = new ArrayList<>(JWKSet.parse(json).getKeys());
			String pkcs11Config = System.getProperty(PKCS11_CONFIG_PROPERTY_NAME);
			if (pkcs11Config != null) keys.addAll(loadPKCS11Keys(pkcs11Config, System.getProperty(PKCS11_PIN_PROPERTY_NAME, "").toCharArray()));
			return new JWKSet(keys);
		} catch (Exception e) {
			throw new IllegalStateException("Couldn't load JWK set: " + e.getMessage(), e);
		}
	}

	/** The private keys with a certificate in the token, as signing JWKs with their alias as key ID. */
	private static List<JWK> loadPKCS11Keys(final String configFile, final char[] pin)
		throws Exception {
		Provider provider = Security.getProvider("SunPKCS11").configure(configFile);
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);
		List<JWK> keys = new ArrayList<>();
		for (String alias: Collections.list(keyStore.aliases())) {
			Key key = keyStore.getKey(alias, pin);
			Certificate cert = keyStore.getCertificate(alias);
			if (! (key instanceof PrivateKey) || cert == null) continue;
			JSONObject o = new JSONObject();
			o.put("use", "sig");
			o.put("kid", alias);
			o.put("x5c", List.of(Base64.getEncoder().encodeToString(cert.getEncoded())));
			if (cert.getPublicKey() instanceof RSAPublicKey) {
				RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();
				o.put("kty", "RSA");
				o.put("n", b64(pub.getModulus(), 0).toString());
				o.put("e", b64(pub.getPublicExponent(), 0).toString());
				keys.add(new RSAKey(o, (PrivateKey) key, keyStore));
			} else if (cert.getPublicKey() instanceof ECPublicKey) {
				ECPublicKey pub = (ECPublicKey) cert.getPublicKey();
				int bits = pub.getParams().getCurve().getField().getFieldSize();
				o.put("kty", "EC");
				o.put("crv", bits == 256 ? (pub.getParams().getCurve().getA().signum() == 0 ? "secp256k1" : "P-256") : "P-" + bits);
				o.put("x", b64(pub.getW().getAffineX(), (bits + 7) / 8).toString());
				o.put("y", b64(pub.getW().getAffineY(), (bits + 7) / 8).toString());
				keys.add(new ECKey(o, (PrivateKey) key, keyStore));
			}
		}
		return keys;
	}

	/** The unsigned big-endian bytes, left-padded to the length if given. */
	private static Base64URL b64(final BigInteger i, final int length) {
		byte[] b = i.toByteArray();
		int start = b.length > 1 && b[0] == 0 ? 1 : 0;
		byte[] out = new byte[Math.max(length, b.length - start)];
		System.arraycopy(b, start, out, out.length - (b.length - start), b.length - start);
		return Base64URL.encode(out);
	}

	private JWKSetLoader() {}
}
