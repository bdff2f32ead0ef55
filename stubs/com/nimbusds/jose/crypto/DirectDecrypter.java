// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;

/** Direct decryption with a shared key, for the methods of {@link DirectEncrypter}. */
public class DirectDecrypter implements JWEDecrypter {

	public static final Set<EncryptionMethod> SUPPORTED_ENCRYPTION_METHODS = DirectEncrypter.SUPPORTED_ENCRYPTION_METHODS;

	private final DirectEncrypter keyHolder;

	public DirectDecrypter(final OctetSequenceKey octJWK)
		throws KeyLengthException {
		keyHolder = new DirectEncrypter(octJWK);
	}

	public DirectDecrypter(final SecretKey key)
		throws KeyLengthException {
		keyHolder = new DirectEncrypter(key);
	}

	@Override
	public Set<EncryptionMethod> supportedEncryptionMethods() {
		return keyHolder.supportedEncryptionMethods();
	}

	@Override
	public byte[] decrypt(final JWEHeader header, final Base64URL encryptedKey, final Base64URL iv, final Base64URL cipherText, final Base64URL authTag)
		throws JOSEException {
		// This stub ignores the crit parameter and leaves zip=DEF decompression to JWEObject,
		// whereas the library's decrypter rejects unrecognised critical parameters and inflates
		// the content itself.
		if (! JWEAlgorithm.DIR.equals(header.getAlgorithm())) throw new JOSEException("Unsupported JWE algorithm: " + header.getAlgorithm());
		if (encryptedKey != null && ! encryptedKey.toString().isEmpty()) throw new JOSEException("Unexpected encrypted key for direct encryption");
		byte[] k = keyHolder.key.getEncoded();
		byte[] aad = DirectEncrypter.aad(header);
		// A null IV or tag fails here with NullPointerException, which is not caught, while the
		// library throws JOSEException for a missing IV or authentication tag.
		try {
			if (DirectEncrypter.isGCM(header.getEncryptionMethod())) {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv.decode()));
				cipher.updateAAD(aad);
				return cipher.doFinal(ByteUtils.concat(cipherText.decode(), authTag.decode()));
			}
			byte[] expectedTag = DirectEncrypter.cbcTag(k, aad, iv.decode(), cipherText.decode());
			if (! MessageDigest.isEqual(expectedTag, authTag.decode())) throw new JOSEException("MAC check failed");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, k.length / 2, k.length / 2, "AES"), new IvParameterSpec(iv.decode()));
			return cipher.doFinal(cipherText.decode());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new JOSEException("JWE decryption failed: " + e.getMessage(), e);
		}
	}
}
