/*
 * Abstract base for keys holding an optional tenant ID set once at construction; subclasses must
 * supply the JSON serialisation.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.tenants.manager.TID;

import net.minidev.json.JSONAware;

import org.checkerframework.checker.nullness.qual.Nullable;

abstract class KeyWithTenantID implements JSONAware {

	private final @Nullable TID tenantID;

	public KeyWithTenantID(final @Nullable TID tenantID) {
		this.tenantID = tenantID;
	}

	/**
	 * Returns null when the key was built without a tenant.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}
	
}
