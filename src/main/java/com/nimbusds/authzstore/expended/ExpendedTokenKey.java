package com.nimbusds.authzstore.expended;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Node key for an expended token.
 */
@Immutable
public final class ExpendedTokenKey extends Identifier {
	
	
	/**
	 * Creates a new expended token key.
	 *
	 * @param value The string uniquely identifying the expended token.
	 *              Cannot be {@code null}.
	 */
	public ExpendedTokenKey(final String value) {

		super(value);
	}
	
	
	/**
	 * Composes an expended token key for the specified refresh token record.
	 *
	 * <p>See {@link AuthorizationRecordSHA256}.
	 *
	 * @param authzRecord The authorisation record. Must not be {@code
	 *                    null}.
	 * @param sidKey      Optional additional key material to use for the
	 *                    hash, {@code null} if not specified (zero
	 *                    length).
	 *
	 * @return The expended token key.
	 */
	public static ExpendedTokenKey ofRotatedRefreshToken(final AuthorizationRecord authzRecord, final @Nullable Base64URL sidKey) {
		
		// The key is the base64url hash itself, so equal records and sid keys always map to the
		// same registry entry.
		Base64URL hash = AuthorizationRecordSHA256.compute(authzRecord, sidKey);
		
		return new ExpendedTokenKey(hash.toString());
	}
	
	
	/**
	 * Composes an expended token key for the specified access token.
	 *
	 * <p>NOTE: Creates an SHA-256 hash of the access token and discards
	 * half of the bytes, thus identifying the token without revealing its
	 * value.
	 *
	 * @param accessToken The access token. Must not be {@code null}.
	 *
	 * @return The expended token key.
	 */
	public static ExpendedTokenKey ofAccessToken(final AccessToken accessToken) {
		
		// The RS256 choice fixes the hash to SHA-256 truncated to its left half, 16 bytes, giving
		// a 22 character base64url key; changing the algorithm changes every key.
		AccessTokenHash hash = AccessTokenHash.compute(accessToken, JWSAlgorithm.RS256, null);
		
		return new ExpendedTokenKey(hash.getValue());
	}
	
	
	/**
	 * Composes an expended token key from the specified client assertion
	 * JWT ID and client ID.
	 *
	 * @param jti      The client assertion JWT ID. Must not be
	 *                 {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The expended token key.
	 */
	public static ExpendedTokenKey ofClientAssertionJWT(final JWTID jti, final ClientID clientID) {
		
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 must be present on every Java platform, so this is not expected to throw.
			throw new RuntimeException(e);
		}
		
		// Compose input
		md.update(jti.getValue().getBytes(StandardCharsets.UTF_8));
		md.update(clientID.getValue().getBytes(StandardCharsets.UTF_8));
		
		byte[] digestBytes = md.digest();
		
		// Truncate digest to its first 128 bits
		byte[] truncatedBytes = ByteUtils.subArray(digestBytes, 0, 128 / 8);
		
		// 16 bytes encode to 22 base64url characters without padding.
		return new ExpendedTokenKey(Base64URL.encode(truncatedBytes).toString());
	}
}
