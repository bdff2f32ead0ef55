package com.nimbusds.authzstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;

import java.net.URI;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only authorisation.
 */
public interface ReadOnlyAuthorization extends ReadOnlyBaseAuthorization {


	/**
	 * Redirection URI parameter name ("rur").
	 */
	String RUR = "rur";


	/**
	 * ID token claims specification parameter name ("ids").
	 */
	String IDS = "ids";


	/**
	 * ID token parameter name ("idt").
	 */
	String IDT = "idt";


	/**
	 * Subject secure identifier parameter name ("sid").
	 */
	String SID = "sid";


	/**
	 * Code challenge parameter name ("cch").
	 */
	String CCH = "cch";


	/**
	 * Code challenge method parameter name ("ccm").
	 */
	String CCM = "ccm";


	/**
	 * Returns the redirection URI used in the initial authorisation
	 * request.
	 *
	 * @return The redirection URI, {@code null} if not applicable, not
	 *         specified or not used.
	 */
	@Nullable
	URI getRedirectionURI();


	/**
	 * Gets the ID token claims specification.
	 *
	 * @return The ID token claims specification, {@code null} if not
	 *         set.
	 */
	@Nullable
	IDTokenClaimsSpec getIDTokenClaimsSpec();


	/**
	 * Return the ID token used in the initial authorisation request.
	 *
	 * @return The ID token string, {@code null} if not applicable or
	 *         not specified.
	 */
	@Nullable
	String getIDTokenString();


	/**
	 * Returns the subject session identifier used at authorisation
	 * grants.
	 *
	 * @return The subject SID, {@code null} if not applicable or not
	 *         specified.
	 */
	@Nullable
	SID getSubjectSID();


	/**
	 * Returns the code challenge.
	 *
	 * @return The code challenge, {@code null} if not specified, not
	 *         applicable or not supported.
	 */
	@Nullable
	CodeChallenge getCodeChallenge();


	/**
	 * Returns the code challenge method.
	 *
	 * @return The code challenge method, {@code null} if not specified
	 *         or not applicable.
	 */
	@Nullable
	CodeChallengeMethod getCodeChallengeMethod();


	/**
	 * Each authorisation must produce its JSON form; the parameter name constants above give its
	 * keys.
	 */
	@Override
	JSONObject toJSONObject();
}
