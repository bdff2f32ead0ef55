package com.nimbusds.authzstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-write authorisation.
 */
public class Authorization extends BaseAuthorization implements ReadOnlyAuthorization {
	
	
	/**
	 * The redirection URI.
	 */
	private @Nullable URI redirectURI;
	
	
	/**
	 * The ID Token claims specification.
	 */
	private @Nullable IDTokenClaimsSpec idTokenClaimsSpec;


	/**
	 * The ID Token (JWT string).
	 */
	private @Nullable String idTokenString;


	/**
	 * The authorisation subject SID.
	 */
	private @Nullable SID subjectSID;


	/**
	 * The PKCE code challenge.
	 */
	private @Nullable CodeChallenge codeChallenge;


	/**
	 * The PKCE code challenge method.
	 */
	private @Nullable CodeChallengeMethod codeChallengeMethod;


	/**
	 * Creates a new empty read-write authorisation.
	 *
	 * @param subject  The authorised subject. Not {@code null}.
	 * @param clientID The authorised client ID. Not {@code null}.
	 */
	public Authorization(final Subject subject, final ClientID clientID) {
		super(subject, clientID);
	}
	
	
	/**
	 * Creates a new read-write authorisation as a copy of another.
	 * 
	 * @param authz The authorisation to copy. Must not be {@code null}.
	 */
	public Authorization(final ReadOnlyAuthorization authz) {
		// The cast picks the base-copy constructor; without it the call would resolve back to this
		// constructor and recurse.
		this((ReadOnlyBaseAuthorization)authz);
		setRedirectionURI(authz.getRedirectionURI());
		setIDTokenString(authz.getIDTokenString());
		setIDTokenClaimsSpec(authz.getIDTokenClaimsSpec());
		setSubjectSID(authz.getSubjectSID());
		setCodeChallenge(authz.getCodeChallenge());
		setCodeChallengeMethod(authz.getCodeChallengeMethod());
	}
	
	
	/**
	 * Creates a new authorisation based on the public parts of another.
	 *
	 * @param baseAuthz The base authorisation to copy. Must not be
	 *                  {@code null}.
	 */
	public Authorization(final ReadOnlyBaseAuthorization baseAuthz) {

		this(baseAuthz.getSubject(), baseAuthz.getClientID());

		setActor(baseAuthz.getActor());

		// Scopes, lists, sets and JSON objects are copied into new containers, so later changes to
		// the copy do not alter the source authorisation; null stays null rather than becoming
		// empty.
		if (baseAuthz.getScope() != null) {
			Scope scope = new Scope();
			scope.addAll(baseAuthz.getScope());
			setScope(scope);
		}

		if (baseAuthz.getSavedScope() != null) {
			Scope scope = new Scope();
			scope.addAll(baseAuthz.getSavedScope());
			setSavedScope(scope);
		}

		setLongLived(baseAuthz.isLongLived());

		setIssuesRefreshToken(baseAuthz.issuesRefreshToken());


		setRefreshTokenLifetime(baseAuthz.getRefreshTokenLifetime());
		setRefreshTokenMaxIdle(baseAuthz.getRefreshTokenMaxIdleTime());
		setRotatesRefreshToken(baseAuthz.rotatesRefreshToken());
		setAllowsIDTokenRefresh(baseAuthz.allowsIDTokenRefresh());
		setAccessTokenLifetime(baseAuthz.getAccessTokenLifetime());
		setAccessTokenEncoding(baseAuthz.getAccessTokenEncoding());
		setIssuesEncryptedAccessToken(baseAuthz.issuesEncryptedAccessToken());
		setAccessTokenSubjectType(baseAuthz.getAccessTokenSubjectType());
		setIssuer(baseAuthz.getIssuer());
		setIssueDate(baseAuthz.getIssueDate());

		if (baseAuthz.getAudienceList() != null) {
			setAudienceList(new ArrayList<>(baseAuthz.getAudienceList()));
		}

		if (baseAuthz.getClaimNames() != null) {
			setClaimNames(new HashSet<>(baseAuthz.getClaimNames()));
		}

		if (baseAuthz.getSavedClaimNames() != null) {
			setSavedClaimNames(new HashSet<>(baseAuthz.getSavedClaimNames()));
		}

		if (baseAuthz.getClaimsLocales() != null) {
			setClaimsLocales(new ArrayList<>(baseAuthz.getClaimsLocales()));
		}

		// The claims data is passed on as the same reference, not a new container, so the copy and
		// the source share it.
		setClaimsData(baseAuthz.getClaimsData());

		if (baseAuthz.getPresetUserInfoClaims() != null) {
			JSONObject presetUserInfoClaims = new JSONObject();
			presetUserInfoClaims.putAll(baseAuthz.getPresetUserInfoClaims());
			setPresetUserInfoClaims(presetUserInfoClaims);
		}

		if (baseAuthz.getData() != null) {
			JSONObject data = new JSONObject();
			data.putAll(baseAuthz.getData());
			setData(data);
		}
	}


	/**
	 * Gets the redirection URI.
	 *
	 * @return The redirection URI, {@code null} if not specified.
	 */
	@Override
	public @Nullable URI getRedirectionURI() {
		
		return redirectURI;
	}
	
	
	/**
	 * Sets the redirection URI.
	 *
	 * @param redirectURI The redirection URI, {@code null} if not
	 *                    specified.
	 */
	public void setRedirectionURI(@Nullable final URI redirectURI) {
		
		this.redirectURI = redirectURI;
	}
	
	
	/**
	 * Gets the ID Token claims specification.
	 *
	 * @return The ID Token claims specification, {@code null} if none
	 * specified.
	 */
	@Override
	public @Nullable IDTokenClaimsSpec getIDTokenClaimsSpec() {
		
		return idTokenClaimsSpec;
	}
	
	
	/**
	 * Sets the ID Token claims specification.
	 *
	 * @param idTokenClaimsSpec The ID Token claims specification,
	 *                          {@code null} if none specified.
	 */
	public void setIDTokenClaimsSpec(@Nullable final IDTokenClaimsSpec idTokenClaimsSpec) {
		
		this.idTokenClaimsSpec = idTokenClaimsSpec;
	}
	
	
	/**
	 * Returns the ID Token (JWT string).
	 *
	 * @return The ID Token (JWT string), {@code null} if none.
	 */
	@Override
	public @Nullable String getIDTokenString() {
		return idTokenString;
	}
	
	
	/**
	 * Sets the ID Token (JWT string).
	 *
	 * @param idTokenString The ID Token (JWT string), {@code null} if none.
	 */
	public void setIDTokenString(@Nullable String idTokenString) {
		this.idTokenString = idTokenString;
	}
	
	
	/**
	 * Gets the authorisation subject SID.
	 *
	 * @return The authorisation subject SID, {@code null} if none or not
	 * specified.
	 */
	@Override
	public @Nullable SID getSubjectSID() {
		
		return subjectSID;
	}
	
	
	/**
	 * Sets the authorisation subject SID.
	 *
	 * @param subjectSID The authorisation subject SID, {@code null} if
	 *                   none or not specified.
	 */
	public void setSubjectSID(@Nullable SID subjectSID) {
		
		this.subjectSID = subjectSID;
	}
	
	
	/**
	 * Gets the PKCE code challenge.
	 *
	 * @return The PKCE code challenge, {@code null} if not specified.
	 */
	@Override
	public @Nullable CodeChallenge getCodeChallenge() {
		
		return codeChallenge;
	}
	
	
	/**
	 * Sets the PKCE code challenge.
	 *
	 * @param codeChallenge The PKCE code challenge, {@code null} if not
	 *                      specified.
	 */
	public void setCodeChallenge(@Nullable CodeChallenge codeChallenge) {
		
		this.codeChallenge = codeChallenge;
	}
	

	/**
	 * Gets the PKCE code challenge method.
	 *
	 * @return The PKCE code challenge method, {@code null} if not specified.
	 */
	@Override
	public @Nullable CodeChallengeMethod getCodeChallengeMethod() {
		
		return codeChallengeMethod;
	}
	
	
	/**
	 * Sets the PKCE code challenge method.
	 *
	 * @param codeChallengeMethod The PKCE code challenge method,
	 *                            {@code null} if not specified.
	 */
	public void setCodeChallengeMethod(@Nullable CodeChallengeMethod codeChallengeMethod) {
		
		this.codeChallengeMethod = codeChallengeMethod;
	}


	/**
	 * Serialises the base fields, then adds the subclass fields under short keys ("rur", "ids",
	 * "idt", "sid", "cch", "ccm"). These keys must stay in step with parse, and they must not
	 * collide with keys written by the base class.
	 */
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		
		if (redirectURI != null) {
			o.put("rur", redirectURI.toString());
		}
		
		if (idTokenClaimsSpec != null) {
			o.put("ids", idTokenClaimsSpec.toJSONObject());
		}

		if (idTokenString != null) {
			o.put("idt", idTokenString);
		}

		if (subjectSID != null) {
			o.put("sid", subjectSID.toString());
		}
		
		if (codeChallenge != null) {
			o.put("cch", codeChallenge.getValue());
		}
		
		if (codeChallengeMethod != null) {
			o.put("ccm", codeChallengeMethod.getValue());
		}
		
		return o;
	}
	
	
	@Override
	public boolean equals(final Object o) {
		
		if (this == o) return true;
		// Accepts subclasses via instanceof. Symmetry then depends on any subclass keeping this
		// same comparison.
		if (!(o instanceof Authorization)) return false;
		// Base fields are compared first, so two authorisations with equal subclass fields but a
		// different subject or scope are not equal.
		if (!super.equals(o)) return false;
		Authorization that = (Authorization) o;
		return Objects.equals(redirectURI, that.redirectURI) &&
			Objects.equals(idTokenClaimsSpec, that.idTokenClaimsSpec) &&
			Objects.equals(idTokenString, that.idTokenString) &&
			Objects.equals(subjectSID, that.subjectSID) &&
			Objects.equals(codeChallenge, that.codeChallenge) &&
			Objects.equals(codeChallengeMethod, that.codeChallengeMethod);
	}
	
	
	@Override
	public int hashCode() {
		
		// Hashes the same fields equals compares, with the base hash folded in, to keep equal
		// objects with equal hashes.
		return Objects.hash(
			super.hashCode(),
			redirectURI, idTokenClaimsSpec, idTokenString, subjectSID, codeChallenge, codeChallengeMethod);
	}


	/**
	 * Parses a new authorisation from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Authorization parse(final JSONObject jsonObject)
		throws ParseException {

		// Base fields are parsed first, then copied onto a fresh instance, because the base parser
		// cannot create this subclass; any base field added later must also be copied here or it
		// is lost on parse.
		var baseAuthz = BaseAuthorization.parse(jsonObject);

		var authz = new Authorization(baseAuthz.getSubject(), baseAuthz.getClientID());

		authz.setActor(baseAuthz.getActor());
		// Unlike the copy constructor, parse hands over the parsed scope, audience, claim name and
		// data objects directly; this is safe only because the parsed base authorisation is
		// discarded afterwards.
		authz.setScope(baseAuthz.getScope());
		authz.setSavedScope(baseAuthz.getSavedScope());

		// The subclass fields (redirection URI, ID Token spec and string, SID, PKCE challenge and
		// method) are read back only when their key is present, mirroring toJSONObject, which
		// writes each key only when non-null; a missing key leaves the field null.
		if (jsonObject.containsKey("rur")) {
			authz.setRedirectionURI(JSONObjectUtils.getURI(jsonObject, "rur"));
		}

		authz.setLongLived(baseAuthz.isLongLived());

		authz.setIssuesRefreshToken(baseAuthz.issuesRefreshToken());
		authz.setRefreshTokenLifetime(baseAuthz.getRefreshTokenLifetime());
		authz.setRefreshTokenMaxIdle(baseAuthz.getRefreshTokenMaxIdleTime());
		authz.setRotatesRefreshToken(baseAuthz.rotatesRefreshToken());
		authz.setAllowsIDTokenRefresh(baseAuthz.allowsIDTokenRefresh());
		authz.setAccessTokenLifetime(baseAuthz.getAccessTokenLifetime());
		authz.setAccessTokenEncoding(baseAuthz.getAccessTokenEncoding());
		authz.setIssuesEncryptedAccessToken(baseAuthz.issuesEncryptedAccessToken());
		authz.setAccessTokenSubjectType(baseAuthz.getAccessTokenSubjectType());
		authz.setIssuer(baseAuthz.getIssuer());
		authz.setIssueDate(baseAuthz.getIssueDate());
		authz.setAudienceList(baseAuthz.getAudienceList());

		if (jsonObject.containsKey("ids")) {
			authz.setIDTokenClaimsSpec(IDTokenClaimsSpec.parse(JSONObjectUtils.getJSONObject(jsonObject, "ids")));
		}

		if (jsonObject.containsKey("idt")) {
			authz.setIDTokenString(JSONObjectUtils.getString(jsonObject, "idt"));
		}

		if (jsonObject.containsKey("sid")) {
			// A present "sid" value must be a string; a value of another type fails with
			// ParseException from JSONObjectUtils.
			authz.setSubjectSID(new SID(JSONObjectUtils.getString(jsonObject, "sid")));
		}

		authz.setClaimNames(baseAuthz.getClaimNames());
		authz.setSavedClaimNames(baseAuthz.getSavedClaimNames());
		authz.setClaimsLocales(baseAuthz.getClaimsLocales());
		authz.setClaimsData(baseAuthz.getClaimsData());
		authz.setPresetUserInfoClaims(baseAuthz.getPresetUserInfoClaims());

		if (jsonObject.containsKey("cch")) {
			// The PKCE challenge and method are parsed independently; a record may carry one
			// without the other.
			authz.setCodeChallenge(CodeChallenge.parse(JSONObjectUtils.getString(jsonObject, "cch")));
		}

		if (jsonObject.containsKey("ccm")) {
			authz.setCodeChallengeMethod(CodeChallengeMethod.parse(JSONObjectUtils.getString(jsonObject, "ccm")));
		}

		authz.setData(baseAuthz.getData());

		return authz;
	}


	/**
	 * Parses a new authorisation from the specified JSON string.
	 *
	 * @param jsonObjectString The JSON object string. Must not be
	 *                         {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Authorization parse(final String jsonObjectString)
		throws ParseException {

		// Rejects malformed JSON or a non-object with ParseException before any field is read.
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
