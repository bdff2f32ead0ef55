package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.SQLDialect;

/**
 * SQL field transformer. Includes the IdentifierRefreshTokenCodec-aware
 * methods for transforming to / from {@link org.jooq.Field SQL fields}.
 */
@ThreadSafe
public class ExtendedSQLFieldTransformer extends SQLFieldTransformer {


	/**
	 * Creates a new SQL field transformer.
	 *
	 * @param sqlDialect The SQL variant to use.
	 */
	public ExtendedSQLFieldTransformer(final SQLDialect sqlDialect) {

		super(sqlDialect);
	}


	/**
	 * Transforms the specified object to an uppercase string.
	 *
	 * @param o The object to transform to an upper case string. May
	 *          be {@code null}.
	 *
	 * @return The object as upper case string, {@code null} if the
	 *         input object was {@code null}.
	 */
	public static String toUpperCaseString(final Object o) {

		// A null input is passed through as null, so nullable SQL columns receive NULL rather than
		// the string "null".
		if (o == null) {
			return null;
		}

		return o.toString().toUpperCase();
	}


	/**
	 * Extracts a refresh token secret to String form.
	 *
	 * @param refreshToken The refresh token. May be {@code null}.
	 *
	 * @return The refresh token secret as string, {@code null} if the
	 *         input refresh token was {@code null}.
	 */
	public static @Nullable String toRefreshTokenSecret(final @Nullable RefreshToken refreshToken) {

		if (refreshToken == null) {
			return null;
		}

		// A refresh token that the identifier codec can't decode is not stored; the CodecException
		// is turned into a PersistenceException, aborting the write.
		try {
			return IdentifierRefreshTokenCodec.decodeSecret(refreshToken).getValue();

		} catch (CodecException e) {
			throw new PersistenceException("Invalid refresh token encoding: " + e.getMessage());
		}
	}


	/**
	 * Parses the specified string[] SQL field to a set of string
	 * values. Duplicate entries are ignored, the values are kept in
	 * the order of SQL storage.
	 *
	 * @param fieldName The SQL field name.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The set of strings, {@code null} if the SQL field was
	 *         {@code NULL}.
	 */
	@Nullable
	public Set<String> parseSQLStringCollectionToSet(final String fieldName, final RetrievedSQLRecord sqlRecord) {

		String[] vals = parseSQLStringCollection(fieldName, sqlRecord);
		if (vals == null) {
			return null;
		}

		// LinkedHashSet drops duplicates but keeps the first-seen storage order; for example, the
		// values a, b, a become a, b.
		return new LinkedHashSet<>(Arrays.asList(vals));
	}


	/**
	 * Parses the specified string[] SQL field to a scope object.
	 * Duplicate scope values are ignored, the values are kept in the
	 * order of SQL storage.
	 *
	 * @param fieldName The SQL field name.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The scope, {@code null} if the SQL field was
	 *         {@code NULL}.
	 */
	@Nullable
	public Scope parseScope(final String fieldName, final RetrievedSQLRecord sqlRecord) {

		String[] vals = parseSQLStringCollection(fieldName, sqlRecord);
		if (vals == null) {
			return null;
		}

		return new Scope(vals);
	}


	/**
	 * Parses the specified SQL field to a language tag list.
	 *
	 * @param fieldName The SQL field name.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The list of language tags, {@code null} if the SQL
	 *         field was {@code NULL}.
	 */
	@Nullable
	public List<LangTag> parseLangTagList(final String fieldName, final RetrievedSQLRecord sqlRecord) {

		String[] vals = parseSQLStringCollection(fieldName, sqlRecord);
		if (vals == null) {
			return null;
		}

		// An invalid stored language tag makes the whole record fail to load rather than being
		// skipped.
		try {
			return LangTagUtils.parseLangTagList(vals);

		} catch (LangTagException e) {
			throw new PersistenceException(e);
		}
	}
}
