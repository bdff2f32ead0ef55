package com.nimbusds.authzstore.expended;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.jose.util.Base64URL;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * SHA-256 fingerprint of an {@link AuthorizationRecord}.
 */
public final class AuthorizationRecordSHA256 {


	/**
	 * The character set.
	 */
	private static final Charset CHARSET = StandardCharsets.UTF_8;


	/**
	 * Computes a SHA-256 fingerprint for the specified authorisation
	 * record.
	 *
	 * @param authorizationRecord The authorisation record. Must not be
	 *                            {@code null}.
	 * @param sidKey              Optional additional key material,
	 *                            {@code null} if none.
	 *
	 * @return The SHA-256 fingerprint, Base64URL-encoded.
	 */
	public static Base64URL compute(final AuthorizationRecord authorizationRecord, final @Nullable Base64URL sidKey) {

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Abort
			throw new RuntimeException(e);
		}

		// The subject and client ID are always hashed, in this order, followed by the optional
		// fields. Reordering or adding a field changes every fingerprint computed before.
		md.update(authorizationRecord.getSubject().getValue().getBytes(CHARSET));

		md.update(authorizationRecord.getClientID().getValue().getBytes(CHARSET));

		// A null optional field adds no bytes to the digest.
		if (authorizationRecord.getActor() != null) {
			md.update(authorizationRecord.getActor().getSubject().getValue().getBytes(CHARSET));
		}

		if (authorizationRecord.getAudienceList() != null) {
			// The toString() form is what gets hashed, so the fingerprint depends on that string
			// form and not only on the value.
			md.update(authorizationRecord.getAudienceList().toString().getBytes(CHARSET));
		}

		if (authorizationRecord.getScope() != null) {
			md.update(authorizationRecord.getScope().toString().getBytes(CHARSET));
		}

		if (authorizationRecord.getClaimNames() != null) {
			md.update(authorizationRecord.getClaimNames().toString().getBytes(CHARSET));
		}

		if (authorizationRecord.getPresetUserInfoClaims() != null) {
			md.update(authorizationRecord.getPresetUserInfoClaims().toString().getBytes(CHARSET));
		}

		if (authorizationRecord.getData() != null) {
			md.update(authorizationRecord.getData().toString().getBytes(CHARSET));
		}

		if (sidKey != null) {
			md.update(sidKey.decode());
		}

		// The SHA-256 digest is 32 bytes, which encodes to 43 unpadded Base64URL characters.
		return Base64URL.encode(md.digest());
	}
}
