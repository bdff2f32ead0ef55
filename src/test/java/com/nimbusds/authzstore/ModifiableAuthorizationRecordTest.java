/*
 * Checks the JSON form of ModifiableAuthorizationRecord, which adds rft, rti and uat to the
 * Authorization fields. Also checks that updateTimestamps fills in an issue date only when none is
 * set.
 */
package com.nimbusds.authzstore;

import static org.junit.Assert.*;

import com.nimbusds.oauth2.sdk.ParseException;

import java.time.Instant;

import net.minidev.json.JSONValue;

import org.junit.Test;

public class ModifiableAuthorizationRecordTest {

	@Test
	public void everyFieldRoundTripsAndBadJSONIsRejected() throws Exception {
		// lng is true here, unlike in AuthorizationTest, so both boolean values get a round trip.
		String json = "{" + AuthorizationTest.BASE + ",\"lng\":true,\"rft\":\"rt-value\",\"rti\":1700000100,\"uat\":1700000200}";
		ModifiableAuthorizationRecord rec = ModifiableAuthorizationRecord.parse(json);
		assertEquals(JSONValue.parse(json), JSONValue.parse(rec.toJSONString()));
		assertEquals(rec, ModifiableAuthorizationRecord.parse(rec.toJSONObject()));
		assertEquals(Instant.ofEpochSecond(1700000100L), rec.getRefreshTokenIssueDate());
		assertEquals(Instant.ofEpochSecond(1700000200L), rec.getUpdateDate());

		// Both 0 and -1 are read as no date for rti and uat.
		ModifiableAuthorizationRecord unset = ModifiableAuthorizationRecord.parse("{\"sub\":\"alice\",\"cid\":\"c1\",\"rti\":0,\"uat\":-1}");
		assertNull(unset.getRefreshTokenIssueDate());
		assertNull(unset.getUpdateDate());

		// The bad cases are a missing sub or cid and a wrong JSON type for each added field.
		for (String bad : new String[]{"{\"cid\":\"c1\"}", "{\"sub\":\"alice\"}", "{\"sub\":\"alice\",\"cid\":\"c1\",\"rft\":1}",
			"{\"sub\":\"alice\",\"cid\":\"c1\",\"rti\":\"now\"}", "{\"sub\":\"alice\",\"cid\":\"c1\",\"uat\":true}"}) {
			assertThrows(bad, ParseException.class, () -> ModifiableAuthorizationRecord.parse(bad));
		}
	}

	@Test
	public void newRecordIsIssuedWhenItsTimestampsAreUpdated() throws Exception {
		ModifiableAuthorizationRecord rec = ModifiableAuthorizationRecord.parse("{\"sub\":\"alice\",\"cid\":\"c1\"}");
		// On a record with no iat, updateTimestamps(null) sets both the issue and the update date.
		rec.updateTimestamps(null);
		assertNotNull(rec.getIssueDate());
		assertNotNull(rec.getUpdateDate());

		ModifiableAuthorizationRecord issued = ModifiableAuthorizationRecord.parse("{\"sub\":\"alice\",\"cid\":\"c1\",\"iat\":1700000000}");
		issued.updateTimestamps(null);
		// An iat that is already set is kept.
		assertEquals(Instant.ofEpochSecond(1700000000L), issued.getIssueDate());
	}
}
