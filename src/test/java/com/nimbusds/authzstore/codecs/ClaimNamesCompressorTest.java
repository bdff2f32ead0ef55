/*
 * Checks that ClaimNamesCompressor replaces dictionary claim names with one compressed entry and
 * restores them. Other names pass through, and dictionary keys whose index is not an integer are
 * rejected.
 */
package com.nimbusds.authzstore.codecs;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ClaimNamesCompressorTest {

	private static Properties props(final String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void dictionaryNamesRoundTripAsBitSetOthersAsIsAndIndexMustBeInteger() {
		// The second properties override index 3, so nickname and email are in the dictionary but
		// name is not; the unrelated key is ignored.
		ClaimNamesCompressor c = new ClaimNamesCompressor(
			props("op.claims.compressionDictionary.0", "email", "op.claims.compressionDictionary.3", "name", "op.claims.compressionDictionary.70", "phone_number"),
			props("op.claims.compressionDictionary.3", "nickname", "unrelated.system.property", "x"));
		List<String> compressed = c.compress(List.of("email", "address", "nickname"));
		// Names outside the dictionary come first and keep their form; decompression lists the
		// restored names after them.
		assertEquals(List.of("address", "!CQ"), compressed);
		assertEquals(List.of("address", "email", "nickname"), c.decompress(compressed));
		// An index of 70 still round trips.
		assertEquals(List.of("phone_number"), c.decompress(c.compress(List.of("phone_number"))));
		// The no-argument compressor restores nothing from the same entry and keeps only name.
		assertEquals(List.of("name"), new ClaimNamesCompressor().decompress(List.of("name", "!CQ")));

		assertThrows(IllegalArgumentException.class, () -> new ClaimNamesCompressor(props("op.claims.compressionDictionary.x", "email"), null));
		// A non-integer index fails in either properties argument, and a null second argument is
		// allowed.
		assertThrows(IllegalArgumentException.class, () -> new ClaimNamesCompressor(new Properties(), props("op.claims.compressionDictionary.1.5", "email")));
	}
}
