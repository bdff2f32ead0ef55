package com.nimbusds.authzstore.codecs;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.provider.jwkset.JWKSetSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.cryptomator.siv.SivMode;

/**
 * Identifier and random sequence based refresh token encoder and decoder.
 *
 * <p>Provides refresh token encryption and decryption with AES-SIV.
 */
@Immutable
public class IdentifierRefreshTokenCodec {


	/**
	 * The refresh token encoded parts.
	 */
	@Immutable
	public static final class Parts {


		/**
		 * The subject.
		 */
		private final Subject subject;


		/**
		 * The actor, {@code null} if not specified.
		 */
		private final @Nullable Actor actor;


		/**
		 * The client ID.
		 */
		private final ClientID clientID;


		/**
		 * The JWK thumbprint confirmation, {@code null} if not
		 * specified.
		 */
		private final @Nullable JWKThumbprintConfirmation jkt;


		/**
		 * The secret.
		 */
		private final Secret secret;


		/**
		 * Creates a new encoded parts instance.
		 *
		 * @param subject The subject. Must not be {@code null}.
		 * @param actor   The actor, {@code null} if not specified.
		 * @param clientID The client ID. Must not be {@code null}.
		 * @param jkt      The JWK thumbprint confirmation,
		 *                 {@code null} if not specified.
		 * @param secret   The secret. Must not be {@code null}.
		 */
		public Parts(final Subject subject,
			     final @Nullable Actor actor,
			     final ClientID clientID,
			     final @Nullable JWKThumbprintConfirmation jkt,
			     final Secret secret) {

			// Asserts only run with the JVM's -ea flag, so without it a null subject, client ID or
			// secret is stored as given.
			assert subject != null;
			this.subject = subject;

			this.actor = actor;

			assert clientID != null;
			this.clientID = clientID;

			this.jkt = jkt;

			assert secret != null;
			this.secret = secret;
		}


		/**
		 * Returns the subject.
		 *
		 * @return The subject.
		 */
		public Subject getSubject() {

			return subject;
		}


		/**
		 * Returns the actor, if specified.
		 *
		 * @return The actor, {@code null} if not specified.
		 */
		public @Nullable Actor getActor() {

			return actor;
		}


		/**
		 * Returns the client ID.
		 *
		 * @return The client ID.
		 */
		public ClientID getClientID() {

			return clientID;
		}


		/**
		 * Returns the JWK thumbprint confirmation, if specified.
		 *
		 * @return The JWK thumbprint confirmation, {@code null}
		 *         if not specified.
		 */
		public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation() {

			return jkt;
		}


		/**
		 * Returns the secret.
		 *
		 * @return The secret.
		 */
		public Secret getSecret() {

			return secret;
		}
	}


	/**
	 * The character set for encoding / decoding.
	 */
	private static final Charset CHARSET = StandardCharsets.UTF_8;


	/**
	 * The secret length.
	 */
	public static final int SECRET_BYTE_LENGTH = 16;


	/**
	 * The SIV mode AES encrypter / decrypter.
	 */
	private static final SivMode AES_SIV = new SivMode();


	/**
	 * Generates a new refresh token based on identifier and random
	 * sequence.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param actor    The actor, {@code null} if not specified.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param jkt      The JWK thumbprint confirmation, {@code null}
	 *                 if not specified.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The refresh token.
	 */
	public static RefreshToken generate(final Subject subject,
					    final @Nullable Actor actor,
					    final ClientID clientID,
					    final @Nullable JWKThumbprintConfirmation jkt,
					    final TenantContext tenantCtx) {

		// A fresh 16-byte random secret per token keeps tokens with equal plain text distinct.
		// AES-SIV is deterministic, so the same plain text and associated data would otherwise
		// give the same ciphertext.
		return generate(subject, actor, clientID, jkt, new Secret(SECRET_BYTE_LENGTH), tenantCtx);
	}


	/**
	 * Generates a refresh token based on identifier and the specified
	 * secret, to recreate a token with the secret of a previous one.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param actor    The actor, {@code null} if not specified.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param jkt      The JWK thumbprint confirmation, {@code null}
	 *                 if not specified.
	 * @param secret   The secret. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The refresh token.
	 */
	public static RefreshToken generate(final Subject subject,
					    final @Nullable Actor actor,
					    final ClientID clientID,
					    final @Nullable JWKThumbprintConfirmation jkt,
					    final Secret secret,
					    final TenantContext tenantCtx) {

		return encrypt(
			encodePlainText(subject, actor, clientID, jkt),
			secret,
			CachingJWKSetLoader.loadForOP(tenantCtx)
		);
	}


	/**
	 * Encodes the specified parameters into a refresh token plain 
	 * text.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param actor    The actor, {@code null} if not specified.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param jkt      The JWK thumbprint confirmation, {@code null}
	 *                 if not specified.
	 *
	 * @return The plain text.
	 */
	public static String encodePlainText(final Subject subject,
					     final @Nullable Actor actor,
					     final ClientID clientID,
					     final JWKThumbprintConfirmation jkt) {

		// The plain text is subject, client ID, actor and thumbprint, each in URL-safe Base64
		// without padding, joined by '.' in that fixed order. Example: subject "alice" and client
		// "123" with neither actor nor thumbprint give "YWxpY2U.MTIz..". The decoder reads the
		// fields by position, so the order must not change.
		StringBuilder sb = new StringBuilder(Base64.encodeBase64URLSafeString(subject.getValue().getBytes(CHARSET)));

		sb.append('.');
		sb.append(Base64.encodeBase64URLSafeString(clientID.getValue().getBytes(CHARSET)));

		// The delimiter is always written, even when the actor is null, so the thumbprint keeps
		// its fourth position.
		sb.append('.');
		if (actor != null)
			sb.append(Base64.encodeBase64URLSafeString(actor.getSubject().getValue().getBytes(CHARSET)));

		sb.append('.');
		// The thumbprint value is already Base64URL, so it is appended without another encoding.
		if (jkt != null)
			sb.append(jkt.getValue().toString());

			       return sb.toString();
	}


	/**
	 * Decodes the specified refresh token plain text.
	 *
	 * @param plainText The refresh token plain text. Must not be
	 *                  {@code null}.
	 * @param aad       The additional authenticated data. Must not
	 *                  be {@code null}.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException On an invalid refresh token plain text.
	 */
	public static Parts decodePlainText(final String plainText, final String aad)
		throws CodecException {

		// String.split drops trailing empty strings, so "s.c.." gives only two tokens. The length
		// checks below treat missing trailing tokens as an absent actor and thumbprint.
		String[] tokens = plainText.split("\\.");

		// Fewer than two tokens means there is no client ID. Subject and client ID are both
		// mandatory.
		if (tokens.length < 2) {
			throw new CodecException("Invalid refresh token plain text: Too few delimiters");
		}

		if (StringUtils.isBlank(tokens[0])) {
			throw new CodecException("Invalid refresh token plain text: Blank subject");
		}

		Subject subject = new Subject(new String(Base64.decodeBase64(tokens[0]), CHARSET));

		if (StringUtils.isBlank(tokens[1])) {
			throw new CodecException("Invalid refresh token plain text: Blank client ID");
		}

		ClientID clientID = new ClientID(new String(Base64.decodeBase64(tokens[1]), CHARSET));

		Actor actor = null;
		if (tokens.length > 2 && StringUtils.isNotBlank(tokens[2])) {
			actor = new Actor(new Subject(new String(Base64.decodeBase64(tokens[2]), CHARSET)));
		}

		JWKThumbprintConfirmation jkt = null;
		if (tokens.length > 3 && StringUtils.isNotBlank(tokens[3])) {
			jkt = new JWKThumbprintConfirmation(new Base64URL(tokens[3]));
		}

		// The secret is not inside the plain text. It is the second part of the token, which was
		// used as the SIV associated data and so is bound to the ciphertext.
		Secret secret = new Secret(aad);
		if (secret.getValueBytes().length == 0) {
			throw new CodecException("Invalid refresh token encoding: Blank secret");
		}

		return new Parts(subject, actor, clientID, jkt, secret);
	}


	/**
	 * Encrypts a refresh token plain text.
	 *
	 * @param plainText The plain text. Must not be {@code null}.
	 * @param secret    The secret. Must not be {@code null}.
	 * @param opJWKSet  The OIDC Provider JWK set. Must not be
	 *                  {@code null}.
	 *
	 * @return The resulting refresh token value.
	 */
	static RefreshToken encrypt(final String plainText, final Secret secret, final JWKSet opJWKSet) {

		byte[] secretKey;
		try {
			// A key loading failure is a store problem, not a malformed token, so it is raised as
			// StoreException rather than CodecException.
			secretKey = JWKSetSpec.RefreshTokenEncryption.loadKey(opJWKSet).getEncoded();
		} catch (JOSEException e) {
			throw new StoreException(e.getMessage(), e);
		}

		// The AES-CTR part of the SIV key is @ 0 - 16 bytes, the
		// MAC part @ 16 - 32
		byte[] aesCtrKey = ByteUtils.subArray(secretKey,  0, 128 / 8);
		// The key must be at least 32 bytes. Bytes 0-15 are the CTR key and bytes 16-31 are the
		// MAC key.
		byte[] macKey    = ByteUtils.subArray(secretKey, 16, 128 / 8);

		// The decoded secret is passed as associated data. It is authenticated but not encrypted,
		// so changing the visible secret makes decryption fail.
		byte[] cipherText = AES_SIV.encrypt(
			aesCtrKey,
			macKey,
			plainText.getBytes(CHARSET),
			new Base64URL(secret.getValue()).decode()
		);

		// The token format is "<Base64URL ciphertext>.<secret>". This single '.' is how
		// decryptWithLegacySupport and decodeSecret recognise the current format.
		return new RefreshToken(Base64URL.encode(cipherText) + "." + secret.getValue());
	}


	/**
	 * Decrypts a refresh token.
	 *
	 * @param refreshToken The refresh token. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException On an invalid refresh token encoding.
	 */
	public static Parts decrypt(final RefreshToken refreshToken, final TenantContext tenantCtx)
		throws CodecException {

		return decrypt(refreshToken, CachingJWKSetLoader.loadForOP(tenantCtx));
	}


	/**
	 * Decrypts a refresh token.
	 *
	 * @param refreshToken The refresh token. Must not be
	 *                     {@code null}.
	 * @param opJWKSet     The OIDC Provider JWK set. Must not be
	 *                     {@code null}.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException On an invalid refresh token encoding.
	 */
	public static Parts decrypt(final RefreshToken refreshToken, final JWKSet opJWKSet)
		throws CodecException {

		String[] topLevelParts = refreshToken.getValue().split("\\.");

		// The token must have exactly two non-blank parts. Any other shape is rejected before any
		// key is loaded.
		if (topLevelParts.length != 2 ||
		    StringUtils.isBlank(topLevelParts[0]) ||
		    StringUtils.isBlank(topLevelParts[1])) {
			throw new CodecException("Invalid refresh token encoding");
		}

		byte[] cipherText = new Base64URL(topLevelParts[0]).decode();
		byte[] aad = new Base64URL(topLevelParts[1]).decode();

		byte[] secretKey;
		try {
			secretKey = JWKSetSpec.RefreshTokenEncryption.loadKey(opJWKSet).getEncoded();
		} catch (JOSEException e) {
			throw new StoreException(e.getMessage(), e);
		}

		// The AES-CTR part of the SIV key is @ 0 - 16 bytes, the
		// MAC part @ 16 - 32
		byte[] aesCtrKey = ByteUtils.subArray(secretKey,  0, 128 / 8);
		byte[] macKey    = ByteUtils.subArray(secretKey, 16, 128 / 8);

		byte[] plainText;
		try {
			plainText = AES_SIV.decrypt(
				aesCtrKey,
				macKey,
				cipherText,
				aad
			);
		} catch (Exception e) {
			// A failed SIV authentication (tampered ciphertext or associated data, or the wrong
			// key) and any other decryption error become CodecException. Only the message is kept.
			throw new CodecException("Refresh token decryption failed: " + e.getMessage());
		}

		// The original secret string is passed, not the decoded bytes, so Parts holds the same
		// secret value that was issued.
		return decodePlainText(new String(plainText, CHARSET), topLevelParts[1]);
	}


	/**
	 * Decrypts a refresh token (with support for the legacy format).
	 *
	 * @param refreshToken The refresh token. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException On an invalid refresh token encoding.
	 */
	public static Parts decryptWithLegacySupport(final RefreshToken refreshToken,
						     final TenantContext tenantCtx)
		throws CodecException {

		return decryptWithLegacySupport(refreshToken, CachingJWKSetLoader.loadForOP(tenantCtx));
	}


	/**
	 * Decrypts a refresh token (with support for the legacy format).
	 *
	 * @param refreshToken The refresh token. Must not be
	 *                     {@code null}.
	 * @param opJWKSet     The OIDC Provider JWK set. Must not be
	 *                     {@code null}.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException On an invalid refresh token encoding.
	 */
	public static Parts decryptWithLegacySupport(final RefreshToken refreshToken, final JWKSet opJWKSet)
		throws CodecException {

		int numDelimiters = StringUtils.countMatches(refreshToken.getValue(), ".");

		// Exactly one '.' marks the current format. Any other count, including zero, goes to the
		// legacy decoder.
		if (numDelimiters == 1) {
			return decrypt(refreshToken, opJWKSet);
		} else {
			LegacyRefreshTokenCodec.Parts legacyParts = LegacyRefreshTokenCodec.decodeRefreshToken(refreshToken);

			// Legacy tokens never carry a thumbprint confirmation.
			return new Parts(legacyParts.getSubject(), legacyParts.getActor(), legacyParts.getClientID(), null, legacyParts.getSecret());
		}
	}


	/**
	 * Decodes the secret part of a refresh token.
	 *
	 * @param refreshToken The refresh token. Must not be
	 *                     {@code null}.
	 *
	 * @return The secret.
	 *
	 * @throws CodecException On an invalid refresh token encoding.
	 */
	public static Secret decodeSecret(final RefreshToken refreshToken)
		throws CodecException {

		String[] topLevelParts = refreshToken.getValue().split("\\.");

		// This reads the secret without decrypting, so it needs no key. Two parts is the current
		// format, and three or four parts is the legacy format.
		if (topLevelParts.length == 2) {
			// Current format, take second part
			return new Secret(topLevelParts[1]);
		} else if (topLevelParts.length == 3 || topLevelParts.length == 4) {
			// Legacy format, take third part
			return new Secret(topLevelParts[2]);
		} else {
			throw new CodecException("Invalid refresh token encoding");
		}
	}
}
