package com.nimbusds.authzstore.impl.persistence.dynamodb;

/**
 * Abstract base class for transformers.
 */
abstract class AbstractTransformer {


	/**
	 * If {@code true} the data model is multi-tenant.
	 */
	protected boolean isMultiTenant = false;
}
