package com.elbelor.sdk.ad.vast;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Sends VAST tracking requests and opens click-throughs. URLs may hold the macros [CACHEBUSTING],
 * [CONTENTPLAYHEAD] (HH:MM:SS.mmm) and [ERRORCODE].
 */
public final class VastUtils {
	private static final String TAG = "VastUtils";
	private static final Random random = new Random();

	private VastUtils() {
	}

	private static String expand(String url, int errorCode, int pos) {
		String playhead = String.format(Locale.US, "%02d:%02d:%02d.%03d", pos / 3600000, pos / 60000 % 60, pos / 1000 % 60, pos % 1000);
		return url.replace("[CACHEBUSTING]", String.format(Locale.US, "%08d", random.nextInt(100000000)))
				.replace("[CONTENTPLAYHEAD]", Uri.encode(playhead))
				.replace("[ERRORCODE]", String.valueOf(errorCode));
	}

	private static void send(String url, int errorCode, int pos) {
		if (StringUtils.isNotEmpty(url)) {
			String expanded = expand(url, errorCode, pos);
			VPLog.v(TAG, "tracking " + expanded);
			VPHttpClient.Get(expanded, null, null, null, true, 0);
		}
	}

	private static boolean open(Context context, String url) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			VPLog.w(TAG, "no activity for " + url);
			return false;
		}
	}

	/**
	 * Sends the click trackings and opens the ClickThrough URL. False when there is none to open.
	 */
	public static boolean openClickThrough(Context context, LinearAd linearAd, int pos) {
		if (linearAd == null) {
			return false;
		}
		for (String url : linearAd.clickTrackings) {
			send(url, 0, pos);
		}
		return open(context, linearAd.clickThrough);
	}

	public static boolean openClickThrough(Context context, ComplexAd complexAd, int pos) {
		if (complexAd == null) {
			return false;
		}
		for (String url : complexAd.clickTrackings) {
			send(url, 0, pos);
		}
		return open(context, complexAd.clickThrough);
	}

	/**
	 * Sends every tracking of the linear ad for the event. A null ad (no VAST) sends nothing.
	 */
	public static void sendTrackingEvent(Context context, LinearAd linearAd, Tracking.Event event, int pos) {
		if (linearAd == null) {
			return;
		}
		for (Tracking tracking : linearAd.trackings) {
			if (tracking.event == event) {
				send(tracking.uri, 0, pos);
			}
		}
	}

	/**
	 * Impression and ViewableImpression of the ad and of each wrapper it came through, each sent
	 * once.
	 */
	public static void sendTrackingEvent(Context context, VideoAd videoAd, Tracking.Event event, int pos) {
		if (videoAd == null) {
			return;
		}
		List<VideoAd> ads = new ArrayList<>();
		ads.add(videoAd);
		if (videoAd.wrapperEntries != null) {
			ads.addAll(videoAd.wrapperEntries);
		}
		for (VideoAd ad : ads) {
			Tracking tracking = event == Tracking.Event.Impression ? ad.impressionTracking
					: event == Tracking.Event.ViewableImpression ? ad.viewableImpressionTracking : null;
			if (tracking != null && !tracking.sent) {
				tracking.sent = true;
				send(tracking.uri, 0, pos);
			}
		}
	}

	public static void sendTrackingError(Context context, String errorUri, int code, int pos) {
		send(errorUri, code, pos);
	}
}
