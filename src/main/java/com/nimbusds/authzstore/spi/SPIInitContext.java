package com.nimbusds.authzstore.spi;

import com.nimbusds.openid.connect.provider.spi.InitContext;

import javax.servlet.ServletContext;

/**
 * The context that the codec plug-ins are initialised with.
 */
public class SPIInitContext implements InitContext {


	/**
	 * The servlet context.
	 */
	private final ServletContext servletContext;


	/**
	 * Creates a new SPI initialisation context.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 */
	public SPIInitContext(final ServletContext servletContext) {
		this.servletContext = servletContext;
	}


	/**
	 * Returns the servlet context, e.g. to read a plug-in's
	 * configuration resource.
	 *
	 * @return The servlet context.
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}
}
