/*
 * Checks that Authorization reads and writes its short-named JSON fields. A record with every
 * field survives a round trip through JSON text and through a JSON object, refresh token settings
 * depend on irt, and each malformed input fails with ParseException.
 */
package com.nimbusds.authzstore;

import static org.junit.Assert.*;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;

import net.minidev.json.JSONValue;

import org.junit.Test;

public class AuthorizationTest {

	/**
	 * Has no braces and no lng, so each test wraps it with its own extra fields;
	 * ModifiableAuthorizationRecordTest reuses it.
	 */
	static final String BASE = "\"sub\":\"alice\",\"act\":{\"sub\":\"admin\"},\"cid\":\"c1\",\"scp\":[\"openid\",\"email\"],\"scs\":[\"openid\"]," +
		"\"irt\":true,\"rtl\":3600,\"rtm\":600,\"rtr\":true,\"idr\":true,\"atl\":300,\"ate\":\"IDENTIFIER\",\"atc\":true,\"ats\":\"PAIRWISE\"," +
		"\"iss\":\"https://c2id.com\",\"iat\":1700000000,\"aud\":[\"https://api.example.com\"],\"clm\":[\"email\",\"name\"],\"cls\":[\"email\"]," +
		"\"cll\":[\"en\",\"de-DE\"],\"cld\":{\"k\":\"v\"},\"uip\":{\"groups\":[\"admin\"]},\"dat\":{\"x\":1}";

	@Test
	public void everyFieldRoundTripsAndBadJSONIsRejected() throws Exception {
		String json = "{" + BASE + ",\"lng\":false,\"rur\":\"https://app.example/cb\",\"idt\":\"eyJhbGciOiJub25lIn0.e30.\",\"sid\":\"sid-123\"," +
			"\"cch\":\"E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM\",\"ccm\":\"S256\"}";
		Authorization authz = Authorization.parse(json);
		// Comparing parsed JSON rather than text ignores member order, so this proves each field
		// is written back with the value it was read with.
		assertEquals(JSONValue.parse(json), JSONValue.parse(authz.toJSONString()));
		assertEquals(authz, Authorization.parse(authz.toJSONObject()));
		assertEquals(TokenEncoding.IDENTIFIER, authz.getAccessTokenEncoding());
		assertEquals(SubjectType.PAIRWISE, authz.getAccessTokenSubjectType());
		assertEquals(Instant.ofEpochSecond(1700000000L), authz.getIssueDate());
		assertEquals(600L, authz.getRefreshTokenMaxIdleTime());
		assertEquals(CodeChallengeMethod.S256, authz.getCodeChallengeMethod());

		// refresh token settings are read only with irt, and rotation then defaults to false
		Authorization noRefresh = Authorization.parse("{\"sub\":\"alice\",\"cid\":\"c1\",\"rtl\":3600,\"rtr\":true,\"iat\":0,\"ate\":\"self_contained\"}");
		// Without irt, the rtl and rtr values present in the input are ignored and both optionals
		// stay empty.
		assertFalse(noRefresh.getRefreshTokenLifetime().isPresent());
		assertFalse(noRefresh.rotatesRefreshToken().isPresent());
		// An iat of 0 yields no issue date, and the lower-case ate value still maps to
		// SELF_CONTAINED.
		assertNull(noRefresh.getIssueDate());
		assertEquals(TokenEncoding.SELF_CONTAINED, noRefresh.getAccessTokenEncoding());
		// With irt set and rtr absent, rotation is present but false.
		assertEquals(java.util.Optional.of(false), Authorization.parse("{\"sub\":\"alice\",\"cid\":\"c1\",\"irt\":true}").rotatesRefreshToken());

		// Each case breaks one rule: a missing sub or cid, a field of the wrong JSON type, an
		// unknown ate, a language tag or URI that fails to parse, a top-level array, or truncated
		// JSON.
		for (String bad : new String[]{"{\"cid\":\"c1\"}", "{\"sub\":\"alice\"}", "{\"sub\":1,\"cid\":\"c1\"}", "{\"sub\":\"alice\",\"cid\":[\"c1\"]}",
			"{\"sub\":\"alice\",\"cid\":\"c1\",\"scp\":\"openid\"}", "{\"sub\":\"alice\",\"cid\":\"c1\",\"lng\":\"yes\"}",
			"{\"sub\":\"alice\",\"cid\":\"c1\",\"ate\":\"JWT\"}", "{\"sub\":\"alice\",\"cid\":\"c1\",\"iat\":\"today\"}",
			"{\"sub\":\"alice\",\"cid\":\"c1\",\"cll\":[\"not a tag\"]}", "{\"sub\":\"alice\",\"cid\":\"c1\",\"sid\":1}",
			"{\"sub\":\"alice\",\"cid\":\"c1\",\"rur\":\"not a uri\"}", "[\"alice\"]", "{\"sub\":"}) {
			// The input is the assertion message, so a failure names the case that parsed.
			assertThrows(bad, ParseException.class, () -> Authorization.parse(bad));
		}
	}
}
