// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk.id;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.SecretKey;

import org.cryptomator.siv.SivMode;

import com.nimbusds.oauth2.sdk.id.Subject;

// Pairwise subjects (OpenID Connect Core 1.0 section 8.1) as the Base64URL-encoded AES-SIV
// (RFC 5297) encryption of the sector ID and the local subject, the latter padded to a minimum
// length with zero bytes so the ciphertext length does not reveal it.
public final class SIVAESBasedPairwiseSubjectCodec {

	private static final SivMode SIV = new SivMode();

	private final byte[] macKey;

	private final byte[] ctrKey;

	private final int padSubjectToLength;

	// The key of 256, 384 or 512 bits: its first half keys S2V, its second half CTR (RFC 5297 2.6).
	public SIVAESBasedPairwiseSubjectCodec(final SecretKey key, final int padSubjectToLength) {
		byte[] k = key.getEncoded();
		if (k.length != 32 && k.length != 48 && k.length != 64) throw new IllegalArgumentException("The AES-SIV key must be 256, 384 or 512 bits long");
		macKey = Arrays.copyOfRange(k, 0, k.length / 2);
		ctrKey = Arrays.copyOfRange(k, k.length / 2, k.length);
		this.padSubjectToLength = padSubjectToLength;
	}

	public int getPadSubjectToLength() {
		return padSubjectToLength;
	}

	public Subject encode(final SectorID sectorID, final Subject localSubject) {
		byte[] sector = sectorID.getValue().getBytes(StandardCharsets.UTF_8);
		byte[] subject = localSubject.getValue().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(sector.length);
			out.write(sector);
			out.writeInt(subject.length);
			out.write(subject);
			out.write(new byte[Math.max(0, padSubjectToLength - subject.length)]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Subject(Base64.getUrlEncoder().withoutPadding().encodeToString(SIV.encrypt(ctrKey, macKey, bytes.toByteArray())));
	}

	public Map.Entry<SectorID, Subject> decode(final Subject pairwiseSubject)
		throws InvalidPairwiseSubjectException {
		try {
			byte[] plain = SIV.decrypt(ctrKey, macKey, Base64.getUrlDecoder().decode(pairwiseSubject.getValue()));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			byte[] sector = new byte[in.readInt()];
			in.readFully(sector);
			byte[] subject = new byte[in.readInt()];
			in.readFully(subject);
			return new AbstractMap.SimpleImmutableEntry<>(new SectorID(new String(sector, StandardCharsets.UTF_8)), new Subject(new String(subject, StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new InvalidPairwiseSubjectException("Invalid pairwise subject: " + e.getMessage(), e);
		}
	}
}
