/*
 * Builds and reads authorization codes as HMAC-protected identifiers keyed by the HMAC computer's
 * secret key, treating the text before the first dot as the code's value.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.codecs.crypto.ConfiguredHMACComputer;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.InvalidIdentifierException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

import net.jcip.annotations.ThreadSafe;

/**
 * Default authorization code generator.
 *
 * <p>Creates {@link IdentifierWithHMAC HMAC-protected identifiers} as 
 * authorisation codes.
 */
@ThreadSafe
public class DefaultAuthorizationCodeGenerator implements AuthorizationCodeGenerator {


	@Override
	public AuthorizationCode generate(final ConfiguredHMACComputer hmacComputer) {

		return new AuthorizationCode(new IdentifierWithHMAC(hmacComputer.getSecretKey()).toString());
	}


	@Override
	public AuthorizationCode applyHMAC(final Base64URL value, final ConfiguredHMACComputer hmacComputer) {

		// The Base64URL value is decoded to raw bytes so the identifier wraps the original bytes
		// rather than their encoded text.
		return new AuthorizationCode(new IdentifierWithHMAC(value.decode(), hmacComputer.getSecretKey()).toString());
	}


	@Override
	public Base64URL extractValue(final AuthorizationCode authzCode) {

		// Takes the segment before the first dot without checking the HMAC, e.g. "abc.xyz" yields
		// "abc".
		return new Base64URL(authzCode.toString().split("\\.")[0]);
	}


	@Override
	public Base64URL validateAndExtractValue(final AuthorizationCode authzCode, final ConfiguredHMACComputer hmacComputer)
			throws InvalidIdentifierException {

		final IdentifierWithHMAC id = IdentifierWithHMAC.parseAndValidate(authzCode.getValue(), hmacComputer.getSecretKey());

		// Only reached after the HMAC matched, so the extracted segment is the verified value.
		return new Base64URL(id.toString().split("\\.")[0]);
	}
}
