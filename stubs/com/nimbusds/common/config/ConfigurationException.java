// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.config;

/** Unchecked configuration exception. */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(final String message) {
		super(message);
	}

	public ConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
