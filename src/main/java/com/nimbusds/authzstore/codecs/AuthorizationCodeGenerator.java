package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.codecs.crypto.ConfiguredHMACComputer;
import com.nimbusds.common.id.InvalidIdentifierException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

import net.jcip.annotations.ThreadSafe;

/**
 * Authorization code generator interface.
 *
 * <p>Implementations can use different types of authorisation code formats.
 */
@ThreadSafe
public interface AuthorizationCodeGenerator {
	
	
	/**
	 * Generates a new authorization code.
	 *
	 * @param hmacComputer The HMAC computer. Must not be {@code null}.
	 *
	 * @return The authorization code.
	 */
	AuthorizationCode generate(final ConfiguredHMACComputer hmacComputer);


	/**
	 * Composes and HMAC-protects an authorisation code from the specified
	 * arbitrary value and secret key.
	 *
	 * @param value        The authorisation code value. Must not be
	 *                     {@code null}.
	 * @param hmacComputer The HMAC computer. Must not be {@code null}.
	 *
	 * @return The authorization code.
	 */
	AuthorizationCode applyHMAC(final Base64URL value, final ConfiguredHMACComputer hmacComputer);
	
	
	/**
	 * Extracts the original, arbitrary authorisation code value from an
	 * encoded HMAC-protected authorisation code.
	 *
	 * @param authzCode The encoded authorisation code. Must not be
	 *                  {@code null}.
	 *
	 * @return The decoded authorisation code value.
	 */
	Base64URL extractValue(final AuthorizationCode authzCode);


	/**
	 * Extracts the original, arbitrary authorisation code value from an
	 * encoded HMAC-protected authorisation code after validating the
	 * HMAC value with the specified secret key.
	 *
	 * @param authzCode    The encoded authorisation code. Must not be
	 *                     {@code null}.
	 * @param hmacComputer The HMAC computer. Must not be {@code null}.
	 *
	 * @return The decoded authorisation code value.
	 *
	 * @throws InvalidIdentifierException If the authorisation code format
	 *                                    is invalid or the HMAC doesn't
	 *                                    match the value.
	 */
	Base64URL validateAndExtractValue(final AuthorizationCode authzCode,
					  final ConfiguredHMACComputer hmacComputer)
		throws InvalidIdentifierException;
}
