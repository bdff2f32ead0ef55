// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.util.List;

/** JWE content encryption method (RFC 7518 section 5). */
public final class EncryptionMethod extends Algorithm {

	public static final EncryptionMethod A128CBC_HS256 = new EncryptionMethod("A128CBC-HS256", 256);
	public static final EncryptionMethod A192CBC_HS384 = new EncryptionMethod("A192CBC-HS384", 384);
	public static final EncryptionMethod A256CBC_HS512 = new EncryptionMethod("A256CBC-HS512", 512);
	public static final EncryptionMethod A128GCM = new EncryptionMethod("A128GCM", 128);
	public static final EncryptionMethod A192GCM = new EncryptionMethod("A192GCM", 192);
	public static final EncryptionMethod A256GCM = new EncryptionMethod("A256GCM", 256);

	/** The content encryption key length in bits, 0 if not known. */
	private final int cekBitLength;

	public EncryptionMethod(final String name, final int cekBitLength) {
		super(name);
		this.cekBitLength = cekBitLength;
	}

	public int cekBitLength() {
		return cekBitLength;
	}

	public static EncryptionMethod parse(final String s) {
		for (EncryptionMethod enc: List.of(A128CBC_HS256, A192CBC_HS384, A256CBC_HS512, A128GCM, A192GCM, A256GCM)) {
			if (enc.getName().equals(s)) return enc;
		}
		return new EncryptionMethod(s, 0);
	}
}
