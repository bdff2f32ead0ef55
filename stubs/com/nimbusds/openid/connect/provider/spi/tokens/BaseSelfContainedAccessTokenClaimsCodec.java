// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * Codec of the standard JWT access token claims: sub, iss, iat, exp, aud,
 * jti (RFC 7519), cnf with x5t#S256 (RFC 8705) and jkt (RFC 9449), sid (the
 * subject session key); act (RFC 8693) is also carried, as an open claim.
 */
public class BaseSelfContainedAccessTokenClaimsCodec implements SelfContainedAccessTokenClaimsCodec {

	public static final Set<String> SUPPORTED_CLAIM_NAMES = Set.of("sub", "iss", "iat", "exp", "aud", "jti", "cnf", "sid");

	@Override
	public JWTDetails advancedEncode(final AccessTokenAuthorization tokenAuthz, final TokenEncoderContext context) {

		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
		if (tokenAuthz.getSubject() != null) {
			builder.subject(tokenAuthz.getSubject().getValue());
		}
		Issuer iss = tokenAuthz.getIssuer() != null ? tokenAuthz.getIssuer() : context.getIssuer();
		if (iss != null) {
			builder.issuer(iss.getValue());
		}
		if (tokenAuthz.getIssueTime() != null) {
			builder.issueTime(Date.from(tokenAuthz.getIssueTime()));
		}
		if (tokenAuthz.getExpirationTime() != null) {
			builder.expirationTime(Date.from(tokenAuthz.getExpirationTime()));
		}
		if (tokenAuthz.getAudienceList() != null && ! tokenAuthz.getAudienceList().isEmpty()) {
			builder.audience(Audience.toStringList(tokenAuthz.getAudienceList()));
		}
		if (tokenAuthz.getJWTID() != null) {
			builder.jwtID(tokenAuthz.getJWTID().getValue());
		}
		JSONObject cnf = new JSONObject();
		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			cnf.putAll(tokenAuthz.getClientCertificateConfirmation().toJWTClaim().getValue());
		}
		if (tokenAuthz.getJWKThumbprintConfirmation() != null) {
			cnf.putAll((JSONObject) tokenAuthz.getJWKThumbprintConfirmation().toJSONObject().get("cnf"));
		}
		if (! cnf.isEmpty()) {
			builder.claim("cnf", cnf);
		}
		if (tokenAuthz.getActor() != null) {
			builder.claim("act", tokenAuthz.getActor().toJSONObject());
		}
		if (tokenAuthz.getSubjectSessionKey() != null) {
			builder.claim("sid", tokenAuthz.getSubjectSessionKey());
		}
		final JWTClaimsSet claimsSet = builder.build();

		return new JWTDetails() {
			@Override
			public JOSEObjectType getType() {
				return null;
			}

			@Override
			public JWTClaimsSet getJWTClaimsSet() {
				return claimsSet;
			}
		};
	}


	@Override
	public AccessTokenAuthorization advancedDecode(final JWTDetails jwtDetails, final TokenCodecContext context)
		throws TokenDecodeException {

		return decode(jwtDetails.getJWTClaimsSet(), context);
	}


	/**
	 * Decodes the standard claims of the specified JWT claims set.
	 */
	public AccessTokenAuthorization decode(final JWTClaimsSet claimsSet, final TokenCodecContext context)
		throws TokenDecodeException {

		MutableAccessTokenAuthorization authz = new MutableAccessTokenAuthorization();
		try {
			String sub = claimsSet.getStringClaim("sub");
			authz.withSubject(sub != null ? new Subject(sub) : null);
			String iss = claimsSet.getStringClaim("iss");
			authz.withIssuer(iss != null ? new Issuer(iss) : null);
			authz.withIssueTime(toInstant(claimsSet.getClaim("iat")));
			authz.withExpirationTime(toInstant(claimsSet.getClaim("exp")));
			// The audience may be a single string or an array (RFC 7519, section 4.1.3)
			Object aud = claimsSet.getClaim("aud");
			authz.withAudienceList(Audience.create(aud instanceof String ? List.of((String) aud) : claimsSet.getStringListClaim("aud")));
			String jti = claimsSet.getStringClaim("jti");
			authz.withJWTID(jti != null ? new JWTID(jti) : null);
			JSONObject claims = new JSONObject(claimsSet.getClaims());
			authz.withClientCertificateConfirmation(X509CertificateConfirmation.parse(claims));
			authz.withJWKThumbprintConfirmation(JWKThumbprintConfirmation.parse(claims));
			authz.withActor(Actor.parseTopLevel(claims));
			authz.withSubjectSessionkey(claimsSet.getStringClaim("sid"));
		} catch (java.text.ParseException | ParseException e) {
			throw new TokenDecodeException("Couldn't decode JWT claims: " + e.getMessage(), e);
		}
		return authz;
	}


	// Date claims are java.util.Date when set through the builder, numbers (seconds) when parsed.
	private static Instant toInstant(final Object value) {
		if (value instanceof Date) {
			return ((Date) value).toInstant();
		}
		return value instanceof Number ? Instant.ofEpochSecond(((Number) value).longValue()) : null;
	}
}
