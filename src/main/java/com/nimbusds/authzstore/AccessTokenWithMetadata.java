package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Custom OAuth 2.0 access token with lazy access authorisation
 * retrieval and store metadata.
 */
@Immutable
public class AccessTokenWithMetadata extends AccessToken {


	/**
	 * The associated encoding.
	 */
	private final TokenEncoding encoding;


	/**
	 * The access token authorisation getter.
	 */
	private final Supplier<AccessTokenAuthorization> tokenAuthz;


	/**
	 * The access token identifier, {@code null} if not applicable.
	 */
	private final @Nullable Identifier identifier;


	/**
	 * Creates a new OAuth 2.0 access token with metadata.
	 *
	 * @param type       The token type, e.g. "Bearer" or "DPoP".
	 * @param value      The token value (not {@code null} or empty
	 *                   string).
	 * @param lifetime   The lifetime of the access token, in seconds. Set
	 *                   to zero if the expiration time is unspecified or
	 *                   none.
	 * @param scope      The scope of the access token, {@code null} if not
	 *                   specified.
	 * @param encoding   The token encoding.
	 * @param tokenAuthz The access token authorisation getter, not
	 *                   {@code null}.
	 * @param identifier The access token identifier, {@code null} if not
	 *                   applicable.
	 */
	private AccessTokenWithMetadata(final String type,
					final String value,
					final long lifetime,
					final @Nullable Scope scope,
					final TokenEncoding encoding,
					final Supplier<AccessTokenAuthorization> tokenAuthz,
					final @Nullable Identifier identifier) {

		// The parent keeps the value, lifetime and scope; only the encoding, authorisation getter
		// and identifier live in this class.
		super(type, value, lifetime, scope);
		this.encoding = encoding;
		this.tokenAuthz = tokenAuthz;
		this.identifier = identifier;
	}


	/**
	 * Returns the token encoding.
	 *
	 * @return The token encoding.
	 */
	public TokenEncoding getEncoding() {

		return encoding;
	}


	/**
	 * Returns the access token authorisation. Useful for identifier-based
	 * tokens to delay obtaining the authorisation.
	 *
	 * @return The access token authorisation, {@code null} if not
	 * applicable.
	 */
	public AccessTokenAuthorization getAuthorization() {

		// The supplier is invoked on every call and its result is not cached, so an expensive
		// lookup runs again each time.
		return tokenAuthz.get();
	}


	/**
	 * Returns the access token identifier.
	 *
	 * @return The access token identifier, {@code null} if not
	 * applicable.
	 */
	public @Nullable Identifier getIdentifier() {

		return identifier;
	}


	/**
	 * Creates a new OAuth 2.0 access token with metadata for a
	 * self-contained encoding.
	 *
	 * @param type       The token type.
	 * @param value      The token value (not {@code null} or empty
	 *                   string).
	 * @param lifetime   The lifetime of the access token, in seconds. Set
	 *                   to zero if the expiration time is unspecified or
	 *                   none.
	 * @param scope      The scope of the access token, {@code null} if not
	 *                   specified.
	 * @param tokenAuthz The access token authorisation getter, not
	 *                   {@code null}.
	 */
	public static AccessTokenWithMetadata forSelfContained(final String type,
							       final String value,
							       final long lifetime,
							       final @Nullable Scope scope,
							       final Supplier<AccessTokenAuthorization> tokenAuthz) {
		// Self-contained tokens always get a null identifier, so getIdentifier returns null for
		// them.
		return new AccessTokenWithMetadata(
			type,
			value,
			lifetime,
			scope,
			TokenEncoding.SELF_CONTAINED,
			tokenAuthz,
			null
		);
	}


	/**
	 * Creates a new OAuth 2.0 access token with metadata for an
	 * identifier-based encoding.
	 *
	 * @param type       The token type.
	 * @param value      The token value (not {@code null} or empty
	 *                   string).
	 * @param lifetime   The lifetime of the access token, in seconds. Set
	 *                   to zero if the expiration time is unspecified or
	 *                   none.
	 * @param scope      The scope of the access token, {@code null} if not
	 *                   specified.
	 * @param tokenAuthz The access token authorisation getter, not
	 *                   {@code null}.
	 * @param identifier The access token identifier, not {@code null}.
	 */
	public static AccessTokenWithMetadata forIdentifierBased(final String type,
								 final String value,
								 final long lifetime,
								 final @Nullable Scope scope,
								 final Supplier<AccessTokenAuthorization> tokenAuthz,
								 final Identifier identifier) {
		// Identifier-based tokens must carry an identifier; rejecting null here keeps the rule
		// that only self-contained tokens have none.
		if (identifier == null)
			throw new IllegalArgumentException("The access token identifier must not be null");

		// The identifier is passed through unchanged, so getIdentifier on these tokens never
		// returns null.
		return new AccessTokenWithMetadata(
			type,
			value,
			lifetime,
			scope,
			TokenEncoding.IDENTIFIER,
			tokenAuthz,
			identifier
		);
	}
}
