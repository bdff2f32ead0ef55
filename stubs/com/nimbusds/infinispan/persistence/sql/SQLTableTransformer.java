// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql;

import java.util.List;

/** Upgrades an existing table. */
public interface SQLTableTransformer {

	/** The statements that bring a table with the given columns up to date, empty if none. */
	List<String> getTransformTableStatements(List<String> columnNames);
}
