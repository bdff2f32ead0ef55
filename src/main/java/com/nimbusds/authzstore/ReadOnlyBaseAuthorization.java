package com.nimbusds.authzstore;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only base authorisation.
 */
public interface ReadOnlyBaseAuthorization extends JSONAware {


	/**
	 * Subject parameter name ("sub").
	 */
	String SUB = "sub";


	/**
	 * Actor parameter name ("act").
	 */
	String ACT = "act";


	/**
	 * Client ID parameter name ("cid").
	 */
	String CID = "cid";


	/**
	 * Scope parameter name ("scp").
	 */
	String SCP = "scp";


	/**
	 * Saved scope parameter name ("scs").
	 */
	String SCS = "scs";


	/**
	 * Long-lived parameter name ("lng").
	 */
	String LNG = "lng";


	/**
	 * Issues refresh token parameter name ("irt").
	 */
	String IRT = "irt";


	/**
	 * Refresh token lifetime parameter name ("rtl").
	 */
	String RTL = "rtl";


	/**
	 * Access token lifetime parameter name ("atl").
	 */
	String ATL = "atl";


	/**
	 * Access token encoding parameter name ("ate").
	 */
	String ATE = "ate";


	/**
	 * Issues encrypted access token parameter name ("atc").
	 */
	String ATC = "atc";


	/**
	 * Access token subject type parameter name ("ats").
	 */
	String ATS = "ats";


	/**
	 * Issuer parameter name ("iss").
	 */
	String ISS = "iss";


	/**
	 * Issue date parameter name ("iat").
	 */
	String IAT = "iat";


	/**
	 * Audience list parameter name ("aud").
	 */
	String AUD = "aud";


	/**
	 * Claim names parameter name ("clm").
	 */
	String CLM = "clm";


	/**
	 * Saved claim names parameter name ("cls").
	 */
	String CLS = "cls";


	/**
	 * Claim locales parameter name ("cll").
	 */
	String CLL = "cll";


	/**
	 * Claims data parameter name ("cld").
	 */
	String CLD = "cld";


	/**
	 * Preset UserInfo claims parameter name ("uip").
	 */
	String UIP = "uip";


	/**
	 * Custom data parameter name ("dat").
	 */
	String DAT = "dat";


	/**
	 * Returns the end-user subject identifier.
	 *
	 * @return The end-user subject identifier.
	 */
	Subject getSubject();


	/**
	 * Returns the actor identifier.
	 *
	 * @return The actor identifier, {@code null} if not specified.
	 */
	@Nullable
	Actor getActor();


	/**
	 * Returns the OAuth 2.0 client identifier.
	 *
	 * @return The OAuth 2.0 client identifier.
	 */
	ClientID getClientID();


	/**
	 * Returns the scope.
	 *
	 * @return The scope, {@code null} if not specified or not
	 *         applicable.
	 */
	@Nullable
	Scope getScope();


	/**
	 * Returns the saved scope.
	 *
	 * @return The saved scope, {@code null} if not specified or not
	 *         applicable.
	 */
	@Nullable
	Scope getSavedScope();


	/**
	 * Returns the long lived flag.
	 *
	 * @return {@code true} if the authorisation is long-lived,
	 *         otherwise {@code false}.
	 */
	boolean isLongLived();


	/**
	 * Returns the issue refresh token flag.
	 *
	 * @return {@code true} if the authorised client should be issued a
	 *         refresh token, otherwise {@code false}.
	 */
	boolean issuesRefreshToken();


	/**
	 * Returns the refresh token lifetime.
	 *
	 * @return The refresh token lifetime (in seconds), zero if refresh
	 *         tokens should never expire, empty if not specified.
	 */
	Optional<Long> getRefreshTokenLifetime();


	/**
	 * Returns the refresh token maximum idle time.
	 *
	 * @return The maximum idle time (in seconds), zero if the refresh
	 *         token doesn't expire during idle.
	 */
	long getRefreshTokenMaxIdleTime();


	/**
	 * Returns the refresh token rotation.
	 *
	 * @return The refresh token rotation, empty if not specified.
	 */
	Optional<Boolean> rotatesRefreshToken();


	/**
	 * Returns the ID token refresh flag.
	 *
	 * @return {@code true} if the ID token can be refreshed.
	 */
	boolean allowsIDTokenRefresh();


	/**
	 * Returns the access token lifetime.
	 *
	 * @return The access token lifetime (in seconds), empty if not
	 *         specified.
	 */
	Optional<Long> getAccessTokenLifetime();


	/**
	 * Returns the access token encoding.
	 *
	 * @return The access token encoding, {@code null} if not
	 *         specified, not applicable or left for the Authorisation
	 *         Server to decide.
	 */
	TokenEncoding getAccessTokenEncoding();


	/**
	 * Returns the issue encrypted access token flag.
	 *
	 * @return {@code true} if encrypted access tokens should be
	 *         issued, else {@code false}. If this flag is enabled then
	 *         {@link #getAccessTokenEncoding()} must not return
	 *         {@link com.nimbusds.oauth2.sdk.token.TokenEncoding#PLAIN plain encoding}.
	 */
	boolean issuesEncryptedAccessToken();


	/**
	 * Returns the access token subject type.
	 *
	 * @return The access token subject type, {@code null} if not
	 *         specified, not applicable or left for the Authorisation
	 *         Server to decide.
	 */
	SubjectType getAccessTokenSubjectType();


	/**
	 * Returns the issuer.
	 *
	 * @return The issuer, {@code null} if not applicable, not specified
	 *         or not used.
	 */
	@Nullable
	Issuer getIssuer();


	/**
	 * Returns the issue date.
	 *
	 * @return The issue date, {@code null} if not applicable, not
	 *         specified or not used.
	 */
	@Nullable
	Instant getIssueDate();


	/**
	 * Returns the audience list.
	 *
	 * @return The audience list, {@code null} if not applicable, not
	 *         specified or not used.
	 */
	@Nullable
	List<Audience> getAudienceList();


	/**
	 * Returns the claim names (from the ID token / UserInfo request).
	 *
	 * @return The claim names, {@code null} if not applicable, not
	 *         specified or not used.
	 */
	@Nullable
	Set<String> getClaimNames();


	/**
	 * Returns the saved claim names (from the ID/access token). The
	 * purpose of the saved claims is to support selective UserInfo
	 * release under scopes-based access tokens.
	 *
	 * @return The claim names, {@code null} if not applicable, not
	 *         specified or not used.
	 */
	@Nullable
	Set<String> getSavedClaimNames();


	/**
	 * Returns the end-user preferred claims locales.
	 *
	 * @return The end-user preferred claims locales, {@code null} if
	 *         not applicable, not specified or not used.
	 */
	@Nullable
	List<LangTag> getClaimsLocales();


	/**
	 * Returns the claims data.
	 *
	 * @return The claims data, {@code null} if not applicable, not
	 *         specified or not used.
	 */
	@Nullable
	JSONObject getClaimsData();


	/**
	 * Returns the preset UserInfo claims.
	 *
	 * @return The UserInfo claims, {@code null} if not applicable, not
	 *         specified or not used.
	 */
	@Nullable
	JSONObject getPresetUserInfoClaims();


	/**
	 * Returns the authorisation data.
	 *
	 * @return The authorisation data, {@code null} if not applicable,
	 *         not specified or not used.
	 */
	@Nullable
	JSONObject getData();


	/**
	 * Ensures this authorisation is legal, that is has set all the
	 * required fields.
	 *
	 * @throws IllegalStateException On a missing required field.
	 */
	void ensureLegal();


	/**
	 * Returns a JSON object representing this authorisation.
	 *
	 * @return The JSON object.
	 */
	JSONObject toJSONObject();
}
