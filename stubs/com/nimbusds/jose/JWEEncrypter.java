// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.util.Set;

import com.nimbusds.jose.util.Base64URL;

/** JWE encrypter. */
public interface JWEEncrypter {

	Set<EncryptionMethod> supportedEncryptionMethods();

	/** Returns the encrypted key (null if none), the IV, the cipher text and the authentication tag. */
	Base64URL[] encrypt(JWEHeader header, byte[] clearText) throws JOSEException;
}
