// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The store's loggers. */
public final class Loggers {

	/** The main logger (configuration and start). */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");

	private Loggers() {
	}
}
