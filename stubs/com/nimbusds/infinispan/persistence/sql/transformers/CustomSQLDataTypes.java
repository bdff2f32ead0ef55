// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql.transformers;

import org.jooq.DataType;
import org.jooq.impl.SQLDataType;

/** SQL data types for binding. */
public final class CustomSQLDataTypes {

	/** SQL Server NVARCHAR, which keeps non-ASCII text. */
	public static final DataType<String> SQLSERVER_NVARCHAR = SQLDataType.NVARCHAR;

	private CustomSQLDataTypes() {
	}
}
