package com.elbelor.sdk;

/**
 * Listener that is called for ad-related events
 */
public interface AdListener {

	/**
	 * @param adContainer Container with AdList
	 */
	public void adPrepared(AdContainer adContainer);

	public void adNotFound();
}
