// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.id;

import java.util.Objects;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import net.minidev.json.JSONObject;

// An actor (RFC 8693 section 4.1 "act" claim), identified by its subject.
public final class Actor {

	private final Subject subject;

	public Actor(final Subject subject) {
		this.subject = Objects.requireNonNull(subject);
	}

	public Subject getSubject() {
		return subject;
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		return o;
	}

	// Parses the "act" member of the given object, null if none.
	public static Actor parseTopLevel(final JSONObject o)
		throws ParseException {
		if (!o.containsKey("act")) return null;
		return new Actor(new Subject(JSONObjectUtils.getString(JSONObjectUtils.getJSONObject(o, "act"), "sub")));
	}

	@Override
	public String toString() {
		return toJSONObject().toJSONString();
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Actor && subject.equals(((Actor) o).subject);
	}

	@Override
	public int hashCode() {
		return subject.hashCode();
	}
}
