// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.util.Set;

import com.nimbusds.jose.util.Base64URL;

/** JWE decrypter. */
public interface JWEDecrypter {

	Set<EncryptionMethod> supportedEncryptionMethods();

	byte[] decrypt(JWEHeader header, Base64URL encryptedKey, Base64URL iv, Base64URL cipherText, Base64URL authTag) throws JOSEException;
}
