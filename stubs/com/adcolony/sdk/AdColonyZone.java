// Stand-in for the AdColony SDK (com.adcolony.sdk), not served on Maven Central: the zone a
// request was made for.
package com.adcolony.sdk;

public class AdColonyZone {
	final String zoneId;

	AdColonyZone(String zoneId) {
		this.zoneId = zoneId;
	}
}
