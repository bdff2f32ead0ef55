// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import com.nimbusds.oauth2.sdk.id.Identifier;

// An OAuth 2.0 scope (RFC 6749 section 3.3): an ordered set of scope values.
public class Scope extends LinkedHashSet<Scope.Value> {

	public static class Value extends Identifier {

		public Value(final String value) {
			super(value);
		}
	}

	public Scope() {
	}

	public Scope(final String... values) {
		for (String v: values) add(new Value(v));
	}

	public boolean add(final String value) {
		return add(new Value(value));
	}

	public List<String> toStringList() {
		List<String> list = new ArrayList<>(size());
		for (Value v: this) list.add(v.getValue());
		return list;
	}

	// The space-delimited form.
	@Override
	public String toString() {
		return String.join(" ", toStringList());
	}

	public static Scope parse(final Collection<String> values) {
		if (values == null) return null;
		Scope scope = new Scope();
		for (String v: values) scope.add(v);
		return scope;
	}

	public static Scope parse(final String s) {
		if (s == null) return null;
		Scope scope = new Scope();
		for (String v: s.trim().split("\\s+")) {
			if (!v.isEmpty()) scope.add(v);
		}
		return scope;
	}
}
