package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;

import java.time.Instant;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Access token authorisation support methods.
 */
public class AccessTokenAuthorizationSupport {


	/**
	 * Converts an access token authorisation to an core authorisation
	 * record.
	 *
	 * @param tokenAuthz The access token authorisation. Must not
	 *                   be {@code null}.
	 *
	 * @return The authorisation record.
	 */
	public static AuthorizationRecord toAuthorizationRecord(final AccessTokenAuthorization tokenAuthz) {

		ModifiableAuthorizationRecord authzRecord = new ModifiableAuthorizationRecord(
			tokenAuthz.getSubject(),
			tokenAuthz.getClientID());

		authzRecord.setActor(tokenAuthz.getActor());

		authzRecord.setScope(tokenAuthz.getScope());

		authzRecord.setIssueDate(tokenAuthz.getIssueTime());

		authzRecord.setIssuer(tokenAuthz.getIssuer());

		authzRecord.setAudienceList(tokenAuthz.getAudienceList());

		if (tokenAuthz.getSubjectType() != null) {
			authzRecord.setAccessTokenSubjectType(tokenAuthz.getSubjectType());
		}

		authzRecord.setClaimNames(tokenAuthz.getClaimNames());

		authzRecord.setClaimsLocales(tokenAuthz.getClaimsLocales());

		authzRecord.setPresetUserInfoClaims(tokenAuthz.getPresetClaims());

		authzRecord.setData(tokenAuthz.getData());

		return authzRecord;
	}
	
	
	/**
	 * Converts a core authorisation record to an access token
	 * authorisation.
	 *
	 * @param authzRecord The authorisation record. Must not be
	 *                    {@code null}.
	 *
	 * @return The access token authorisation.
	 */
	public static AccessTokenAuthorization from(final AuthorizationRecord authzRecord) {

		return new MutableAccessTokenAuthorization()
			.withSubject(authzRecord.getSubject())
			.withActor(authzRecord.getActor())
			.withClientID(authzRecord.getClientID())
			.withScope(authzRecord.getScope())
			.withIssueTime(authzRecord.getIssueDate())
			.withIssuer(authzRecord.getIssuer())
			.withAudienceList(authzRecord.getAudienceList())
			.withSubjectType(authzRecord.getAccessTokenSubjectType())
			.withClaimNames(authzRecord.getClaimNames())
			.withClaimsLocales(authzRecord.getClaimsLocales())
			.withPresetClaims(authzRecord.getPresetUserInfoClaims())
			.withData(authzRecord.getData());
	}


	/**
	 * Converts the specified access token authorisation to JSON object.
	 *
	 * @param tokenAuthz The access token authorisation to serialise.
	 *                   Must not be {@code null}.
	 *
	 * @return The JSON object.
	 */
	public static JSONObject toJSONObject(final AccessTokenAuthorization tokenAuthz) {

		JSONObject o = toAuthorizationRecord(tokenAuthz).toJSONObject();

		// These record fields are dropped because a token authorisation does not carry them;
		// keeping them would leak record-only state into the serialised token.
		o.remove("ate");
		o.remove("atc");
		o.remove("lng");
		o.remove("irt");

		o.remove("rtl");

		// Add only if set
		if (tokenAuthz.getExpirationTime() != null) {
			// Stored as whole epoch seconds, so any sub-second part of the expiration is lost on a
			// round trip through parse.
			o.put("exp", tokenAuthz.getExpirationTime().getEpochSecond());
		}

		if (tokenAuthz.getJWTID() != null) {
			o.put("jti", tokenAuthz.getJWTID().getValue());
		}

		if (tokenAuthz.getClaimsData() != null) {
			o.put("cld", tokenAuthz.getClaimsData());
		}

		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			// The confirmation supplies its own claim name, so the key is taken from the returned
			// entry rather than hard-coded.
			Map.Entry<String,JSONObject> cnf = tokenAuthz.getClientCertificateConfirmation().toJWTClaim();
			o.put(cnf.getKey(), cnf.getValue());
		}

		// Empty or null extra parameters are omitted, so parse sees no "oth" key and leaves them
		// unset.
		if (MapUtils.isNotEmpty(tokenAuthz.getOtherTopLevelParameters())) {
			JSONObject oth = new JSONObject(tokenAuthz.getOtherTopLevelParameters());
			o.put("oth", oth);
		}

		return o;
	}


	/**
	 * Parses an access token authorisation from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The access token authorisation.
	 *
	 * @throws ParseException On a JSON parsing exception.
	 */
	public static AccessTokenAuthorization parse(final JSONObject jsonObject)
		throws ParseException {

		AuthorizationRecord authzRecord = ModifiableAuthorizationRecord.parse(jsonObject);

		// The base fields come from the record parser; the token-only fields below are layered on
		// top of that copy.
		MutableAccessTokenAuthorization tokenAuthz = new MutableAccessTokenAuthorization(from(authzRecord));

		if (jsonObject.get("exp") != null) {
			tokenAuthz.withExpirationTime(Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "exp")));
		}

		if (jsonObject.get("jti") != null) {
			tokenAuthz.withJWTID(new JWTID(JSONObjectUtils.getString(jsonObject, "jti")));
		}

		if (jsonObject.get("cld") != null) {
			tokenAuthz.withClaimsData(JSONObjectUtils.getJSONObject(jsonObject, "cld"));
		}

		// Called unconditionally; the result is stored as returned even when the object has no
		// confirmation claim.
		tokenAuthz.withClientCertificateConfirmation(X509CertificateConfirmation.parse(jsonObject));

		if (jsonObject.get("oth") != null) {
			tokenAuthz.withOtherTopLevelParameters(JSONObjectUtils.getJSONObject(jsonObject, "oth"));
		}

		return tokenAuthz;
	}


	/**
	 * Parses an access token authorisation from the specified JSON
	 * object string.
	 *
	 * @param json The JSON object string to parse. Must not be
	 *             {@code null}.
	 *
	 * @return The access token authorisation.
	 *
	 * @throws ParseException On a JSON parsing exception.
	 */
	public static AccessTokenAuthorization parse(final String json)
		throws ParseException {

		return parse(JSONObjectUtils.parse(json));
	}
}
