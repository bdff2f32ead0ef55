package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.jwkset.JWKSetSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.cryptomator.siv.SivMode;

/**
 * Deterministic AES-SIV encryption (RFC 5297) with the tenant's subject
 * encryption key.
 */
public final class AESSIV {


	private static final SivMode SIV_MODE = new SivMode();


	/**
	 * Returns the subject encryption key, split into its MAC (first)
	 * and CTR (second) halves as RFC 5297 specifies.
	 */
	private static byte[][] loadKeys(final TenantContext tenantCtx) {
		try {
			byte[] key = JWKSetSpec.SubjectEncryption.loadKey(CachingJWKSetLoader.loadForOP(tenantCtx)).getEncoded();
			return new byte[][]{Arrays.copyOf(key, key.length / 2), Arrays.copyOfRange(key, key.length / 2, key.length)};
		} catch (JOSEException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Encrypts the specified clear text.
	 *
	 * @param clearText The clear text. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cipher text (synthetic IV and encrypted text).
	 *
	 * @throws StoreException If the subject encryption key couldn't be
	 *                        loaded.
	 */
	public static Base64URL encrypt(final Base64URL clearText, final TenantContext tenantCtx) {
		byte[][] keys = loadKeys(tenantCtx);
		return Base64URL.encode(SIV_MODE.encrypt(keys[1], keys[0], clearText.decode()));
	}


	/**
	 * Decrypts the specified cipher text.
	 *
	 * @param cipherText The cipher text. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The clear text.
	 *
	 * @throws StoreException If the subject encryption key couldn't be
	 *                        loaded or decryption failed.
	 */
	public static Base64URL decrypt(final Base64URL cipherText, final TenantContext tenantCtx) {
		byte[][] keys = loadKeys(tenantCtx);
		try {
			return Base64URL.encode(SIV_MODE.decrypt(keys[1], keys[0], cipherText.decode()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new StoreException("AES-SIV decryption failed: " + e.getMessage(), e);
		}
	}


	/**
	 * Prevents public instantiation.
	 */
	private AESSIV() {}
}
