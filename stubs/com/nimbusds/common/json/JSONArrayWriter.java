// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minidev.json.JSONAware;

/** Streams the consumed items as a JSON array, optionally without duplicates. */
public class JSONArrayWriter<T> implements Consumer<T> {

	private final Writer writer;

	private final Set<T> seen;

	private boolean first = true;

	public JSONArrayWriter(final Writer writer) {
		this(writer, false);
	}

	public JSONArrayWriter(final Writer writer, final boolean noDuplicates) {
		this.writer = writer;
		seen = noDuplicates ? new HashSet<>() : null;
	}

	public void writeStart() {
		write("[");
	}

	@Override
	public void accept(final T item) {
		if (seen != null && ! seen.add(item)) {
			return;
		}
		write((first ? "" : ",") + toJSONString(item));
		first = false;
	}

	public void writeEnd() {
		write("]");
		try {
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The JSON of an item: its own if JSON-aware, else its string value. */
	protected String toJSONString(final T item) {
		return item instanceof JSONAware ? ((JSONAware) item).toJSONString() : JSON.toJSON(item.toString());
	}

	private void write(final String s) {
		try {
			writer.write(s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
