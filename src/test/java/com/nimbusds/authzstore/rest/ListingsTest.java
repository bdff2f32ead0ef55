/*
 * Adds four authorizations once per class, then checks the listing endpoints by counting how often
 * a known value appears in each returned JSON array, with and without the no_duplicates flag. The
 * lst- prefixes keep these values apart from those of the other test classes, since WebApp starts
 * one server for the whole JVM.
 */
package com.nimbusds.authzstore.rest;

import static com.nimbusds.authzstore.rest.RestCalls.*;
import static org.junit.Assert.*;

import java.util.Collections;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ListingsTest {

	private static String code, refreshToken;

	@BeforeClass
	public static void addAuthorizations() throws Exception {
		code = code("{\"sub\":\"lst-a\",\"cid\":\"lst-c1\",\"scp\":[\"openid\"]}");
		refreshToken = (String) tokens("{\"sub\":\"lst-a\",\"cid\":\"lst-c1\",\"act\":{\"sub\":\"lst-actor\"},\"scp\":[\"openid\"],\"lng\":true,\"irt\":true}").get("refresh_token");
		tokens("{\"sub\":\"lst-a\",\"cid\":\"lst-c2\",\"act\":{\"sub\":\"lst-actor\"},\"scp\":[\"openid\"],\"lng\":true,\"irt\":true}");
		tokens("{\"sub\":\"lst-b\",\"cid\":\"lst-c2\",\"scp\":[\"openid\"],\"lng\":true,\"irt\":true}");
	}

	/**
	 * Collections.frequency compares with equals, so a JSONObject actor matches any parsed array
	 * element that has the same members.
	 */
	private static int count(final String path, final Object value) throws Exception {
		return Collections.frequency((JSONArray) JSONValue.parse(get(path)), value);
	}

	@Test
	public void authorizationCodes() throws Exception {
		assertEquals(1, count("/authorization-codes", code));
	}

	@Test
	public void refreshTokens() throws Exception {
		assertEquals(1, count("/refresh-tokens", refreshToken));
	}

	@Test
	public void subjectsWithAndWithoutDuplicates() throws Exception {
		// The two listed occurrences of lst-a become one when no_duplicates is set.
		assertEquals(2, count("/subjects", "lst-a"));
		assertEquals(1, count("/subjects?no_duplicates=true", "lst-a"));
	}

	@Test
	public void actorsWithAndWithoutDuplicates() throws Exception {
		JSONObject actor = new JSONObject(Collections.singletonMap("sub", "lst-actor"));
		assertEquals(2, count("/actors", actor));
		assertEquals(1, count("/actors?no_duplicates=true", actor));
	}

	@Test
	public void clientsWithAndWithoutDuplicates() throws Exception {
		// lst-c2 is the client of two setup authorizations, one for lst-a and one for lst-b.
		assertEquals(2, count("/clients", "lst-c2"));
		assertEquals(1, count("/clients?no_duplicates=true", "lst-c2"));
	}

	@Test
	public void config() throws Exception {
		JSONObject config = (JSONObject) JSONValue.parse(get("/config"));
		// The number is read through Number because the parser may give an Integer or a Long.
		assertEquals(300L, ((Number) config.get("code.lifetime")).longValue());
		assertEquals("RS256", config.get("accessToken.jwsAlg"));
	}
}
