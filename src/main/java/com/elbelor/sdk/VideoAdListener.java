package com.elbelor.sdk;

import android.app.Activity;

/**
 * Callbacks for the outcome of a playable video ad. The CANCEL_REASON_* codes run from 0 to 3 and
 * are passed as the reason argument.
 */
public interface VideoAdListener {
	/**
	 * String forms of the cancel reasons, matched by name: unknown, network disconnected and
	 * invalid ad. CANCEL_REASON_CANCELED_DURING_PLAY has no string form here. onCanceled lists
	 * only codes 0 to 2 because it is never invoked for a video aborted while playing.
	 */
	public static final String	EXCEPTION_MESSAGE_VIDEO_CANCELED = "VIDEO_CANCELED";
	public static final String	EXCEPTION_MESSAGE_VIDEO_INVALID_AD = "VIDEO_INVALID_AD";
	public static final String	EXCEPTION_MESSAGE_VIDEO_NETWORK_DISCONNECTED = "VIDEO_NETWORK_DISCONNECTED";
	public static final String	EXCEPTION_MESSAGE_VIDEO_UNKNOWN = "VIDEO_UNKNOWN";
	
	/**
	 * Reason value of {@link VideoAdListener#onCanceled(String, Activity, int)} and
	 * {@link VideoAdListener#onAborted(String, int, int)} when the reason of
	 * cancellation is unknown.
	 */
	public static final int	CANCEL_REASON_UNKNOWN = 0;
	
	/**
	 * Reason value of {@link VideoAdListener#onCanceled(String, Activity, int)} and
	 * {@link VideoAdListener#onAborted(String, int, int)} when the reason of
	 * cancellation is network disconnection.
	 */
	public static final int	CANCEL_REASON_NETWORK_DISCONNECTED = 1;
	
	/**
	 * Reason value of {@link VideoAdListener#onCanceled(String, Activity, int)} and
	 * {@link VideoAdListener#onAborted(String, int, int)} when the reason of
	 * cancellation is invalid VAST playable video.
	 */
	public static final int	CANCEL_REASON_INVALID_AD = 2;
	
	/**
	 * Reason value of {@link VideoAdListener#onCanceled(String, Activity, int)} and
	 * {@link VideoAdListener#onAborted(String, int, int)} when the reason of
	 * cancellation is due to user's request while playing video. For example,
	 * when a user clicked 'Skip' button, this value will be passed.
	 */
	public static final int	CANCEL_REASON_CANCELED_DURING_PLAY = 3;
	
	/**
	 * Called when a playable video ad is completed to watch successfully.
	 * 
	 * @param placement	The placement string which has passed when the corresponded
	 *           		ad request has made by invoking one of the displayBanner or
	 *           		displayInterstitial method.
	 * @param rewardName	Name of reward when the user watches a video completely
	 *              	without skipping/aborting/canceling. Note that this
	 *              	can be {@code null} if the callback has called after
	 *              	the playable video is canceled.
	 */
	public void onCompletedWatching(String placement, String rewardName);
	
	/**
	 * Called when a playable video ad is aborted to watch completely because
	 * error occurred or the player or user canceled to watch it.
	 * 
	 * @param placement	The placement string which has passed when the corresponded
	 *           		ad request has made by invoking one of the displayBanner or
	 *           		displayInterstitial method.
	 * @param skipAfter	The setting of a corresponded ad about the minimum required
	 *             	time for the user to watch this video to make it valid.
	 *             	This will be passed in seconds.
	 * @param elapsedTime	Totally elapsed playing time of a corresponded playable video.
	 *               	This will be passed in milliseconds.
	 */
	public void onAborted(String placement, int skipAfter, int elapsedTime);
	
	/**
	 * Called when a playable video ad an user tries to watch is canceled because
	 * of server response, client-side error or internet disconnection. Note that,
	 * this method is never invoked if a playable video is aborted while playing.
	 * 
	 * @param placement	The placement string which has passed when the corresponded
	 *           		ad request has made by invoking one of the displayBanner or
	 *           		displayInterstitial method.
	 * @param activityContext	The Activity instance which is used as a context to
	 *                      	present the playable video ad to the user. You can
	 *                      	start a new Activity on top of this activity to
	 *                      	display an alert.
	 * @param reason	the reason should be one of the following constants:
	 *                          {@link VideoAdListener#CANCEL_REASON_UNKNOWN},
	 *                          {@link VideoAdListener#CANCEL_REASON_NETWORK_DISCONNECTED},
	 *                          {@link VideoAdListener#CANCEL_REASON_INVALID_AD}.
	 */
	public void onCanceled(String placement, Activity activityContext, int reason);
}
