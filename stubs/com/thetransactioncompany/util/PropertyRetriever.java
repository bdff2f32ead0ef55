// Stand-in for the maker's property utilities, written from this project's callers.
package com.thetransactioncompany.util;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/** Typed reading of required and optional properties; values are trimmed and blank counts as absent. */
public class PropertyRetriever {

	private final Properties props;

	/** If true, a system property of the same key overrides the given one. */
	private final boolean sysPropOverride;

	public PropertyRetriever(final Properties props) {
		this(props, false);
	}

	public PropertyRetriever(final Properties props, final boolean enableSysPropOverride) {
		this.props = props;
		sysPropOverride = enableSysPropOverride;
	}

	/** The properties read. */
	public Properties getProperties() {
		return props;
	}

	private String get(final String key) {
		String value = sysPropOverride ? System.getProperty(key, props.getProperty(key)) : props.getProperty(key);
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	private String getRequired(final String key)
		throws PropertyParseException {
		String value = get(key);
		if (value == null) {
			throw new PropertyParseException("Missing property", key, null);
		}
		return value;
	}

	public String getOptString(final String key, final String def) {
		String value = get(key);
		return value != null ? value : def;
	}

	public int getInt(final String key)
		throws PropertyParseException {
		String value = getRequired(key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid int value", key, value);
		}
	}

	public int getOptInt(final String key, final int def)
		throws PropertyParseException {
		return get(key) != null ? getInt(key) : def;
	}

	public long getOptLong(final String key, final long def)
		throws PropertyParseException {
		String value = get(key);
		if (value == null) {
			return def;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid long value", key, value);
		}
	}

	public boolean getOptBoolean(final String key, final boolean def)
		throws PropertyParseException {
		String value = get(key);
		if (value == null) {
			return def;
		}
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		throw new PropertyParseException("Invalid boolean value", key, value);
	}

	/** Reads a list of strings separated by spaces and / or commas. */
	public List<String> getOptStringList(final String key, final List<String> def)
		throws PropertyParseException {
		String value = get(key);
		return value != null ? Arrays.stream(value.split("[\\s,]+")).filter(s -> ! s.isEmpty()).collect(Collectors.toList()) : def;
	}
}
