/*
 * Checks that a GET of the root path, sent with no API token, answers 200 and names the
 * /authorizations resource.
 */
package com.nimbusds.authzstore.rest;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import org.junit.Test;

public class BannerTest {

	@Test
	public void bannerListsTheResources() throws Exception {
		HttpResponse<String> r = WebApp.call("GET", "/", null, null, null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("/authorizations"));
	}
}
