// Stand-in for the maker's language tag library, written from this project's callers.
package com.nimbusds.langtag;

/** Invalid language tag. */
public class LangTagException extends Exception {

	private static final long serialVersionUID = 1L;

	public LangTagException(final String message) {
		super(message);
	}
}
