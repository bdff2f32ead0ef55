package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.id.Subject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject appender.
 */
public interface SubjectAppender {


	/**
	 * Appends the specified subject.
	 *
	 * @param subject The subject to append, may be {@code null}.
	 */
	void append(final @Nullable Subject subject);
}
