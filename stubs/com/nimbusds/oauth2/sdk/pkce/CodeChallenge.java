// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.pkce;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;

// A PKCE code challenge (RFC 7636 section 4.2).
public final class CodeChallenge extends Identifier {

	private CodeChallenge(final String value) {
		super(value);
	}

	// plain: the verifier itself; S256: BASE64URL(SHA256(ASCII(verifier))).
	public static CodeChallenge compute(final CodeChallengeMethod method, final CodeVerifier verifier) {
		if (CodeChallengeMethod.PLAIN.equals(method)) return new CodeChallenge(verifier.getValue());
		if (!CodeChallengeMethod.S256.equals(method)) throw new IllegalArgumentException("Unsupported code challenge method: " + method);
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getValue().getBytes(StandardCharsets.US_ASCII));
			return new CodeChallenge(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static CodeChallenge parse(final String value)
		throws ParseException {
		if (value == null || value.isBlank()) throw new ParseException("Null or empty code challenge");
		return new CodeChallenge(value);
	}
}
