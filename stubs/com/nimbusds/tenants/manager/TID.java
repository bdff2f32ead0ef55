// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;

/** Tenant identifier. */
public final class TID implements JSONAware {

	private final String value;

	public TID(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(value);
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof TID && value.equals(((TID) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
