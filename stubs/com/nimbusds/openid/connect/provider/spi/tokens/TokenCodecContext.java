// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.crypto.HMACComputer;
import com.nimbusds.openid.connect.provider.spi.crypto.JWSVerifier;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;

import java.security.SecureRandom;
import java.util.Properties;

// What a token codec gets from the provider when it decodes.
public interface TokenCodecContext {

	Issuer getIssuer();

	Properties getCodecProperties();

	SecureRandom getSecureRandom();

	HMACComputer getHMACComputer();

	JWTSigner getJWTSigner();

	JWSVerifier getJWSVerifier();
}
