// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.config;

/** A configuration that can log itself. */
public interface LoggableConfiguration {

	void log();
}
