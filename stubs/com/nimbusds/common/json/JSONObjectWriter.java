// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minidev.json.JSONAware;

/** Streams the consumed items as the members of a JSON object, keyed by an extractor. */
public class JSONObjectWriter<T> implements Consumer<T> {

	private final Writer writer;

	private final Function<T, String> keyExtractor;

	private boolean first = true;

	public JSONObjectWriter(final Writer writer, final Function<T, String> keyExtractor) {
		this.writer = writer;
		this.keyExtractor = keyExtractor;
	}

	public void writeStart() {
		write("{");
	}

	@Override
	public void accept(final T item) {
		write((first ? "" : ",") + JSON.toJSON(keyExtractor.apply(item)) + ":"
			+ (item instanceof JSONAware ? ((JSONAware) item).toJSONString() : JSON.toJSON(item.toString())));
		first = false;
	}

	public void writeEnd() {
		write("}");
		try {
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write(final String s) {
		try {
			writer.write(s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
