package com.nimbusds.authzstore.impl.persistence.dynamodb;

/**
 * Abstract base class for transformers with TTL support.
 */
abstract class AbstractTransformerWithTTL extends AbstractTransformer {
	
	
	/**
	 * If {@code true} TTL expiration is enabled.
	 */
	boolean ttlEnabled = false;
}
