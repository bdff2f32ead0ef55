package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Expended token key with optional tenant ID.
 */
@Immutable
public final class ExpendedTokenKeyWithTID extends CompoundKeyWithTID {


	/**
	 * The expended token key.
	 */
	private final ExpendedTokenKey key;


	/**
	 * Creates a new expended token key with optional tenant ID.
	 *
	 * @param key      The expended token key. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public ExpendedTokenKeyWithTID(final ExpendedTokenKey key, final @Nullable TID tenantID) {
		super(tenantID);
		this.key = key;
	}


	/**
	 * Returns the expended token key.
	 *
	 * @return The expended token key.
	 */
	public ExpendedTokenKey getKey() {
		return key;
	}


	/**
	 * Returns the key as a JSON array: the key, then the tenant ID if
	 * set.
	 *
	 * @return The JSON array string.
	 */
	@Override
	public String toJSONString() {
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(key.getValue());
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}
		return jsonArray.toJSONString();
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof ExpendedTokenKeyWithTID && key.equals(((ExpendedTokenKeyWithTID) o).key)
			&& Objects.equals(getTenantID(), ((ExpendedTokenKeyWithTID) o).getTenantID());
	}


	@Override
	public int hashCode() {
		return Objects.hash(key, getTenantID());
	}
}
