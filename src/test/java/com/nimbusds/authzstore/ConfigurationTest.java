/*
 * Checks that Configuration rejects out-of-range or unsupported values with a
 * ConfigurationException naming the property, and that primary and secondary API token hashes both
 * authenticate bearer tokens.
 */
package com.nimbusds.authzstore;

import static org.junit.Assert.*;

import com.nimbusds.common.config.ConfigurationException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import javax.ws.rs.WebApplicationException;

import org.junit.Test;

public class ConfigurationTest {

	/**
	 * Takes alternating keys and values, so an odd count fails on kv[i + 1];
	 * op.pairwiseSubjects.padLocalSubjectsToLength is preset to 0 in every configuration built
	 * here.
	 */
	private static Configuration config(final String... kv) {
		Properties p = new Properties();
		p.setProperty("op.pairwiseSubjects.padLocalSubjectsToLength", "0");
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return new Configuration(p);
	}

	private static void assertRejected(final String key, final String value) {
		ConfigurationException e = assertThrows(key + "=" + value, ConfigurationException.class, () -> config(key, value));
		// The message must end with the property name; a bad value under jwsAlgorithm is expected
		// to be reported as jwsAlg.
		assertTrue(e.getMessage(), e.getMessage().endsWith("Property: " + key.replace("jwsAlgorithm", "jwsAlg")));
	}

	@Test
	public void valuesOutOfBoundsOrUnsupportedAreRejected() {
		// The code lifetime bounds are inclusive: 60 and 600 pass, while 59 and 601 fail.
		assertEquals(60L, config("authzStore.code.lifetime", "60").code.lifetime);
		assertEquals(600L, config("authzStore.code.lifetime", "600").code.lifetime);
		assertRejected("authzStore.code.lifetime", "59");
		assertRejected("authzStore.code.lifetime", "601");
		// The default access token lifetime must be above zero.
		assertRejected("authzStore.accessToken.defaultLifetime", "-1");
		assertRejected("authzStore.accessToken.defaultLifetime", "0");
		assertRejected("authzStore.accessToken.jwsAlg", "HS256");
		assertRejected("authzStore.accessToken.jwsAlgorithm", "none");
		assertRejected("authzStore.accessToken.jweAlg", "A128KW");
		assertRejected("authzStore.accessToken.jweEnc", "XC20P");
		// With both names set, the jwsAlg value wins and HS256 under jwsAlgorithm causes no
		// rejection; jweMethod sets jweEnc.
		Configuration c = config("authzStore.accessToken.jwsAlg", "ES256", "authzStore.accessToken.jwsAlgorithm", "HS256", "authzStore.accessToken.jweMethod", "A256GCM");
		assertEquals("ES256", c.accessToken.jwsAlg.getName());
		assertEquals("A256GCM", c.accessToken.jweEnc.getName());
		// A plain apiAccessToken is refused, with a message pointing to the hashed property.
		assertTrue(assertThrows(ConfigurationException.class, () -> config("authzStore.apiAccessToken", "plain")).getMessage().contains("apiAccessTokenSHA256"));
	}

	@Test
	public void primaryAndSecondaryAPITokensAreAccepted() throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		// Each configured value is the SHA-256 of the UTF-8 token, encoded as base64url without
		// padding.
		Configuration c = config("authzStore.apiAccessTokenSHA256", b64.encodeToString(sha256.digest("primary-token".getBytes(StandardCharsets.UTF_8))),
			"authzStore.secondaryAPIAccessTokenSHA256", b64.encodeToString(sha256.digest("secondary-token".getBytes(StandardCharsets.UTF_8))));
		c.apiAccessTokenSHA256.validateBearerAccessToken("Bearer primary-token");
		c.apiAccessTokenSHA256.validateBearerAccessToken("Bearer secondary-token");
		// A token matching neither hash is refused with a 401 response.
		assertEquals(401, assertThrows(WebApplicationException.class, () -> c.apiAccessTokenSHA256.validateBearerAccessToken("Bearer other-token")).getResponse().getStatus());
		// A blank secondary hash with no primary leaves apiAccessTokenSHA256 null, while a value
		// that isn't a hash is rejected.
		assertNull(config("authzStore.secondaryAPIAccessTokenSHA256", " ").apiAccessTokenSHA256);
		assertThrows(ConfigurationException.class, () -> config("authzStore.secondaryAPIAccessTokenSHA256", "not-a-hash"));
	}
}
