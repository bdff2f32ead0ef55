// Stand-in for the maker's property utilities, written from this project's callers.
package com.thetransactioncompany.util;

/** A missing or invalid property. */
public class PropertyParseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String propertyKey;

	public PropertyParseException(final String message, final String propertyKey, final String propertyValue) {
		super(message);
		this.propertyKey = propertyKey;
	}

	public String getPropertyKey() {
		return propertyKey;
	}
}
