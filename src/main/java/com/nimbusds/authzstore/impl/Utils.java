package com.nimbusds.authzstore.impl;

import com.nimbusds.common.json.JSON;
import com.nimbusds.langtag.LangTag;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility methods.
 */
public class Utils {
	
	
	/**
	 * Converts a collection to a string array. {@code null} elements are
	 * skipped.
	 *
	 * @param col The collection to convert, {@code null} if not
	 *            specified.
	 *
	 * @return The string array, empty array if the collection is empty
	 *         or {@code null}.
	 */
	public static String[] collectionToStringArray(final @Nullable Collection<?> col) {
		
		if (col == null) {
			// A null collection yields an empty array rather than null, so callers can iterate the
			// result directly.
			return new String[0];
		}
		
		List<String> list = new ArrayList<>();
		
		for (Object el: col) {
			
			// Null elements are dropped, so the array can be shorter than the collection. For
			// example, [a, null, b] becomes {"a","b"}.
			if (el == null) {
				continue;
			}
			
			list.add(el.toString());
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	
	/**
	 * Encodes language tags to a string.
	 *
	 * @param langTags The language tags, {@code null} if not specified.
	 *
	 * @return The encoded string, {@code null} if language tags are not
	 *         specified.
	 */
	@Nullable
	public static String encodeToString(final @Nullable List<LangTag> langTags) {
		
		// Both null and empty lists give null rather than an empty string.
		if (CollectionUtils.isEmpty(langTags)) {
			return null;
		}
		
		StringBuilder output = new StringBuilder();
		
		for (LangTag tag: langTags) {
			
			if (output.length() > 0) {
				// Tags are separated by single spaces. For example, en and de-CH give "en de-CH".
				output.append(' ');
			}
			
			output.append(tag.toString());
		}
		
		return output.toString();
	}
	
	
	/**
	 * Encodes an object to a string.
	 *
	 * @param value The object value.
	 *
	 * @return The encoded string, {@code null} if the object value is
	 *         {@code null}.
	 */
	@Nullable
	public static String encodeToString(final @Nullable Object value) {
		
		if (value == null) {
			return null;
		}
		
		return value.toString();
	}
	
	
	/**
	 * Encodes a JSON object to a string.
	 *
	 * @param jsonObject The JSON object, {@code null} if not specified.
	 *
	 * @return The encoded string, {@code null} if the JSON object is
	 *         not specified or empty.
	 */
	@Nullable
	public static String encodeToString(final @Nullable JSONObject jsonObject) {
		
		// An empty JSON object encodes to null, the same as an absent one.
		if (MapUtils.isEmpty(jsonObject)) {
			return null;
		}
		
		return JSON.toJSON(jsonObject);
	}
	
	
	/**
	 * Truncates the specified instant to whole seconds.
	 *
	 * @param instant The instant, {@code null} if none.
	 *
	 * @return The truncated instant, {@code null} if none.
	 */
	@Nullable
	public static Instant withSecondPrecision(final @Nullable Instant instant) {
		
		return instant != null ? instant.truncatedTo(ChronoUnit.SECONDS) : null;
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private Utils() {}
}
