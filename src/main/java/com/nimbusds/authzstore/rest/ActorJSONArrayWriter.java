package com.nimbusds.authzstore.rest;

import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.oauth2.sdk.id.Actor;

import java.io.Writer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Streams actors as a JSON array of their JSON objects, skipping
 * authorisations without an actor.
 */
public class ActorJSONArrayWriter extends JSONArrayWriter<Actor> {


	/**
	 * Creates a new actor JSON array writer.
	 *
	 * @param writer       The writer to stream to. Must not be
	 *                     {@code null}.
	 * @param noDuplicates If {@code true} duplicate actors are skipped.
	 */
	public ActorJSONArrayWriter(final Writer writer, final boolean noDuplicates) {
		super(writer, noDuplicates);
	}


	@Override
	public void accept(final @Nullable Actor actor) {
		if (actor != null) {
			super.accept(actor);
		}
	}


	@Override
	protected String toJSONString(final Actor actor) {
		return actor.toJSONObject().toJSONString();
	}
}
