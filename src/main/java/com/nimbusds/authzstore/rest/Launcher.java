/*
 * Sets up the authorisation store when the web application starts and shuts it down when it stops.
 * On startup it gets the Infinispan cache manager and the tenant resolver from servlet context
 * attributes, and aborts with a logged RuntimeException if either is missing. For a single-tenant
 * deployment it then loads the JWK set, the merged configuration properties and the claim-name
 * compression map into that tenant's context, and checks the keys. Only after that is the
 * Infinispan store built and published as a servlet context attribute for other components. The
 * store field is set once in contextInitialized and read in contextDestroyed.
 */
package com.nimbusds.authzstore.rest;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.codecs.ClaimNamesCompressor;
import com.nimbusds.authzstore.codecs.DefaultAuthorizationCodeGenerator;
import com.nimbusds.authzstore.codecs.DefaultIdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.DefaultSelfContainedAccessTokenFacility;
import com.nimbusds.authzstore.codecs.crypto.HMAC;
import com.nimbusds.authzstore.codecs.crypto.JWE;
import com.nimbusds.authzstore.codecs.crypto.JWS;
import com.nimbusds.authzstore.impl.InfinispanAuthorizationStore;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.thetransactioncompany.util.PropertyFilter;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Authorisation store launcher.
 */
public class Launcher implements ServletContextListener {


	/**
	 * The servlet context parameter name for the authorisation store
	 * configuration file.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "authzStore.configurationFile";


	/**
	 * The servlet context parameter name for the OpenID provider
	 * configuration file.
	 */
	public static final String OP_CONFIG_CTX_PARAMETER_NAME = "op.configurationFile";


	/**
	 * The servlet context parameter name for the OpenID Connect claim
	 * names compression file.
	 */
	public static final String CLM_CTX_PARAMETER_NAME = "authzStore.claimsCompressionFile";


	/**
	 * The servlet context attribute name for the authorisation store.
	 */
	public static final String STORE_CTX_ATTRIBUTE_NAME = "com.nimbusds.authzstore.InspectableAuthorizationStore";


	/**
	 * The authorisation store.
	 */
	private @MonotonicNonNull InfinispanAuthorizationStore authzStore;


	@Override
	public void contextInitialized(final ServletContextEvent event) {

		ServletContext servletContext = event.getServletContext();

		// The cache manager must already be registered under this attribute name, or startup fails
		// with AS0401.
		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) servletContext.getAttribute("org.infinispan.manager.EmbeddedCacheManager");

		if (cacheManager == null) {
			String msg = "[AS0401] Infinispan cache manager not found in servlet context";
			Loggers.MAIN_LOG.fatal(msg);
			throw new RuntimeException(msg);
		}

		Loggers.MAIN_LOG.info("[AS0400] Infinispan cache manager status: {}", cacheManager.getStatus());

		TenantResolver tenantResolver = (TenantResolver)servletContext.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		if (tenantResolver == null) {
			String msg = "[AS0405] Tenant manager not found in servlet context";
			Loggers.MAIN_LOG.fatal(msg);
			throw new RuntimeException(msg);
		}

		// Runs before the store is built; for multi-tenant deployments it returns at once and
		// changes nothing.
		processSingleTenantConfiguration(tenantResolver, servletContext);

		try {
			// Each token facility gets its own SPIInitContext wrapping the same servlet context.
			// Any exception from building the store is logged and rethrown as a RuntimeException,
			// which stops the application from starting.
			authzStore = new InfinispanAuthorizationStore(new DefaultAuthorizationCodeGenerator(), new DefaultSelfContainedAccessTokenFacility(new SPIInitContext(servletContext)), new DefaultIdentifierAccessTokenFacility(new SPIInitContext(servletContext)), cacheManager);

		} catch (Exception e) {
			String msg = "[AS0409] Couldn't create authorization store: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}

		// The entry point for authorisation store operations
		Loggers.MAIN_LOG.info("[AS0410] Started authorization store");
		// Other components find the store through this attribute name.
		servletContext.setAttribute(STORE_CTX_ATTRIBUTE_NAME, authzStore);
	}


	/**
	 * Fills the single tenant's context with keys, configuration and the claim compressor, then
	 * checks the keys. Any failure is rethrown unchecked.
	 */
	private void processSingleTenantConfiguration(
		final TenantResolver tenantResolver,
		final ServletContext servletContext) {

		if (! tenantResolver.isForSingleTenantDeployment()) {
			return;
		}

		final TenantContext singleTenantCtx;
		try {
			// A null TID resolves the single tenant. A resolve failure becomes a StoreException,
			// which must be unchecked because the method declares no throws.
			singleTenantCtx = tenantResolver.resolveTenantContext((TID) null);
		} catch (TenantUnavailableException e) {
			String msg = "[AS0407] Single tenant resolve error: " + e;
			Loggers.MAIN_LOG.fatal(msg);
			throw new StoreException(msg, e);
		}

		// The JWK set is read through the servlet context's resource stream lookup.
		JWKSet jwkSet = JWKSetLoader.loadWithDefaultSystemPropertyOverrideAndPKCS11Support(servletContext::getResourceAsStream);

		CachingJWKSetLoader.cacheForOP(jwkSet, singleTenantCtx);

		// Load tenant properties from servlet context.

		try {
			// Precedence, lowest to highest: the store configuration file, then the OP file, then
			// system properties prefixed "authzStore.". For example, a key set to "a" in the file
			// and to "b" by a system property ends up as "b".
			Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, Loggers.MAIN_LOG);

			try {
				// The OP file is optional. Any failure to read it is ignored, and only the store
				// file's properties are used.
				Properties opProps = ResourceRetriever.getProperties(servletContext, OP_CONFIG_CTX_PARAMETER_NAME, Loggers.MAIN_LOG);
				props.putAll(opProps);
			} catch (Exception e) {
				// ignore
			}

			// Added on top of any existing tenant properties, replacing values with the same keys.
			singleTenantCtx.getTenantProperties().putAll(props);

			// Override config values with system properties, if specified
			Properties overriddenProps = PropertyFilter.filterWithPrefix("authzStore.", System.getProperties());
			// Only the overridden key names are logged, not their values.
			Loggers.MAIN_LOG.info("[AS0412] Overriding system properties: {}", overriddenProps.keySet());
			singleTenantCtx.getTenantProperties().putAll(overriddenProps);

			// Built from the merged tenant properties. An invalid value makes it throw, and
			// startup aborts with AS0402.
			Configuration config = new Configuration(singleTenantCtx.getTenantProperties());
			config.log();

			config.cacheInto(singleTenantCtx);

		} catch (Exception e) {
			String msg = "[AS0402] Couldn't load authorization store configuration: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}

		// Get user-defined map of claims compression
		try {
			// The compression map is required; any failure to load it or build the compressor
			// aborts with AS0415.
			Properties compressionMap = ResourceRetriever.getProperties(
				servletContext,
				CLM_CTX_PARAMETER_NAME,
				Loggers.MAIN_LOG);

			// The compressor is given the system properties as well as the file's map.
			ClaimNamesCompressor clmCompressor = new ClaimNamesCompressor(compressionMap, System.getProperties());
			clmCompressor.cacheInto(singleTenantCtx);

		} catch (Exception e) {
			String msg = "[AS0415] Couldn't create OpenID Connect claim name compressor for self-contained JWT access tokens: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}

		// Ensure application keys loaded
		try {
			// The HMAC key and signing keys are required, so a failed check aborts startup.
			HMAC.validateHMACKey(singleTenantCtx);
			JWS.validateSigningKeys(singleTenantCtx);
			// The encryption key is optional; the log line is written only when this returns true.
			if (JWE.validateOptionalEncryptionKey(singleTenantCtx)) {
				Loggers.MAIN_LOG.info("[AS0413] Validated optional symmetric encryption key for self-contained access tokens");
			}
		} catch (Exception e) {
			// The exception is passed last, so its stack trace is logged along with the message.
			Loggers.MAIN_LOG.fatal("[AS0416] JWK set validation failed: {}", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}


	@Override
	public void contextDestroyed(final ServletContextEvent event) {

		// If contextInitialized failed before the store was built, authzStore is still null here.
		if (authzStore != null) {
			authzStore.shutdown();
		}
		// Logged even when the store was never built.
		Loggers.MAIN_LOG.info("[AS0411] Shut down authorization store");
	}
}
