/*
 * Builds a JWT claims set from an access token authorisation by copying over each field that is
 * present. Standard claims (subject, expiration, issue time, issuer, audience, JWT ID) go through
 * the builder's typed setters. Every other field is stored under a short custom claim name. Null
 * fields, and empty collections and maps, are skipped, so the claim is left out entirely rather
 * than written as null or empty.
 */
package com.nimbusds.authzstore.rest;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Converter of {@link AccessTokenAuthorization} to {@link JWTClaimsSet}.
 */
public class AccessTokenAuthorizationFormatter {


	/**
	 * Converts the specified OAuth 2.0 / OpenID Connect access token
	 * authorisation to a JWT claims set.
	 *
	 * @param tokenAuthz The token authorisation. Cannot be
	 *                   {@code null}.
	 *
	 * @return The corresponding JWT claims set.
	 */
	public static JWTClaimsSet toJWTClaimsSet(final AccessTokenAuthorization tokenAuthz) {

		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();

		if (tokenAuthz.getSubject() != null) {
			builder.subject(tokenAuthz.getSubject().getValue());
		}

		if (tokenAuthz.getActor() != null) {
			// The actor is embedded as a nested JSON object, not as a string.
			builder.claim("act", tokenAuthz.getActor().toJSONObject());
		}

		if (tokenAuthz.getClientID() != null) {
			builder.claim("cid", tokenAuthz.getClientID().getValue());
		}

		if (CollectionUtils.isNotEmpty(tokenAuthz.getScope())) {
			builder.claim("scp", tokenAuthz.getScope().toStringList());
		}

		if (tokenAuthz.getExpirationTime() != null) {
			// Date.from turns the Instant into a Date and throws IllegalArgumentException if the
			// instant is outside the range a Date can hold.
			builder.expirationTime(Date.from(tokenAuthz.getExpirationTime()));
		}

		if (tokenAuthz.getIssueTime() != null) {
			builder.issueTime(Date.from(tokenAuthz.getIssueTime()));
		}

		if (tokenAuthz.getIssuer() != null) {
			builder.issuer(tokenAuthz.getIssuer().getValue());
		}

		if (CollectionUtils.isNotEmpty(tokenAuthz.getAudienceList())) {
			builder.audience(Audience.toStringList(tokenAuthz.getAudienceList()));
		}

		if (tokenAuthz.getSubjectType() != null) {
			// Stored as the upper-cased string form of the subject type.
			builder.claim("ats", tokenAuthz.getSubjectType().toString().toUpperCase());
		}

		if (tokenAuthz.getJWTID() != null) {
			builder.jwtID(tokenAuthz.getJWTID().getValue());
		}

		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimNames())) {
			// The claim names are copied into a new list, so the claim holds a list value rather
			// than the original collection.
			builder.claim("clm", new LinkedList<String>(tokenAuthz.getClaimNames()));
		}

		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimsLocales())) {
			builder.claim("cll", LangTagUtils.toStringList(tokenAuthz.getClaimsLocales()));
		}

		if (MapUtils.isNotEmpty(tokenAuthz.getPresetClaims())) {
			builder.claim("uip", tokenAuthz.getPresetClaims());
		}

		if (MapUtils.isNotEmpty(tokenAuthz.getData())) {
			builder.claim("dat", tokenAuthz.getData());
		}

		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			// The confirmation supplies both the claim name and its JSON value, so the name is not
			// fixed here.
			Map.Entry<String, JSONObject> cnf = tokenAuthz.getClientCertificateConfirmation().toJWTClaim();
			builder.claim(cnf.getKey(), cnf.getValue());
		}

		return builder.build();
	}
}
