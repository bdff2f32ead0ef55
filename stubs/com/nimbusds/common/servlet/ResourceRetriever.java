// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.Logger;

/** Retrieves web application resources named by servlet context parameters. */
public final class ResourceRetriever {

	/** Loads the properties file that the servlet context parameter names (a path in the web application). */
	public static Properties getProperties(final ServletContext servletContext, final String paramName, final Logger log)
		throws IOException {

		String path = servletContext.getInitParameter(paramName);
		if (path == null || path.trim().isEmpty()) {
			throw new IOException("Missing servlet context parameter: " + paramName);
		}
		try (InputStream is = servletContext.getResourceAsStream(path.trim())) {
			if (is == null) {
				throw new FileNotFoundException("Resource not found: " + path);
			}
			Properties props = new Properties();
			props.load(is);
			log.info("Loaded {} properties from {} (servlet context parameter {})", props.size(), path, paramName);
			return props;
		}
	}

	private ResourceRetriever() {
	}
}
