package com.nimbusds.authzstore.codecs;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualLinkedHashBidiMap;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Claim names compressor and decompressor.
 */
public class ClaimNamesCompressor implements com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor {

	
	/**
	 * The optional properties prefix for the compression dictionary.
	 * All dictionary entries are prefix with this key.
	 */
	static final String OPTIONAL_PROPERTIES_PREFIX = "op.claims.compressionDictionary.";


	/**
	 * Extracts and parses all optional compression dictionary properties
	 * from the specified claim names compressor properties.
	 *
	 * @param props The properties. May be {@code null} or empty.
	 *
	 * @return The extracted dictionary properties.
	 */
	static Properties extractCompressionDictionaryProperties(@Nullable final Properties props) {

		final Properties dict = new Properties();

		if (props == null || props.isEmpty()) {
			return dict;
		}

		// Only prefixed keys are copied, so unrelated system properties never reach the parser,
		// which rejects non-integer keys.
		for (String key: props.stringPropertyNames()) {
			if (key.startsWith(OPTIONAL_PROPERTIES_PREFIX)) {
				dict.setProperty(key, props.getProperty(key));
			}
		}

		return dict;
	}


	/**
	 * Parses and validates all entries in the specified compression
	 * dictionary properties, which optionally have a prefix as specified
	 * by {@link #OPTIONAL_PROPERTIES_PREFIX}.
	 *
	 * @param props The properties. May be {@code null} or empty.
	 *
	 * @return The parsed compression dictionary.
	 *
	 * @throws CodecException If a compression dictionary entry is
	 *                        invalid.
	 */
	static BidiMap<String, Integer> parseCompressionDictionary(@Nullable final Properties props) throws CodecException {

		BidiMap<String, Integer> map = new DualLinkedHashBidiMap<>();

		if (props == null || props.isEmpty()) {
			return map;
		}

		for (String key: props.stringPropertyNames()) {

			final String claimName = props.getProperty(key);

			// Unprefixed keys are also accepted and parsed as indexes.
			if (key.startsWith(OPTIONAL_PROPERTIES_PREFIX)) {
				key = key.substring(OPTIONAL_PROPERTIES_PREFIX.length());
			}

			final int index;
			try {
				index = Integer.parseInt(key, 10);
			} catch (NumberFormatException e) {
				throw new CodecException("Claim name compression index not an integer: " + key);
			}

			// The map is keyed by claim name and the index must be unique. If two names share an
			// index, the BidiMap keeps only one, chosen by property iteration order. A negative
			// index parses here but fails later in BitSet.set.
			map.put(claimName, index);
		}

		return map;
	}


	/**
	 * The compression dictionary.
	 */
	private final BidiMap<String, Integer> compressionDictionary;


	/**
	 * Creates a new claim names compressor and decompressor with an empty
	 * compression dictionary.
	 */
	ClaimNamesCompressor() {
		this(new Properties(), new Properties());
	}


	/**
	 * Creates a new claim names compressor and decompressor with the
	 * specified file-specific and system-specific properties that may
	 * include an optional compression dictionary with 0-based integer
	 * indexes, mapped to the claim names being compressed. The index
	 * keys in the claim names compressor properties must be prefixed with
	 * {@link #OPTIONAL_PROPERTIES_PREFIX}.
	 *
	 * <p>System-specific entries overwrite any existing file-specific
	 * entries.
	 *
	 * <p>Example properties file entries:
	 *
	 * <pre>
	 * op.claims.compressionDictionary.0 = sub
	 * op.claims.compressionDictionary.1 = sid
	 * op.claims.compressionDictionary.2 = client_id
	 * op.claims.compressionDictionary.3 = iat
	 * op.claims.compressionDictionary.4 = exp
	 * ...
	 * op.claims.compressionDictionary.31 = preferred_username
	 * ...
	 * op.claims.compressionDictionary.63 = department
	 * ...
	 * op.claims.compressionDictionary.127 = organization
	 * </pre>
	 *
	 * @param fileProps Configuration properties from a file. Must not be
	 *                  {@code null}, may be empty.
	 * @param sysProps  System-specific contextual configuration
	 *                  properties. May be {@code null} or empty.
	 */
	public ClaimNamesCompressor(final Properties fileProps, final Properties sysProps) {

		final Properties props = new Properties();
		props.putAll(fileProps);
		// System entries are added after file entries, so on the same key the system value wins.
		props.putAll(extractCompressionDictionaryProperties(sysProps));

		final BidiMap<String,Integer> compressionDictionary;

		try {
			compressionDictionary = parseCompressionDictionary(props);
		} catch (CodecException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		this.compressionDictionary = compressionDictionary;
	}


	/**
	 * Converts the specified claim names for compact JWT encoding. The 
	 * claim names listed in the compression dictionary are replaced by a 
	 * bit sequence, with the bit representing the index in the compression 
	 * dictionary. Any claim names not present in the compression 
	 * dictionary are output as-is.
	 *
	 * @param claimNames The claim names. Must not be {@code null}.
	 *
	 * @return The prepared claim names.
	 */
	List<String> compress(final Collection<String> claimNames) {

		final List<String> output = new LinkedList<>();
		final BitSet bitSet = new BitSet();

		for (final String claimName: claimNames) {

			if (compressionDictionary.containsKey(claimName)) {
				// Each dictionary claim becomes a single bit. For example, indexes 0 and 3 set
				// byte 0x09, which is output as "!CQ".
				bitSet.set(compressionDictionary.get(claimName));
			} else {
				output.add(claimName);
			}
		}

		// The bit set is appended after all as-is names, so decompress returns names in a
		// different order than given. Any item starting with "!" is read back as a bit set.
		if (! bitSet.isEmpty()) {
			// Add the binary compressed claims at the end with a
			// marker (!) prefix
			output.add("!" + Base64URL.encode(bitSet.toByteArray()));
		}

		return output;
	}


	/**
	 * Converts the specified claim names that were compact-encoded into
	 * a JWT. All claim names, both names and compressed bit sequence,
	 * are converted into an uncompressed list.
	 *
	 * @param list The compacted claim names. Must not be {@code null},
	 *             may be empty.
	 *
	 * @return The uncompressed claim names, empty list if none.
	 */
	@Nullable List<String> decompress(final List<String> list) {

		final List<String> output = new LinkedList<>();

		for (final String item: list) {
			if (item.startsWith("!")) {
				// Base64Url encoded bit set of compression dictionary indexes
				final Base64URL base64URL = new Base64URL(item.substring(1));
				final BitSet bitSet = BitSet.valueOf(base64URL.decode());
				// Set bits with no dictionary entry are dropped, so decoding with a different
				// dictionary loses or changes names.
				for (int i=0; i < bitSet.size(); i++) {
					if (bitSet.get(i)) {
						final String claimName = compressionDictionary.getKey(i);
						if (claimName != null) {
							output.add(claimName);
						}
					}
				}
			} else {
				// As-is
				output.add(item);
			}
		}

		return output;
	}


	/**
	 * Caches this claim names compressor into the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		// The fully qualified class name is the attribute key that from() looks up.
		tenantCtx.setAttribute(ClaimNamesCompressor.class.getName(), this);
	}


	/**
	 * Gets a claim names compressor from the specified tenant context.
	 * Creates it on the fly if none cached in the context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The claim names compressor.
	 */
	public static ClaimNamesCompressor from(final TenantContext tenantCtx) {

		final ClaimNamesCompressor compressor = tenantCtx.getAttribute(ClaimNamesCompressor.class.getName(), ClaimNamesCompressor.class);

		if (compressor != null) {
			return compressor;
		}

		// A compressor built here is not cached, so each call without a cached one rebuilds it
		// from the tenant properties.
		return new ClaimNamesCompressor(new Properties(), tenantCtx.getTenantProperties());
	}
}
