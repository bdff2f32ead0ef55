// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.tenants.manager.TenantResolver;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Places the (single-tenant) resolver in the servlet context; must start before the listeners that use it. */
public class TenantManagerLauncher implements ServletContextListener {

	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = TenantResolver.class.getName();

	@Override
	public void contextInitialized(final ServletContextEvent event) {
		event.getServletContext().setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, new TenantResolver());
	}

	@Override
	public void contextDestroyed(final ServletContextEvent event) {
		event.getServletContext().removeAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
	}
}
