// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.id;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Audience extends Identifier {

	public Audience(final String value) {
		super(value);
	}

	public List<Audience> toSingleAudienceList() {
		return Collections.singletonList(this);
	}

	public static List<String> toStringList(final List<Audience> audList) {
		if (audList == null) return null;
		List<String> list = new ArrayList<>(audList.size());
		for (Audience aud: audList) list.add(aud.getValue());
		return list;
	}

	public static List<Audience> create(final List<String> values) {
		if (values == null) return null;
		List<Audience> list = new ArrayList<>(values.size());
		for (String v: values) list.add(new Audience(v));
		return list;
	}

	public static List<Audience> create(final String... values) {
		return values != null ? create(Arrays.asList(values)) : null;
	}
}
