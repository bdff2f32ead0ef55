// Stand-in for the maker's property utilities, written from this project's callers.
package com.thetransactioncompany.util;

import java.util.Properties;

/** Property filters. */
public final class PropertyFilter {

	/** Returns the properties whose keys start with the prefix, keys unchanged. */
	public static Properties filterWithPrefix(final String prefix, final Properties props) {
		Properties filtered = new Properties();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				filtered.setProperty(key, props.getProperty(key));
			}
		}
		return filtered;
	}

	private PropertyFilter() {
	}
}
