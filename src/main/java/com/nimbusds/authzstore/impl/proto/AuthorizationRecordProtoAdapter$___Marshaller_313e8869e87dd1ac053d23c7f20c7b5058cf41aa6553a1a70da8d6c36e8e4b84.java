/*
 * Converts AuthorizationRecord objects to and from a protobuf message with a single string field,
 * number 1. The adapter produces that string on write and rebuilds the record from it on read, so
 * it alone decides the string's content.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.AuthorizationRecord;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class AuthorizationRecordProtoAdapter$___Marshaller_313e8869e87dd1ac053d23c7f20c7b5058cf41aa6553a1a70da8d6c36e8e4b84 extends
		GeneratedMarshallerBase implements ProtobufTagMarshaller<AuthorizationRecord> {

	private final AuthorizationRecordProtoAdapter adapter = new AuthorizationRecordProtoAdapter();

	@Override
	public Class<AuthorizationRecord> getJavaClass() {
		return AuthorizationRecord.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.AuthorizationRecord";
	}


	@Override
	public AuthorizationRecord read(ReadContext readContext)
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
				// Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited string; a
				// repeated field 1 leaves the last value.
				case 10:
					f_value = reader.readString();
					break;
				default: {
					// Other fields are skipped; reading ends when skipField returns false.
					if (!reader.skipField(tag)) {
						done = true;
					}
					break;
				}
			}
		}
		// f_value remains null if field 1 never appeared, and goes to the adapter unchanged.
		return adapter.create(f_value);

	}

	@Override
	public void write(WriteContext writeContext, AuthorizationRecord authorizationRecord) throws IOException {
		final TagWriter writer = writeContext.getWriter();
		final AuthorizationRecord obj = authorizationRecord;
		final String f_value = adapter.getValue(obj);
		// A null value is not written, leaving an empty message that read turns back into a null
		// f_value.
		if (f_value != null) {
			writer.writeString(1, f_value);
		}
	}
}
