package com.nimbusds.authzstore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The log4j loggers of the authorisation store.
 */
public final class Loggers {


	/**
	 * The main logger, for start-up, configuration and shutdown.
	 */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");


	/**
	 * The authorisation store operations logger.
	 */
	public static final Logger AUTHZ_STORE_LOG = LogManager.getLogger("AUTHZ_STORE");


	/**
	 * Prevents public instantiation.
	 */
	private Loggers() {}
}
