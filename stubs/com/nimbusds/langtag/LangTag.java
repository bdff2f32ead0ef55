// Stand-in for the maker's language tag library, written from this project's callers.
package com.nimbusds.langtag;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

/** Language tag (RFC 5646 section 2.1), in the case conventions of section 2.1.1; irregular grandfathered tags are not accepted. */
public final class LangTag implements Serializable {

	private static final long serialVersionUID = 1L;

	/** language [-script] [-region] *(-variant) *(-extension) [-privateuse], or privateuse alone. */
	private static final Pattern SYNTAX = Pattern.compile(
		"(?:(?:[a-z]{2,3}(?:-[a-z]{3}){0,3}|[a-z]{4,8})(?:-[a-z]{4})?(?:-(?:[a-z]{2}|[0-9]{3}))?" +
		"(?:-(?:[a-z0-9]{5,8}|[0-9][a-z0-9]{3}))*(?:-[a-wyz0-9](?:-[a-z0-9]{2,8})+)*(?:-x(?:-[a-z0-9]{1,8})+)?" +
		"|x(?:-[a-z0-9]{1,8})+)", Pattern.CASE_INSENSITIVE);

	private final String tag;

	private LangTag(final String tag) {
		this.tag = tag;
	}

	public static LangTag parse(final String s)
		throws LangTagException {
		if (s == null || ! SYNTAX.matcher(s).matches()) throw new LangTagException("Invalid language tag: " + s);
		StringBuilder sb = new StringBuilder();
		boolean afterSingleton = false;
		String[] subtags = s.split("-");
		for (int i = 0; i < subtags.length; i++) {
			String t = subtags[i].toLowerCase(Locale.ROOT);
			afterSingleton |= t.length() == 1;
			if (i > 0 && ! afterSingleton && t.length() == 2) {
				t = t.toUpperCase(Locale.ROOT); // region
			} else if (i > 0 && ! afterSingleton && t.length() == 4 && Character.isLetter(t.charAt(0))) {
				t = Character.toUpperCase(t.charAt(0)) + t.substring(1); // script
			}
			sb.append(i > 0 ? "-" : "").append(t);
		}
		return new LangTag(sb.toString());
	}

	@Override
	public String toString() {
		return tag;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof LangTag && tag.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}
}
