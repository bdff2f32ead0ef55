// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import com.nimbusds.jose.util.Base64URL;

/** JWE object in compact serialisation (RFC 7516 section 7.1). */
public class JWEObject {

	private final JWEHeader header;

	private Payload payload;

	private Base64URL encryptedKey, iv, cipherText, authTag;

	public JWEObject(final JWEHeader header, final Payload payload) {
		this.header = header;
		this.payload = payload;
	}

	public static JWEObject parse(final String s)
		throws ParseException {
		Base64URL[] parts = JWSObject.split(s, 5);
		JWEObject jwe = new JWEObject(JWEHeader.parse(parts[0]), null);
		jwe.encryptedKey = parts[1];
		jwe.iv = parts[2];
		jwe.cipherText = parts[3];
		jwe.authTag = parts[4];
		return jwe;
	}

	public JWEHeader getHeader() {
		return header;
	}

	/** The payload, {@code null} for a parsed JWE not yet decrypted. */
	public Payload getPayload() {
		return payload;
	}

	/**
	 * The library throws IllegalStateException unless the object is still unencrypted; this stub
	 * keeps no state, so a second call encrypts again with fresh parts.
	 */
	public synchronized void encrypt(final JWEEncrypter encrypter)
		throws JOSEException {
		checkMethod(encrypter.supportedEncryptionMethods().contains(header.getEncryptionMethod()));
		byte[] clearText = payload.toBytes();
		try {
			if (CompressionAlgorithm.DEF.equals(header.getCompressionAlgorithm())) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (DeflaterOutputStream out = new DeflaterOutputStream(bos, new Deflater(Deflater.DEFLATED, true))) {
					out.write(clearText);
				}
				clearText = bos.toByteArray();
			}
		} catch (IOException e) {
			throw new JOSEException("Compression failed: " + e.getMessage(), e);
		}
		Base64URL[] parts = encrypter.encrypt(header, clearText);
		encryptedKey = parts[0];
		iv = parts[1];
		cipherText = parts[2];
		authTag = parts[3];
	}

	/**
	 * There is no state check here either: the library requires an encrypted object, while here a
	 * never-encrypted one hands null parts to the decrypter.
	 */
	public synchronized void decrypt(final JWEDecrypter decrypter)
		throws JOSEException {
		checkMethod(decrypter.supportedEncryptionMethods().contains(header.getEncryptionMethod()));
		byte[] clearText = decrypter.decrypt(header, encryptedKey, iv, cipherText, authTag);
		if (CompressionAlgorithm.DEF.equals(header.getCompressionAlgorithm())) {
			// The trailing zero byte is the dummy input that raw inflation expects
			try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(java.util.Arrays.copyOf(clearText, clearText.length + 1)), new Inflater(true))) {
				clearText = in.readAllBytes();
			} catch (IOException e) {
				throw new JOSEException("Decompression failed: " + e.getMessage(), e);
			}
		}
		payload = new Payload(clearText);
	}

	private void checkMethod(final boolean supported)
		throws JOSEException {
		if (! supported) throw new JOSEException("Unsupported JWE encryption method or key length: " + header.getEncryptionMethod());
	}

	public synchronized String serialize() {
		if (cipherText == null) throw new IllegalStateException("The JWE object must be encrypted");
		return header.toBase64URL() + "." + (encryptedKey != null ? encryptedKey : "") + "." + iv + "." + cipherText + "." + authTag;
	}
}
