/*
 * Adds this store's custom Infinispan externalizers to a cache manager's serialization settings,
 * then checks that the configured marshaller accepts one sample of each stored type. register
 * works through eight externalizer classes in turn. For each one it looks up the map entry at that
 * externalizer's ID, keeps the entry if it is already an instance of that class, and otherwise
 * puts a new instance there. ensureClassesAreMarshallable builds one throwaway object per
 * registered type and asks the marshaller about each, turning the first refusal or error into a
 * StoreException. Neither method keeps state of its own; both read the cache manager's
 * configuration.
 */
package com.nimbusds.authzstore.impl.externalizers;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.externalizers.json.AccessTokenAuthorizationExternalizer;
import com.nimbusds.authzstore.impl.externalizers.json.AccessTokenKeyExternalizer;
import com.nimbusds.authzstore.impl.externalizers.json.AuthorizationExternalizer;
import com.nimbusds.authzstore.impl.externalizers.json.AuthorizationKeyExternalizer;
import com.nimbusds.authzstore.impl.externalizers.json.AuthorizationRecordExternalizer;
import com.nimbusds.authzstore.impl.externalizers.json.ReadOnlyBaseAuthorizationExternalizer;
import com.nimbusds.authzstore.impl.externalizers.json.RevocationEventExternalizer;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.infinispan.commons.marshall.AdvancedExternalizer;
import org.infinispan.commons.marshall.Marshaller;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * The Infinispan externalizer registrations.
 */
public class ExternalizerRegistration {
    
    
    /**
     * Registers any custom Infinispan externalizers.
     *
     * @param cacheManager The cache manager. Must not be {@code null}.
     */
    public static void register(final EmbeddedCacheManager cacheManager) {
        
        // The map is keyed by externalizer ID, and each check below reads and writes it in place,
        // so every ID can hold only one externalizer.
        Map<Integer, AdvancedExternalizer<?>> exts = cacheManager.getCacheManagerConfiguration()
                .serialization()
                .advancedExternalizers();
        
        
        // A missing entry yields null, which fails instanceof, so the else branch registers a
        // fresh externalizer. An entry of some other class under the same ID also fails the test,
        // and the put replaces it rather than keeping it.
        if (exts.get(AuthorizationKeyExternalizer.ID) instanceof AuthorizationKeyExternalizer) {
            Loggers.MAIN_LOG.info("[AS0240] Infinispan externalizer for AuthorizationKey already registered via XML");
        } else {
            exts.put(AuthorizationKeyExternalizer.ID, new AuthorizationKeyExternalizer());
            Loggers.MAIN_LOG.info("[AS0241] Registered Infinispan externalizer for AuthorizationKey programmatically");
        }
        
        
        if (exts.get(ReadOnlyBaseAuthorizationExternalizer.ID) instanceof ReadOnlyBaseAuthorizationExternalizer) {
            Loggers.MAIN_LOG.info("[AS0242] Infinispan externalizer for ReadOnlyBaseAuthorization already registered via XML");
        } else {
            exts.put(ReadOnlyBaseAuthorizationExternalizer.ID, new ReadOnlyBaseAuthorizationExternalizer());
            Loggers.MAIN_LOG.info("[AS0243] Registered Infinispan externalizer for ReadOnlyBaseAuthorization programmatically");
        }
        
        
        if (exts.get(AuthorizationExternalizer.ID) instanceof AuthorizationExternalizer) {
            Loggers.MAIN_LOG.info("[AS0244] Infinispan externalizer for Authorization already registered via XML");
        } else {
            exts.put(AuthorizationExternalizer.ID, new AuthorizationExternalizer());
            Loggers.MAIN_LOG.info("[AS0245] Registered Infinispan externalizer for Authorization programmatically");
        }
        
        
        if (exts.get(AuthorizationRecordExternalizer.ID) instanceof AuthorizationRecordExternalizer) {
            Loggers.MAIN_LOG.info("[AS0246] Infinispan externalizer for AuthorizationRecord already registered via XML");
        } else {
            exts.put(AuthorizationRecordExternalizer.ID, new AuthorizationRecordExternalizer());
            Loggers.MAIN_LOG.info("[AS0247] Registered Infinispan externalizer for AuthorizationRecord programmatically");
        }
        
        
        if (exts.get(AccessTokenKeyExternalizer.ID) instanceof AccessTokenKeyExternalizer) {
            Loggers.MAIN_LOG.info("[AS0256] Infinispan externalizer for AccessTokenKey already registered via XML");
        } else {
            exts.put(AccessTokenKeyExternalizer.ID, new AccessTokenKeyExternalizer());
            Loggers.MAIN_LOG.info("[AS0257] Registered Infinispan externalizer for AccessTokenKey programmatically");
        }
        
        
        if (exts.get(AccessTokenAuthorizationExternalizer.ID) instanceof AccessTokenAuthorizationExternalizer) {
            Loggers.MAIN_LOG.info("[AS0258] Infinispan externalizer for AccessTokenAuthorization already registered via XML");
        } else {
            exts.put(AccessTokenAuthorizationExternalizer.ID, new AccessTokenAuthorizationExternalizer());
            Loggers.MAIN_LOG.info("[AS0259] Registered Infinispan externalizer for AccessTokenAuthorization programmatically");
        }
        
        
        if (exts.get(RevocationEventExternalizer.ID) instanceof RevocationEventExternalizer) {
            Loggers.MAIN_LOG.info("[AS0248] Infinispan externalizer for RevocationEvent already registered via XML");
        } else {
            exts.put(RevocationEventExternalizer.ID, new RevocationEventExternalizer());
            Loggers.MAIN_LOG.info("[AS0249] Registered Infinispan externalizer for RevocationEvent programmatically");
        }
        
        
        // Instant is a JDK type, so its externalizer sits in this package rather than the json
        // one, and it stores a number instead of a JSON string.
        if (exts.get(InstantExternalizer.ID) instanceof InstantExternalizer) {
            Loggers.MAIN_LOG.info("[AS0255] Infinispan externalizer for Instant already registered via XML");
        } else {
            exts.put(InstantExternalizer.ID, new InstantExternalizer());
            Loggers.MAIN_LOG.info("[AS0255] Registered Infinispan externalizer for Instant programmatically");
        }
    }
    
    
    /**
     * Tests that the custom objects stored in the cache are marshallable
     * with the cache marshaller. 
     * 
     * @param cacheManager The cache manager. Must not be {@code null}.
     * 
     * @throws StoreException if any of the classes for custom objects
     *                                         stored in the cache cannot be
     *                                         marshalled properly.
     */
    public static void ensureClassesAreMarshallable(final EmbeddedCacheManager cacheManager)
    	throws StoreException {
    	
    	// The marshaller comes from the same serialization configuration that register fills.
    	Marshaller marshaller = cacheManager.getCacheManagerConfiguration()
                .serialization()
                .marshaller();
                
        if (marshaller == null) {
        	 // Marshaller not configured, skip further tests
        	 return;
        }	
        
        // Holds one sample per externalizer registered above, each built from fixed test values;
        // the AccessTokenKey and RevocationEvent samples pass null as their second argument. The
        // objects are only probed here and are discarded afterwards.
        List<Object> testObjects = Arrays.asList(
        	new AuthorizationKey(new Subject("test-subject"), new ClientID("test-client")),
        	new BaseAuthorization(new Subject("test-subject"), new ClientID("test-client")),
        	new Authorization(new Subject("test-subject"), new ClientID("test-client")),
        	new ModifiableAuthorizationRecord(new Subject("test-subject"), new ClientID("test-client")),
        	new AccessTokenKey(new Identifier("test-id"), null),
        	new MutableAccessTokenAuthorization().withSubject(new Subject("test-subject")).withClientID(new ClientID("test-client")),
		new RevocationEvent(new Subject("test-subject"), null),
		Instant.EPOCH
        );
        
        // Stops at the first object that fails, so later objects go unchecked and the log and
        // exception name only that one class.
        for (Object o: testObjects) {
        	try {
				// Both a false result and an exception thrown by isMarshallable end in a
				// StoreException. The false case builds its message from the runtime class, which
				// concatenates as, for example, "class
				// com.nimbusds.authzstore.impl.AccessTokenKey".
				if (! marshaller.isMarshallable(o)) {
					String msg = "Infinispan externalizer for " + o.getClass() + " not registered or incorrectly registered";
					Loggers.MAIN_LOG.fatal("[AS0250] {}", msg);
					throw new StoreException(msg);
				}
				
			} catch (Exception e) {
				// The StoreException thrown just above is caught by this same handler, so it is
				// rethrown as is rather than wrapped a second time.
				if (e instanceof StoreException) {
					throw (StoreException) e;
				}
				// Any other failure is wrapped, keeping its message and its cause.
				throw new StoreException(e.getMessage(), e);
			}
        }
    }
}
