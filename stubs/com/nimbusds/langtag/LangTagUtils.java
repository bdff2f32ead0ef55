// Stand-in for the maker's language tag library, written from this project's callers.
package com.nimbusds.langtag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Language tag list utilities; a {@code null} list gives {@code null}. */
public final class LangTagUtils {

	public static List<String> toStringList(final List<LangTag> langTags) {
		if (langTags == null) return null;
		List<String> out = new ArrayList<>(langTags.size());
		for (LangTag tag: langTags) out.add(tag.toString());
		return out;
	}

	public static List<LangTag> parseLangTagList(final List<String> values)
		throws LangTagException {
		if (values == null) return null;
		List<LangTag> out = new ArrayList<>(values.size());
		for (String s: values) out.add(LangTag.parse(s));
		return out;
	}

	public static List<LangTag> parseLangTagList(final String... values)
		throws LangTagException {
		return values == null ? null : parseLangTagList(Arrays.asList(values));
	}

	private LangTagUtils() {}
}
