/*
 * Checks that the self-contained access token facility accepts a JWT signed with the tenant's key
 * and refuses tampered, malformed, expired or foreign-encrypted tokens. Two tokens are issued so
 * that the payload of one can be spliced between the header and signature of the other. The claims
 * of the first token are re-signed through JWS.sign with new expiry times, which gives one valid
 * token and one expired token. The facility comes from casting the store to
 * AbstractAuthorizationStore.
 */
package com.nimbusds.authzstore.codecs;

import static org.junit.Assert.*;

import com.nimbusds.authzstore.StoreCallsExample;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.crypto.JWS;
import com.nimbusds.authzstore.impl.AbstractAuthorizationStore;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;

import java.util.Date;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The self-contained access token checks, on the store and tenant as {@link StoreCallsExample} starts them. */
public class DefaultSelfContainedAccessTokenFacilityTest {

	@Test
	public void tamperedExpiredOrForeignEncryptedTokenIsRejected() throws Exception {
		try (StoreCallsExample example = new StoreCallsExample()) {
			SelfContainedAccessTokenFacility facility = ((AbstractAuthorizationStore) example.store).getSelfContainedAccessTokenFacility();
			String[] issued = new String[2];
			for (int i = 0; i < 2; i++) {
				issued[i] = example.store.createAccessToken(StoreCallsExample.authorization("sc-" + i, "sc-client"), new TokenBinding(), new TokenEncoderSPIContext(), example.tenantCtx).getValue();
			}
			SignedJWT jwt = SignedJWT.parse(issued[0]);
			// Holds the header, payload and signature of the first token, for splicing in the
			// second token's payload below.
			String[] parts = issued[0].split("\\.");
			// The builder is reused, and each expirationTime call replaces the previous expiry. So
			// the second signing gets the same claims with only exp moved.
			JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder(jwt.getJWTClaimsSet());
			// The expiry is one minute ahead, so decode must succeed and return the first token's
			// subject. This shows that JWS.sign with the tenant context produces signatures the
			// facility accepts.
			String resigned = JWS.sign(jwt.getHeader().getType(), claims.expirationTime(new Date(System.currentTimeMillis() + 60_000L)).build(), example.tenantCtx).serialize();
			assertEquals("sc-0", facility.decode(new BearerAccessToken(resigned), example.tenantCtx).getSubject().getValue());
			// The expiry is 120 s before now, so this token is refused as expired while its
			// signature is still valid.
			String expired = JWS.sign(jwt.getHeader().getType(), claims.expirationTime(new Date(System.currentTimeMillis() - 120_000L)).build(), example.tenantCtx).serialize();

			// encrypted with another key under the kid of the tenant's access token encryption key
			JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128GCM).contentType("JWT").keyID("at-encrypt-1").build(), new Payload(jwt));
			// The key ID matches the tenant's, so the facility finds a key. The failure must then
			// come from decrypting with a different 16-byte key, the size that A128GCM with dir
			// takes.
			jwe.encrypt(new DirectEncrypter(new SecretKeySpec(new byte[16], "AES")));

			// The first token's header and signature are wrapped around the second token's
			// payload, so the signature no longer covers it. The other bad values are an empty
			// signature, three parts that are not a JWT, the expired token, and the foreign JWE.
			for (String bad : new String[]{parts[0] + "." + issued[1].split("\\.")[1] + "." + parts[2], parts[0] + "." + parts[1] + ".", "not.a.jwt", expired, jwe.serialize()}) {
				assertThrows(bad, TokenDecodeException.class, () -> facility.decode(new BearerAccessToken(bad), example.tenantCtx));
			}
		}
	}
}
