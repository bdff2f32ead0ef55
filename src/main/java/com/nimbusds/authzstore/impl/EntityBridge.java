/*
 * Turns identifiers and actors into strings for Hibernate Search indexing, with an actor indexed
 * by the value of its subject.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Identifier;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.hibernate.search.bridge.StringBridge;

public class EntityBridge implements StringBridge {
	
	
	@Override
	public String objectToString(final @Nullable Object o) {
		
		if (o instanceof Identifier) {
			return ((Identifier) o).getValue();
		} else if (o instanceof Actor) {
			return ((Actor) o).getSubject().getValue();
		} else {
			// Any other type, null included, yields null.
			return null;
		}
	}
}
