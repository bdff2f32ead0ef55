// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager.keys;

import com.nimbusds.tenants.manager.TID;

import net.minidev.json.JSONAware;

/** Base of compound cache keys carrying an optional tenant ID; subclasses give the JSON form. */
public abstract class CompoundKeyWithTID implements JSONAware {

	private final TID tenantID;

	protected CompoundKeyWithTID(final TID tenantID) {
		this.tenantID = tenantID;
	}

	/** The tenant ID, {@code null} if none. */
	public TID getTenantID() {
		return tenantID;
	}

	/** The JSON form of the key. */
	@Override
	public String toString() {
		return toJSONString();
	}
}
