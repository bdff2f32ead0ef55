/*
 * Converts Authorization objects to and from a protobuf message holding one string in field 1. The
 * adapter turns the object into that string on write and rebuilds the object from it on read.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.Authorization;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class AuthorizationProtoAdapter$___Marshaller_91fe77175b8c301cba8ef729ad42194f7a3d060d265fdf98bf531698b1e665ea extends
		GeneratedMarshallerBase implements ProtobufTagMarshaller<Authorization> {

	private final AuthorizationProtoAdapter adapter = new AuthorizationProtoAdapter();

	@Override
	public Class<Authorization> getJavaClass() {
		return Authorization.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.Authorization";
	}


	@Override
	public Authorization read(ReadContext readContext)
			throws IOException {
		final TagReader reader = readContext.getReader();
		String f_value = null;
		boolean done = false;
		while (!done) {
			final int tag = reader.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				// Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited string; if
				// the field repeats, the last value wins.
				case 10:
					f_value = reader.readString();
					break;
				default: {
					// Unrecognised fields are skipped; reading stops when skipField returns false.
					if (!reader.skipField(tag)) {
						done = true;
					}
					break;
				}
			}
		}
		// If field 1 was missing, the adapter receives null.
		return adapter.create(f_value);

	}

	@Override
	public void write(WriteContext writeContext, Authorization authorization) throws IOException {
		final TagWriter writer = writeContext.getWriter();
		final Authorization obj = authorization;
		final String f_value = adapter.getValue(obj);
		// Field 1 is omitted for a null value, so the message is empty and read later passes null
		// to the adapter.
		if (f_value != null) {
			writer.writeString(1, f_value);
		}
	}
}
