/*
 * Converts local subjects to encrypted pairwise access token subjects and back for one tenant. The
 * constructor loads the tenant's OP JWK set, takes the subject encryption AES key from it and
 * builds an SIV AES codec with the tenant's configured padding length. encodeSubject and
 * extractLocalSubject then share that codec, and the tenant ID serves only to tag their debug log
 * lines. Key loading and decoding failures are rethrown as StoreException.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.jwkset.JWKSetSpec;
import com.nimbusds.openid.connect.sdk.id.InvalidPairwiseSubjectException;
import com.nimbusds.openid.connect.sdk.id.SIVAESBasedPairwiseSubjectCodec;
import com.nimbusds.openid.connect.sdk.id.SectorID;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default access token subject codec. Facilitates subject encryption.
 */
@ThreadSafe
public final class DefaultPairwiseAccessTokenSubjectCodec implements PairwiseAccessTokenSubjectCodec {
	
	
	/**
	 * Pairwise subject configuration.
	 */
	public static class Configuration {
		
		
		/**
		 * Pad local subjects to length.
		 */
		public final int padLocalSubjectsToLength;
		
		
		/**
		 * Map configuration constructor.
		 *
		 * @param props The configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException On a missing, ambiguous or
		 *                                invalid property.
		 */
		public Configuration(final Properties props)
			throws PropertyParseException {
			
			var pr = new PropertyRetriever(props, true);
			
			// Read as an int; log() reports zero or below as no padding, so 0 logs "no padding"
			// while 32 logs 32.
			padLocalSubjectsToLength = pr.getInt("op.pairwiseSubjects.padLocalSubjectsToLength");
		}
		
		
		/**
		 * Logs the configuration details.
		 */
		public void log() {
			
			Loggers.MAIN_LOG.info("[AS0040] Pairwise subjects: Pad local subjects to length: {}",
				padLocalSubjectsToLength > 0 ? padLocalSubjectsToLength : "no padding");
		}
	}
	
	
	/**
	 * The subject codec.
	 */
	private final SIVAESBasedPairwiseSubjectCodec codec;
	
	
	/**
	 * The tenant ID, {@code null} if not set.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * Creates a new default access token subject codec.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public DefaultPairwiseAccessTokenSubjectCodec(final TenantContext tenantCtx) {
		
		var jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
		
		SecretKey aesKey;
		
		try {
			aesKey = JWKSetSpec.SubjectEncryption.loadKey(jwkSet);
			
		} catch (JOSEException e) {
			// A key that cannot be loaded from the JWK set fails construction with the unchecked
			// StoreException, so no instance exists without a codec.
			throw new StoreException(e.getMessage(), e);
		}
		
		// The padding length is read from the tenant's store configuration, and encodeSubject
		// reads it back from the codec through getPadSubjectToLength for its log line.
		codec = new SIVAESBasedPairwiseSubjectCodec(aesKey,
			com.nimbusds.authzstore.Configuration.from(tenantCtx).pairwiseSubjects.padLocalSubjectsToLength);
		
		// May be null per the field contract; it only tags log output and plays no part in
		// encoding or decoding.
		tenantID = tenantCtx.getTenantID();
	}
	
	
	@Override
	public Subject encodeSubject(final SectorID sectorID, final Subject localSubject) {
		
		Subject pairwiseSubject = codec.encode(sectorID, localSubject);
		
		Loggers.AUTHZ_STORE_LOG.debug("[AS0570]{} Encoded token subject: sector_id={} local={} pad_to_len={} pairwise={}",
			LogUtils.log(tenantID), sectorID, localSubject, codec.getPadSubjectToLength(), pairwiseSubject);
		
		return pairwiseSubject;
	}
	
	
	@Override
	public Subject extractLocalSubject(final Subject pairwiseSubject) {
		
		Map.Entry<SectorID, Subject> result;
		
		try {
			// Decoding recovers both the sector ID and the local subject; only the local subject
			// is returned, and the sector ID is only logged.
			result = codec.decode(pairwiseSubject);
			
		} catch (InvalidPairwiseSubjectException e) {
			// An invalid pairwise value surfaces as StoreException, with the codec's message
			// appended and the original exception kept as the cause.
			throw new StoreException("Pairwise token subject decryption failed: " + e.getMessage(), e);
		}
		
		SectorID sectorID = result.getKey();
		Subject localSubject = result.getValue();
		
		Loggers.AUTHZ_STORE_LOG.debug("[AS0571]{} Decoded token subject: sector_id={} local={} pairwise={}",
			LogUtils.log(tenantID), sectorID, localSubject, pairwiseSubject);
		
		return localSubject;
	}
}
