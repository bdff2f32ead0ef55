package com.nimbusds.authzstore.rest;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Starts the Infinispan cache manager from the XML file named by the
 * {@code infinispan.configurationFile} context parameter and places it in
 * the servlet context, where {@link Launcher} expects it.
 */
public class CacheManagerLauncher implements ServletContextListener {


	@Override
	public void contextInitialized(final ServletContextEvent event) {

		ServletContext ctx = event.getServletContext();

		try (InputStream in = ctx.getResourceAsStream(ctx.getInitParameter("infinispan.configurationFile"))) {
			ctx.setAttribute(EmbeddedCacheManager.class.getName(), new DefaultCacheManager(in));
		} catch (IOException e) {
			throw new RuntimeException("Couldn't start Infinispan cache manager: " + e.getMessage(), e);
		}
	}


	@Override
	public void contextDestroyed(final ServletContextEvent event) {

		// If contextInitialized failed, no cache manager was placed in the servlet context.
		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) event.getServletContext().getAttribute(EmbeddedCacheManager.class.getName());
		if (cacheManager != null) {
			cacheManager.stop();
		}
	}
}
