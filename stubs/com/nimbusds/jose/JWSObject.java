// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;

/** JWS object in compact serialisation (RFC 7515 section 7.1). */
public class JWSObject {

	private final JWSHeader header;

	private final Payload payload;

	private final String signingInput;

	private Base64URL signature;

	protected JWSObject(final JWSHeader header, final Payload payload) {
		this.header = header;
		this.payload = payload;
		this.signingInput = header.toBase64URL() + "." + Base64URL.encode(payload.toBytes());
	}

	/** Parses a compact JWS from its three parts. */
	protected JWSObject(final String s)
		throws ParseException {
		Base64URL[] parts = split(s, 3);
		this.header = JWSHeader.parse(parts[0]);
		this.payload = new Payload(parts[1].decode());
		this.signingInput = parts[0] + "." + parts[1];
		this.signature = parts[2];
	}

	static Base64URL[] split(final String s, final int count)
		throws ParseException {
		String[] parts = s.split("\\.", -1);
		if (parts.length != count) throw new ParseException("Expected " + count + " dot-separated parts, found " + parts.length, 0);
		Base64URL[] b64 = new Base64URL[count];
		for (int i = 0; i < count; i++) b64[i] = new Base64URL(parts[i]);
		return b64;
	}

	public JWSHeader getHeader() {
		return header;
	}

	public Payload getPayload() {
		return payload;
	}

	/**
	 * The library throws IllegalStateException when the object is already signed and checks that
	 * the signer supports the header's algorithm; this stub does neither and signs again freely.
	 */
	public synchronized void sign(final JWSSigner signer)
		throws JOSEException {
		signature = signer.sign(header, signingInput.getBytes(StandardCharsets.US_ASCII));
	}

	public synchronized boolean verify(final JWSVerifier verifier)
		throws JOSEException {
		if (signature == null) throw new IllegalStateException("The JWS object is not signed");
		return verifier.verify(header, signingInput.getBytes(StandardCharsets.US_ASCII), signature);
	}

	public synchronized String serialize() {
		if (signature == null) throw new IllegalStateException("The JWS object must be signed");
		return signingInput + "." + signature;
	}
}
