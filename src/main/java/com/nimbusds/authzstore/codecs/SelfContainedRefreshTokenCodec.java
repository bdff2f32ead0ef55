package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.jwkset.JWKSetSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Self-contained refresh token encoder and decoder. Only access tokens
 * with an absolute lifetime (hence they are not long-lived) and have
 * refresh tokens issued can be used to generate a self-contained refresh
 * token.
 *
 * @see ModifiableAuthorizationRecord
 */
@Immutable
public final class SelfContainedRefreshTokenCodec {


	/**
	 * Converts a base authorisation to a JSON object for encrypting
	 * into a conditioned self-contained refresh JWT. The JWT is ensured
	 * to be unique by adding a JWT ID.
	 *
	 * @param authz The base authorisation. Must not be
	 *              {@code null}.
	 *
	 * @return The JSON object.
	 */
	static JSONObject toConditionedJSONObject(final ReadOnlyBaseAuthorization authz) {

		// Cannot be long-lived since we need to use a refresh token, refreshed
		// access tokens always take on an absolute lifetime
		assert ! authz.isLongLived();

		// Asserts are enforced only with -ea. Otherwise an authorisation that breaks these rules
		// is encoded anyway.
		assert authz.issuesRefreshToken();

		assert authz.getIssueDate() != null;

		assert authz.getAccessTokenLifetime().orElse(0L) > 0L;

		JSONObject jsonObject = authz.toJSONObject();

		// These fields are stripped and then fixed again on decrypt (lng=false, irt=true). The
		// remaining fields are not dropped, so they stay in the token.
		jsonObject.remove("lng");
		jsonObject.remove("irt");
		jsonObject.remove("scs");
		jsonObject.remove("cls");

		// Add JWT ID to ensure the refresh token is unique
		jsonObject.put("jti", new JWTID(8).getValue());

		return jsonObject;
	}


	/**
	 * Generates a new refresh token by encrypting the JSON
	 * representation of a base authorisation into a JWE.
	 *
	 * @param authz     The base authorisation. Must not be
	 *                  {@code null}.
	 * @param jkt       The JWK thumbprint confirmation to include in
	 *                  the refresh token, {@code null} if not
	 *                  specified.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The refresh token.
	 *
	 * @throws StoreException On a refresh token encryption failure.
	 */
	public static RefreshToken generate(final ReadOnlyBaseAuthorization authz,
					    final @Nullable JWKThumbprintConfirmation jkt,
					    final TenantContext tenantCtx) {

		JSONObject jsonObject = toConditionedJSONObject(authz);
		
		if (jkt != null) {
			// The thumbprint's JSON members are merged at the top level. decrypt reads them back
			// with JWKThumbprintConfirmation.parse on the same object.
			jsonObject.putAll(jkt.toJSONObject());
		}

		Loggers.AUTHZ_STORE_LOG.debug("[AS0565]{} Generated self-contained refresh token with ID {}", LogUtils.log(tenantCtx), jsonObject.get("jti"));

		// Direct encryption with A128CBC-HS256 needs a 256-bit key from the refresh token
		// encryption key. The same key loaded in decrypt must match.
		JWEObject jweObject = new JWEObject(
			new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256),
			new Payload(jsonObject));

		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		try {
			SecretKey secretKey = JWKSetSpec.RefreshTokenEncryption.loadKey(jwkSet);

			jweObject.encrypt(new DirectEncrypter(secretKey));

		} catch (JOSEException e) {

			// An encryption failure is reported as StoreException, an unchecked store error,
			// unlike decode failures, which are CodecException.
			throw new StoreException("Refresh token encryption failed: " + e.getMessage(), e);
		}

		return new RefreshToken(jweObject.serialize());
	}


	/**
	 * Decrypts a self-contained refresh token. The refresh token
	 * parameters are set in the returned authorisation record.
	 *
	 * @param refreshToken The self-contained refresh token. Must not
	 *                     be {@code null}.
	 * @param jktHolder    Holds the decoded JWK thumbprint
	 *                     confirmation, {@code null} if not
	 *                     specified.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The decrypted record.
	 *
	 * @throws CodecException On a refresh token JWE parse or
	 *                        decryption failure.
	 * @throws StoreException On an empty or invalid payload, or if the
	 *                        decrypted authorisation failed to parse.
	 */
	public static AuthorizationRecord decrypt(final RefreshToken refreshToken,
						  final @Nullable AtomicReference<JWKThumbprintConfirmation> jktHolder,
						  final TenantContext tenantCtx)
		throws CodecException {

		JWEObject jweObject;

		try {
			jweObject = JWEObject.parse(refreshToken.getValue());

		} catch (ParseException e) {

			throw new CodecException("Refresh token JWE parse failed: " + e.getMessage(), e);
		}

		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		try {
			SecretKey secretKey = JWKSetSpec.RefreshTokenEncryption.loadKey(jwkSet);

			jweObject.decrypt(new DirectDecrypter(secretKey));

		} catch (JOSEException e) {

			// Decryption failures, including a wrong key or tampered content, are reported as
			// CodecException, which means an invalid token, not a store fault.
			throw new CodecException("Refresh token decryption failed: " + e.getMessage(), e);
		}

		String json = jweObject.getPayload().toString();

		if (json == null) {
			throw new StoreException("Self-contained refresh token payload empty");
		}

		JSONObject jsonObject;

		try {
			jsonObject = JSONObjectUtils.parse(json);

		} catch (com.nimbusds.oauth2.sdk.ParseException e) {

			throw new StoreException("Self-contained refresh token payload not a valid JSON object");
		}

		// These restore the fields removed at generation. The token value itself becomes the
		// record's refresh token, and the issue time "iat" is copied into "rti".
		jsonObject.put("lng", false);
		jsonObject.put("irt", true);
		jsonObject.put("rft", refreshToken.getValue());
		jsonObject.put("rti", jsonObject.get("iat"));

		AuthorizationRecord record;

		try {
			record = ModifiableAuthorizationRecord.parse(jsonObject);

		} catch (com.nimbusds.oauth2.sdk.ParseException e) {

			throw new StoreException("Authorization parse failed: " + e.getMessage(), e);
		}

		// The holder is optional. When it is given and the payload has no thumbprint, it is set to
		// whatever parse returns for absence.
		if (jktHolder != null) {
			jktHolder.set(JWKThumbprintConfirmation.parse(jsonObject));
		}

		return record;
	}
}
