package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Refresh token codec. Uses a custom dot-delimited encoding scheme.
 *
 * <p>Refresh token format:
 *
 * <ol>
 *     <li>Base64URL-encoded final {@link Subject subject}
 *         (mandatory).
 *     <li>Base64URL-encoded {@link ClientID client_id} (mandatory).
 *     <li>Random secret (mandatory).
 *     <li>Base64URL-encoded delegating {@link Actor actor} subject
 *         (optional, present for delegations).
 * </ol>
 *
 * <p><em>Important:</em> Use only with a confidential client
 * authentication mechanism!
 */
@Immutable
public class LegacyRefreshTokenCodec {


	/**
	 * Encoded refresh token parts.
	 */
	@Immutable
	public static final class Parts {


		/**
		 * The final subject.
		 */
		private final Subject subject;


		/**
		 * The delegating actor, {@code null} if none.
		 */
		private final Actor actor;


		/**
		 * The client identifier.
		 */
		private final ClientID clientID;


		/**
		 * The secret.
		 */
		private final Secret secret;


		/**
		 * Creates a new refresh token parts.
		 *
		 * @param subject  The final subject. Must not be
		 *                 {@code null}.
		 * @param actor    The delegating actor, {@code null} if none.
		 * @param clientID The client identifier. Must not be
		 *                 {@code null}.
		 * @param secret   The secret. Must not be {@code null}.
		 */
		public Parts(final Subject subject, final Actor actor, final ClientID clientID, final Secret secret) {

			if (subject == null) {
				throw new IllegalArgumentException("The subject must not be null");
			}
			this.subject = subject;

			this.actor = actor;

			if (clientID == null) {
				throw new IllegalArgumentException("The client identifier must not be null");
			}
			this.clientID = clientID;

			if (secret == null) {
				throw new IllegalArgumentException("The secret must not be null");
			}
			this.secret = secret;
		}


		/**
		 * Returns the final subject.
		 *
		 * @return The subject, never {@code null}.
		 */
		public Subject getSubject() {

			return subject;
		}


		/**
		 * Returns the delegating actor.
		 *
		 * @return The actor, {@code null} if none.
		 */
		public Actor getActor() {

			return actor;
		}


		/**
		 * Returns the client identifier.
		 *
		 * @return The client identifier, never {@code null}.
		 */
		public ClientID getClientID() {

			return clientID;
		}


		/**
		 * Returns the secret.
		 *
		 * @return The secret, never {@code null}.
		 */
		public Secret getSecret() {

			return secret;
		}
	}


	/**
	 * The character set.
	 */
	private static final Charset CHARSET = StandardCharsets.UTF_8;


	/**
	 * The secret length in bytes.
	 */
	public static final int SECRET_BYTE_LENGTH = 16;


	/**
	 * Generates a refresh token.
	 *
	 * @param subject  The final subject. Must not be {@code null}.
	 * @param actor    The delegating actor, {@code null} if none.
	 * @param clientID The client identifier. Must not be {@code null}.
	 *
	 * @return The refresh token.
	 */
	public static RefreshToken generate(final Subject subject, final Actor actor, final ClientID clientID) {

		return encodeRefreshToken(subject, actor, clientID, new Secret(SECRET_BYTE_LENGTH));
	}


	/**
	 * Generates a refresh token and associates it with the specified
	 * authorisation record.
	 *
	 * @param authzRecord The authorisation record. Must not be
	 *                    {@code null}.
	 *
	 * @return The refresh token, {@code null} if the authorisation is
	 *         short-lived or issuance of a refresh token was denied.
	 */
	public static RefreshToken generate(final ModifiableAuthorizationRecord authzRecord) {

		RefreshToken token = null;

		// Refresh tokens go only to long-lived authorisations that allow them; otherwise the
		// record is left unchanged and null is returned.
		if (authzRecord.isLongLived()) {
			if (authzRecord.issuesRefreshToken()) {
				token = generate(authzRecord.getSubject(), authzRecord.getActor(), authzRecord.getClientID());
				// The generated token is stored in the record, so this call changes the record
				// passed in.
				authzRecord.setRefreshToken(token);
			}
		}

		return token;
	}


	/**
	 * Encodes a refresh token.
	 *
	 * @param subject  The final subject. Must not be {@code null}.
	 * @param actor    The delegating actor, {@code null} if none.
	 * @param clientID The client identifier. Must not be {@code null}.
	 * @param secret   The secret. Must not be {@code null}.
	 *
	 * @return The refresh token.
	 */
	public static RefreshToken encodeRefreshToken(final Subject subject,
							              final Actor actor,
						                  final ClientID clientID,
						                  final Secret secret) {

		// Each part is base64url-encoded without padding, so it never holds a dot and the dot can
		// safely serve as separator.
		StringBuilder sb = new StringBuilder(Base64.encodeBase64URLSafeString(subject.getValue().getBytes(CHARSET)));

		sb.append('.');
		sb.append(Base64.encodeBase64URLSafeString(clientID.getValue().getBytes(CHARSET)));
		sb.append('.');
		// The secret value goes in as is, so it must not contain a dot or decoding would misplace
		// the fields.
		sb.append(secret.getValue());

		// The actor is a fourth field, present only for delegations, so a token has three or four
		// parts.
		if (actor != null) {
			sb.append('.');
			sb.append(Base64.encodeBase64URLSafeString(actor.getSubject().getValue().getBytes(CHARSET)));
		}

		return new RefreshToken(sb.toString());
	}


	/**
	 * Decodes the specified refresh token.
	 *
	 * @param refreshToken The refresh token to decode. Must not be
	 *                     {@code null}.
	 *
	 * @return The decoded parts.
	 *
	 * @throws CodecException If the refresh token is in invalid format.
	 */
	public static Parts decodeRefreshToken(final RefreshToken refreshToken)
		throws CodecException {

		// Extra dots produce more than four parts; fields beyond the fourth are silently ignored.
		String[] tokens = refreshToken.getValue().split("\\.");

		// Fewer than three parts means subject, client ID or secret is missing.
		if (tokens.length < 3) {
			throw new CodecException("Invalid refresh token encoding: Too few delimiters");
		}

		if (StringUtils.isBlank(tokens[0])) {
			throw new CodecException("Invalid refresh token encoding: Blank subject");
		}

		// The decoder is lenient, so malformed base64 is not rejected here and may yield an odd
		// subject instead of an exception.
		Subject subject = new Subject(new String(Base64.decodeBase64(tokens[0]), CHARSET));

		if (StringUtils.isBlank(tokens[1])) {
			throw new CodecException("Invalid refresh token encoding: Blank client_id");
		}

		ClientID clientID = new ClientID(new String(Base64.decodeBase64(tokens[1]), CHARSET));

		Secret secret = new Secret(tokens[2]);

		// A secret decoding to zero bytes is refused, so a token must carry a non-empty random
		// part.
		if (secret.getValueBytes().length == 0) {
			throw new CodecException("Invalid refresh token encoding: Blank secret");
		}

		Actor actor = null;

		// A fourth part, if present, must not be blank; it becomes the delegating actor's subject.
		if (tokens.length > 3) {
			if (StringUtils.isBlank(tokens[3])) {
				throw new CodecException("Invalid refresh token encoding: Blank actor");
			}

			actor = new Actor(new Subject(new String(Base64.decodeBase64(tokens[3]), CHARSET)));
		}

		return new Parts(subject, actor, clientID, secret);
	}
}
