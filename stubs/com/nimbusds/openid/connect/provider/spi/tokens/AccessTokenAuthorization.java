// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

// The authorisation an access token stands for; every member is null where not set.
public interface AccessTokenAuthorization {

	Subject getSubject();

	Actor getActor();

	ClientID getClientID();

	Scope getScope();

	Instant getExpirationTime();

	Instant getIssueTime();

	Issuer getIssuer();

	List<Audience> getAudienceList();

	SubjectType getSubjectType();

	Subject getLocalSubject();

	JWTID getJWTID();

	Set<String> getClaimNames();

	List<LangTag> getClaimsLocales();

	JSONObject getPresetClaims();

	JSONObject getData();

	X509CertificateConfirmation getClientCertificateConfirmation();

	JWKThumbprintConfirmation getJWKThumbprintConfirmation();

	String getSubjectSessionKey();

	JSONObject getClaimsData();

	Map<String, Object> getOtherTopLevelParameters();
}
