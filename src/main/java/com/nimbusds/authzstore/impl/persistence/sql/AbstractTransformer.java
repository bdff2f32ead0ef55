package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.tenants.manager.TenantManager;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.SQLDialect;

/**
 * Abstract SQL record transformer.
 */
abstract class AbstractTransformer {


	/**
	 * The SQL dialect.
	 */
	protected @MonotonicNonNull SQLDialect sqlDialect;


	/**
	 * The SQL representation of a null key.
	 */
	protected String nullKeyRep;


	/**
	 * Tracks multi-tenant mode.
	 */
	boolean isMultiTenant = false;


	/**
	 * Initialises the transformer.
	 *
	 * @param sqlDialect The SQL dialect. Must not be {@code null}.
	 */
	protected void init(final SQLDialect sqlDialect) {

		// The tenant mode is fixed at init time. A later change in TenantManager is not seen by
		// this transformer.
		isMultiTenant = TenantManager.isLoadedMultiTenant();

		assert sqlDialect != null;
		this.sqlDialect = sqlDialect;

		// Oracle stores an empty string as NULL, so "-" stands in for a null key there. Other
		// dialects use the empty string.
		nullKeyRep = "ORACLE".equals(sqlDialect.name()) ? "-" : "";
	}


	/**
	 * Helper method which checks that the value is not blank and is not
	 * the representation of a `null` key for the SQL dialect ("-" on
	 * Oracle).
	 *
	 * @param value The value to check. May be {@code null}.
	 *
	 * @return {@code true} if the value is not a representation of a
	 *         `null` key.
	 */
	protected boolean isNotNullKey(@Nullable final String value) {

		// Requires init() first, since nullKeyRep is unset before it. For example, null, "  " and
		// "" give false on every dialect, and "-" gives false only on Oracle.
		return StringUtils.isNotBlank(value) && !nullKeyRep.equals(value);
	}
}
