package com.nimbusds.authzstore.impl.persistence.sql;

/**
 * Data type for storing collections.
 */
public enum CollectionDataType {
	
	
	/**
	 * Array data type.
	 */
	ARRAY,
	
	
	/**
	 * JSON data type.
	 */
	JSON
}
