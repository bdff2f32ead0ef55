// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;

/** Direct encryption with a shared key (RFC 7518 section 4.5), AES-GCM (5.3) or AES-CBC-HMAC-SHA2 (5.2). */
public class DirectEncrypter implements JWEEncrypter {

	public static final Set<EncryptionMethod> SUPPORTED_ENCRYPTION_METHODS = Set.of(
		EncryptionMethod.A128CBC_HS256, EncryptionMethod.A192CBC_HS384, EncryptionMethod.A256CBC_HS512,
		EncryptionMethod.A128GCM, EncryptionMethod.A192GCM, EncryptionMethod.A256GCM);

	private static final SecureRandom RANDOM = new SecureRandom();

	final SecretKey key;

	public DirectEncrypter(final OctetSequenceKey octJWK)
		throws KeyLengthException {
		this(octJWK.toSecretKey("AES"));
	}

	public DirectEncrypter(final SecretKey key)
		throws KeyLengthException {
		this.key = key;
		if (supportedEncryptionMethods().isEmpty()) {
			throw new KeyLengthException("The key length must be 128, 192, 256, 384 or 512 bits, found " + key.getEncoded().length * 8);
		}
	}

	/** The methods whose content encryption key length equals this key's. */
	public Set<EncryptionMethod> supportedEncryptionMethods() {
		Set<EncryptionMethod> methods = new LinkedHashSet<>();
		for (EncryptionMethod enc: SUPPORTED_ENCRYPTION_METHODS) {
			if (enc.cekBitLength() == key.getEncoded().length * 8) methods.add(enc);
		}
		return methods;
	}

	static boolean isGCM(final EncryptionMethod enc) {
		return enc.getName().endsWith("GCM");
	}

	static byte[] aad(final JWEHeader header) {
		return header.toBase64URL().toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** The AES-CBC-HMAC-SHA2 tag: the first half of HMAC(MAC_KEY, A || IV || E || AL). */
	static byte[] cbcTag(final byte[] k, final byte[] aad, final byte[] iv, final byte[] cipherText)
		throws GeneralSecurityException {
		int half = k.length / 2;
		Mac mac = Mac.getInstance("HmacSHA" + half * 16);
		mac.init(new SecretKeySpec(k, 0, half, mac.getAlgorithm()));
		mac.update(aad);
		mac.update(iv);
		mac.update(cipherText);
		return ByteUtils.subArray(mac.doFinal(ByteBuffer.allocate(8).putLong(aad.length * 8L).array()), 0, half);
	}

	/**
	 * The library's encrypter applies zip=DEF itself and rejects a key whose length doesn't match
	 * the header's enc; this method does neither, and JWEObject compresses and checks the method
	 * instead.
	 */
	@Override
	public Base64URL[] encrypt(final JWEHeader header, final byte[] clearText)
		throws JOSEException {
		if (! JWEAlgorithm.DIR.equals(header.getAlgorithm())) throw new JOSEException("Unsupported JWE algorithm: " + header.getAlgorithm());
		byte[] k = key.getEncoded();
		byte[] aad = aad(header);
		try {
			if (isGCM(header.getEncryptionMethod())) {
				byte[] iv = new byte[12];
				RANDOM.nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
				cipher.updateAAD(aad);
				byte[] out = cipher.doFinal(clearText);
				int n = out.length - 16;
				return new Base64URL[]{null, Base64URL.encode(iv), Base64URL.encode(ByteUtils.subArray(out, 0, n)), Base64URL.encode(ByteUtils.subArray(out, n, 16))};
			}
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, k.length / 2, k.length / 2, "AES"), new IvParameterSpec(iv));
			byte[] cipherText = cipher.doFinal(clearText);
			return new Base64URL[]{null, Base64URL.encode(iv), Base64URL.encode(cipherText), Base64URL.encode(cbcTag(k, aad, iv, cipherText))};
		} catch (GeneralSecurityException e) {
			throw new JOSEException("JWE encryption failed: " + e.getMessage(), e);
		}
	}
}
