/*
 * Keeps non-null Instant timestamps and reports the latest, re-sorting the list on each query so
 * out-of-order additions are handled.
 */
package com.nimbusds.authzstore.impl.revocation;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class OrderedTimestampList {


	/**
	 * The timestamps.
	 */
	private final List<Instant> list = new LinkedList<>();
	
	
	public void add(final Instant nanoTimestamp) {
		
		// Nulls are dropped, so sorting never meets a null element.
		if (nanoTimestamp != null)
			list.add(nanoTimestamp);
	}
	
	
	public Instant getMostRecentTimestamp() {
		
		if (list.isEmpty()) {
			return null;
		} else {
			Collections.sort(list);
			return list.get(list.size() - 1); // most recent
		}
	}
	
	
	public boolean isBeforeMostRecentTimestamp(final Instant otherTimestamp) {
	
		if (list.isEmpty()) {
			return false;
		}
		
		if (otherTimestamp == null) {
			// Checked after emptiness, so null with an empty list yields false.
			return true; // the other time is older than no time
		}
		
		// Strict comparison, so an instant equal to the latest yields false.
		return otherTimestamp.isBefore(getMostRecentTimestamp());
	}
}
