/*
 * Mutable holder of the settings and references used to show a playable video ad fullscreen.
 * Fields are public and are set and read directly, with zero or null marking an unset value where
 * a field note says so.
 */
package com.elbelor.sdk;

import android.content.Context;

import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;

import java.lang.ref.WeakReference;

/**
 * Contains data which is necessary to present playable video ad as fullscreen dialog type.
 */
public class VideoInterstitialInfo {
	public String 		videoUrl;
	public String		landingUrl;
	public String		rewardName;
	public String 		contentSeq;
	public LinearAd 	linearAd;
	public String 		vastErrorUri;
	public boolean 		startMuted;
	public String		placement;
	public String		videoWatchAsk;		// invalid if null
	public boolean 		blockBackKey;
	public boolean 		rotationLocked;
	public int 			rotatedAngle = 0;
	public PlayerView 	playerView;
	public int 			skipAfter = 0;		// invalid if 0
	public int 			rewardAmount = 0;	// invalid if 0
	public String		vastAdId;
	public boolean		closeOnComplete = true;
	public boolean		closeOnAbort = false;
	public boolean		closeOnCancel = false;
	public boolean		isDownload = false;
	
	/**
	 * Views, the context and the listeners are held through weak references, so this holder does
	 * not keep them alive, and get() can return null once they are collected.
	 */
	public WeakReference<MraidView>				mraidViewRef;
	public WeakReference<Context>				contextFromRef;
	public WeakReference<VPAdView.VideoListener>	videoDisplayListenerRef;
	public WeakReference<VideoAdListener>		videoAdListenerRef;
}
