// Stand-in for the AdColony SDK (com.adcolony.sdk), not served on Maven Central: the options
// AdColonyAdapter sets before configuring.
package com.adcolony.sdk;

public class AdColonyAppOptions {
	private String appVersion;
	private String userId;

	public AdColonyAppOptions setAppVersion(String appVersion) {
		this.appVersion = appVersion;
		return this;
	}

	public AdColonyAppOptions setUserID(String userId) {
		this.userId = userId;
		return this;
	}
}
