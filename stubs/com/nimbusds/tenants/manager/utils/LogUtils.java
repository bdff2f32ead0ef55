// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager.utils;

import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

/** Log line prefixes naming the tenant; empty for the single tenant (no tenant ID). */
public final class LogUtils {

	public static String log(final TID tenantID) {
		return tenantID != null ? "[" + tenantID.getValue() + "]" : "";
	}

	public static String log(final TenantContext tenantCtx) {
		return log(tenantCtx.getTenantID());
	}

	private LogUtils() {
	}
}
