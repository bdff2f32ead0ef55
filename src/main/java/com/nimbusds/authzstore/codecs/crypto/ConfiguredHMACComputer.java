package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.openid.connect.provider.spi.crypto.HMACComputer;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * HMAC computer using the secret HMAC JSON Web Key (JWK) of the tenant's
 * OpenID Provider.
 */
@ThreadSafe
public class ConfiguredHMACComputer implements HMACComputer {
	
	
	/**
	 * The key is never held here; each call loads the tenant's OP key set again, so a rotated HMAC
	 * key takes effect without rebuilding this object.
	 */
	private final TenantContext tenantCtx;
	
	
	public ConfiguredHMACComputer(final TenantContext tenantCtx) {
		assert tenantCtx != null;
		this.tenantCtx = tenantCtx;
	}
	
	
	/**
	 * Returns the secret HMAC key.
	 *
	 * @return The secret key.
	 */
	public SecretKey getSecretKey() {
		try {
			// Unlike computeHMACSHA256, the key is converted without naming an algorithm.
			return HMAC.extractHMACKey(CachingJWKSetLoader.loadForOP(tenantCtx)).toSecretKey();
		} catch (JOSEException e) {
			// A missing or ineligible key becomes an unchecked StoreException, so callers of the
			// HMACComputer interface need no checked exception.
			throw new StoreException(e.getMessage(), e);
		}
	}
	
	
	@Override
	public byte[] computeHMACSHA256(final byte[] input) {
		return HMAC.computeHMACSHA256(input, tenantCtx);
	}
}
