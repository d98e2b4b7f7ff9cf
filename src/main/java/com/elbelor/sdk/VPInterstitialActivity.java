/*
 * Shows a queue of ads full screen, one at a time. invoke keeps an open option in
 * ActivityMetadataManager and passes only its index in the intent. onCreate or onNewIntent pops
 * that option into adList and placement, and createFirstAdView renders the head of the list as
 * either a VAST video with a companion view or a plain interstitial. Each close, from the view's
 * callback or the back key, goes through executeClose, which drops the head and then shows the
 * next ad or reports the interstitial closed and finishes. While an ad is shown, the second ad is
 * validated if needed and its assets are cached in the background.
 */
package com.elbelor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdDisplayOptions;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.vast.Vast;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.ui.layout.ViewIdConstants;
import com.elbelor.sdk.util.ActivityMetadataManager;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public final class VPInterstitialActivity extends Activity {
	private static final String TAG = "VPInterstitialActivity";
	
	/**
	 * Key for the metadata index in both the intent extras and the saved state; a value of -1
	 * passed to generateAdList means no option is loaded.
	 */
	private static final String PARAM_METADATA_INDEX = "metadataIndex";
	
	public static final String INTERSTITIAL_CUSTOM_ACTION = "app_close";
	public static final String INTERSTITIAL_CUSTOM_ACTION_PARAM_ENDING_DELAY = "ending_delay";
	
	/**
	 * Root layout created in onCreate; each ad rebuild removes all of its children before adding
	 * new views.
	 */
	private RelativeLayout contentLayout;
	/**
	 * View for the head ad; clearAdView destroys it and a new VPAdView replaces it each time an ad
	 * is shown.
	 */
	private VPAdView adView;
	/**
	 * Set only for VAST ads; clearAdView does not touch it, so it stays until removeAllViews runs
	 * on the next rebuild.
	 */
	private VPAdView companionAdView;
	
	private String placement;
	/**
	 * Same list object held by the OpenOption it came from; index 0 is the ad on screen and is
	 * removed by executeClose, and validation callbacks may later remove the ad at index 1.
	 */
	@Nullable private ArrayList<Ad> adList;
	
	// Kills the process when the app's signing certificate does not match the expected one
	private void verifySignature() {
		// Only the first signing certificate is hashed; any throwable, including a failure reading
		// the package info, goes to the caller unchanged through rethrow.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (1961694519 != pi.signatures[0].hashCode()) {
				Process.killProcess(Process.myPid());
				int crash = 0 / 0;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * The option object itself never goes into the intent: putMetadata keeps it and returns an
	 * index that onCreate or onNewIntent turns back into it. With CLEAR_TOP and SINGLE_TOP, an
	 * instance already on top gets the new index through onNewIntent instead of a second instance
	 * being started.
	 */
	public static void invoke(Context context, AdManager.OpenOption openOption) {
		Intent intent = new Intent(context, VPInterstitialActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(PARAM_METADATA_INDEX, ActivityMetadataManager.putMetadata(VPInterstitialActivity.class, openOption));
		if (!(context instanceof Activity)) {
			// A non-activity context needs a new task to start an activity
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Runs Impression.cacheAssets on an AsyncTask worker thread and ignores its result; the
	 * anonymous task holds a reference to this activity until it ends.
	 */
	private void cacheAssetsAsync(final Ad ad) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				Impression.cacheAssets(VPInterstitialActivity.this, ad);
				return null;
			}
		}.execute();
	}
	
	/**
	 * Prefetches the second ad before replacing the view. An ad that is already validated is
	 * cached at once. Otherwise the server is asked: a body of "true", in any case, leads to
	 * caching, while any other body or a failed request removes that ad from the queue. If reading
	 * the body throws, the ad stays queued but is not cached.
	 */
	private void createInterstitialView(Ad ad) {
		Ad nextAd = null;
		
		if (adList != null && adList.size() >= 2) {
			nextAd = adList.get(1);
		}
		
		if (nextAd != null) {
			if (nextAd.isValidChecked()) {
				cacheAssetsAsync(nextAd);
			} else {
				final Ad finalNextAd = nextAd;
				ApiManager.getInstance().getAdValidationAsync(nextAd.getContentSeq(), new ResponseSimpleListener() {
					@Override
					public void onFail(IVPHttpClient client, Response response) {
						adList.remove(finalNextAd);
					}
					
					@Override
					public void onSuccess(IVPHttpClient client, Response response) {
						try {
							if ("true".equalsIgnoreCase(response.getBodyString())) {
								cacheAssetsAsync(finalNextAd);
							} else {
								adList.remove(finalNextAd);
							}
						} catch (IOException e) { }
					}
				});
			}
		}
		
		// Kept hidden until the listener's onLoaded makes it visible, so a partly loaded ad is not
		// shown.
		contentLayout.setVisibility(View.INVISIBLE);
		
		// The previous view is destroyed, not just detached, before the layout is emptied.
		clearAdView();
		contentLayout.removeAllViews();
		adView = new VPAdView(this);
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		contentLayout.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		AdDisplayOptions options = new AdDisplayOptions.Builder()
				.width(FrameLayout.LayoutParams.MATCH_PARENT)
				.height(FrameLayout.LayoutParams.MATCH_PARENT)
				.build();
		
		// executeClose runs first and either shows the next ad or finishes. The ending handler is
		// then told for placement "vp_ending_interstitial" after every ad close, including one
		// that is followed by another ad.
		adView.load(ad, options, new VPAdView.Listener() {
			@Override
			public void onClosed() {
				executeClose();
				
				if ("vp_ending_interstitial".equals(placement)) {
					ElbeLor.EndingInterstitialHandler handler = ElbeLor.getInstance().getEndingInterstitialHandler();
					if (handler != null) {
						handler.onClosed();
					}
				}
			}
			
			@Override
			public void onLoaded() {
				contentLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Event results from the view are passed to treatInterstitialResult, whose return value is
		// ignored here.
		adView.setEventResultListener(new VPAdView.OnEventResultListener() {
			@Override
			public void onEventResult(int resultCode, Intent intent) {
				treatInterstitialResult(resultCode, intent);
			}
		});
	}
	
	/**
	 * Puts the video in adView and a companion view beneath it. The companion starts GONE with a
	 * height of 0, and it is laid out below the view with id ID_VP_AD_VIEW and aligned to the
	 * parent's bottom, so once shown it takes the space left under the video.
	 */
	private void createVastAdView(Vast vast) {
		contentLayout.setVisibility(View.INVISIBLE);
		
		clearAdView();
		contentLayout.removeAllViews();
		adView = new VPAdView(this);
		// Black behind the video, while plain interstitials use a transparent background.
		contentLayout.setBackgroundColor(Color.BLACK);
		contentLayout.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		companionAdView = new VPAdView(this);
		companionAdView.setId(ViewIdConstants.ID_VP_AD_COMPANION_VIEW);
		companionAdView.setBackgroundColor(Color.WHITE);
		companionAdView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams companionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 0);
		companionLayoutParams.addRule(RelativeLayout.BELOW, ViewIdConstants.ID_VP_AD_VIEW);
		companionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		contentLayout.addView(companionAdView, companionLayoutParams);
		AdDisplayOptions companionInterstitialOptions = new AdDisplayOptions.Builder().width(FrameLayout.LayoutParams.MATCH_PARENT).build();
		// The companion's own load and close callbacks only toggle its visibility.
		adView.addCompanionAdView(companionAdView, AdDimension.INTERSTITIAL, companionInterstitialOptions, new VPAdView.Listener() {
			@Override
			public void onLoaded() {
				companionAdView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onClosed() {
				companionAdView.setVisibility(View.GONE);
			}
		});
		
		AdDisplayOptions options = new AdDisplayOptions.Builder()
		.width(FrameLayout.LayoutParams.MATCH_PARENT)
		.height(FrameLayout.LayoutParams.MATCH_PARENT)
		.build();
		
		// Same close path as plain interstitials: the queue advances, then the ending handler is
		// told.
		adView.load(vast, options, new VPAdView.Listener() {
			@Override
			public void onClosed() {
				executeClose();
				
				if ("vp_ending_interstitial".equals(placement)) {
					ElbeLor.EndingInterstitialHandler handler = ElbeLor.getInstance().getEndingInterstitialHandler();
					if (handler != null) {
						handler.onClosed();
					}
				}
			}
			
			@Override
			public void onLoaded() {
				contentLayout.setVisibility(View.VISIBLE);
				
				// With a companion, the video is shrunk to wrap content at the top so the
				// companion fills the rest. Without one, the video fills the layout and the
				// companion stays gone.
				if (adView.hasInterstitialCompanionAd()) {
					companionAdView.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					videoViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					adView.setLayoutParams(videoViewLayoutParams);
				} else {
					companionAdView.setVisibility(View.GONE);
					RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					adView.setLayoutParams(videoViewLayoutParams);
				}
			}
		});
		
		adView.setEventResultListener(new VPAdView.OnEventResultListener() {
			@Override
			public void onEventResult(int resultCode, Intent intent) {
				treatInterstitialResult(resultCode, intent);
			}
		});
	}
	
	/**
	 * Maps result codes to listener callbacks. Exceptions from the callbacks are swallowed, and
	 * the result is always true.
	 */
	private static boolean treatInterstitialResult(int resultCode, Intent data) {
		ElbeLor vp = ElbeLor.getInstance();
		ElbeLor.ElbeLorListener listener = vp.getListener();
		
		// This read is outside the try, so a null intent throws to the caller instead of being
		// swallowed.
		String location = data.getStringExtra("location");
		
		try {
			switch (resultCode) {
				case AdManager.RESULT_CODE_REWARD:
					// The reward log line is written even when the reward list is missing, but the
					// listener is called only when the list is present.
					VPLog.cp(TAG, "CALLBACK onRequestedReward(" + location + ")");
					ArrayList<VPReward> rewards = data.getParcelableArrayListExtra("rewards");
					if (rewards != null) {
						for (VPReward reward : rewards)
							VPLog.cp(TAG, "\t\t" + reward.toString());
	
						if (listener != null) {
							listener.onRequestedReward(vp, location, rewards);
						}
					}
					break;
				case AdManager.RESULT_CODE_PURCHASE:
					// A missing purchase skips both the log and the callback.
					VPPurchase purchase = data.getParcelableExtra("purchase");
					if (purchase != null) {
						VPLog.cp(TAG, "CALLBACK onRequestedPurchase(" + location + ")");
						VPLog.cp(TAG, "\t\t" + purchase.toString());
						
						if (listener != null) {
							listener.onRequestedPurchase(vp, location, purchase);
						}
					}
					break;
				case AdManager.RESULT_CODE_INTERSTITIAL:
					VPLog.cp(TAG, "CALLBACK onClosedInterstitial(" + location + ")");
					// The closed state is recorded in the core before the listener hears of it.
					ElbeLorCore.setInterstitialClosed(location);
					
					if (listener != null) {
						listener.onClosedInterstitial(vp, location);
					}
					break;
				case AdManager.RESULT_CODE_OPEN:
					String url = data.getStringExtra("url");
					VPLog.cp(TAG, "CALLBACK onRequestedOpen(" + location + ", " + url + ")");
					
					if (listener != null) {
						listener.onRequestedOpen(vp, location, url);
					}
					break;
				default:
					VPLog.w(TAG, "onActivityResult UNKNOWN");
					break;
			}
		} catch (Exception e) { }
        
		return true;
	}
	
	/**
	 * The old list is cleared in place before it is replaced, and placement is reset. If the index
	 * is negative or the stored object is not an OpenOption, adList stays as that empty list (or
	 * null), so canCreateAdView fails. For example, with index -1, placement is null and the list
	 * is empty, so onCreate finishes.
	 */
	private void generateAdList(int metadataIndex) {
		if (adList != null) {
			adList.clear();
		}
		
		placement = null;
		
		if (metadataIndex >= 0) {
			Object option = ActivityMetadataManager.popMetadata(getClass(), metadataIndex);
			
			if (option instanceof AdManager.OpenOption) {
				AdManager.OpenOption interstitialOption = (AdManager.OpenOption) option;
				placement = interstitialOption.placement;
				adList = interstitialOption.adList;
				
				// VAST ads pin the current orientation when the activity cannot rotate.
				// SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices use NOSENSOR
				// instead.
				if (adList.get(0) instanceof VastAd) {
					if (!SdkUtils.isActivityOrientationChangable(this)) {
						if (Build.VERSION.SDK_INT >= 18) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					}
				} else {
					// Non-VAST ads use the orientation carried by the option.
					setRequestedOrientation(interstitialOption.orientation);
				}
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		verifySignature();
		
		super.onCreate(savedInstanceState);
		
		// Bundle.getInt without a default returns 0 for a missing key. If state was saved with no
		// index because the list was empty, this test still passes, the second read returns -1,
		// and the activity finishes with an empty list.
		if (savedInstanceState != null && savedInstanceState.getInt(PARAM_METADATA_INDEX) >= 0) {
			generateAdList(savedInstanceState.getInt(PARAM_METADATA_INDEX, -1));
		} else {
			// Relies on the intent having extras, which invoke always adds.
			generateAdList(getIntent().getExtras().getInt(PARAM_METADATA_INDEX, -1));
		}
		
		// Checked before any window setup, so a missing core or an empty list finishes the
		// activity without showing anything.
		if (!canCreateAdView()) {
			finish();
			return;
		}
		
		// The window feature must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		contentLayout = new RelativeLayout(this);
		setContentView(contentLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		createFirstAdView();
		
		// Takes the open animations from the theme, then lets the theme's windowAnimationStyle
		// override them. Any failure falls back to 0 for both, which means no transition
		// animation.
		int enterAnim = 0, exitAnim = 0;
        try {
            int[] attrs = new int[] { android.R.attr.windowAnimationStyle, android.R.attr.activityOpenEnterAnimation, android.R.attr.activityOpenExitAnimation };

            TypedArray ta = getTheme().obtainStyledAttributes(attrs);

            int styleAnim = ta.getResourceId(0, 0);
            
            enterAnim = ta.getResourceId(1, 0);
            exitAnim = ta.getResourceId(2, 0);
            
            ta.recycle();
            
            attrs = new int[] { android.R.attr.activityOpenEnterAnimation, android.R.attr.activityOpenExitAnimation };
            
            ta = getTheme().obtainStyledAttributes(styleAnim, attrs);
            
            enterAnim = ta.getResourceId(0, enterAnim);
            exitAnim = ta.getResourceId(1, exitAnim);
                       
            ta.recycle();
        } catch (Exception e) {
            enterAnim = 0;
            exitAnim = 0;
        }
        overridePendingTransition(enterAnim, exitAnim);
	}
	
	/**
	 * Called by the view close listeners and by the back key. For example, with two queued ads the
	 * first close shows the second, and the second close empties the list, reports
	 * RESULT_CODE_INTERSTITIAL with placement, and finishes.
	 */
	public void executeClose() {
		if (adList != null && !adList.isEmpty()) {
			adList.remove(0);
		}
		
		if (adList != null && !adList.isEmpty()) {
			VPLog.v(TAG, "executeClose show next");
			createFirstAdView();
		} else {
			VPLog.v(TAG, "executeClose");
			Intent closeIntent = new Intent();
			closeIntent.putExtra("location", placement);
			treatInterstitialResult(AdManager.RESULT_CODE_INTERSTITIAL, closeIntent);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the ad unless the head ad blocks the back key; a null or empty list also
		// closes. The ending handler's onBackPressed runs only when a close happened.
		if (adList == null || adList.isEmpty() || adList.get(0) == null || adList.get(0).isBlockBackKey() == false) {
			executeClose();
			
			if ("vp_ending_interstitial".equals(placement)) {
				ElbeLor.EndingInterstitialHandler handler = ElbeLor.getInstance().getEndingInterstitialHandler();
				if (handler != null) {
					handler.onBackPressed();
				}
			}
		}
	}
	
	/**
	 * Detaches, destroys, and nulls the view, so further calls do nothing until a new view is
	 * made.
	 */
	private void clearAdView() {
		if (adView != null) {
			ViewGroup parent = (ViewGroup) adView.getParent();
			if (parent != null) {
				parent.removeView(adView);
			}
			adView.destroy();
			adView = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores a new OpenOption with the remaining list, the placement, and the current
		// requested orientation, and saves only its index. Nothing is saved for an empty list, so
		// a restore finishes the activity.
		if (adList != null && !adList.isEmpty()) {
			outState.putInt(PARAM_METADATA_INDEX, ActivityMetadataManager.putMetadata(VPInterstitialActivity.class, new AdManager.OpenOption(placement, adList, getRequestedOrientation())));
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		VPLog.v(TAG, "onRestoreInstanceState");
	}
	
	@Override
	protected void onDestroy() {
		VPLog.v(TAG, "onDestroy");
		// Only adView is destroyed here; the companion view is left to the layout.
		clearAdView();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		// Forwards memory pressure to the current ad view, if there is one.
		super.onLowMemory();
		if (adView != null) {
			adView.onLowMemory();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The list and placement are replaced, then the head of the new list is shown in place of
		// the current view.
		generateAdList(intent.getExtras().getInt(PARAM_METADATA_INDEX, -1));
		// If the new list is empty, createFirstAdView does nothing.
		createFirstAdView();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to VPAdView's static handler together with this activity.
		VPAdView.onPause(this, false);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the resume to VPAdView's static handler together with this activity.
		VPAdView.onResume(this);
	}
	
	/**
	 * Needs both the SDK core and at least one queued ad.
	 */
	private boolean canCreateAdView() {
		if (getCore() == null) {
			VPLog.v(TAG, "vpc is null");
			return false;
		}
		
		if (adList == null || adList.isEmpty()) {
			VPLog.v(TAG, "ad is null");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Picks the view type from the head ad: VastAd goes to the video layout and anything else to
	 * the plain interstitial.
	 */
	private void createFirstAdView() {
		if (adList == null || adList.isEmpty()) {
			return;
		}
		
		Ad adInfo = adList.get(0);
		if (adInfo instanceof VastAd) {
			createVastAdView(((VastAd) adInfo).getVastObject());
		} else {
			createInterstitialView(adInfo);
		}
	}
	
	/**
	 * Reads the close animations the same way onCreate reads the open ones.
	 * overridePendingTransition is called right after super.finish so that it applies to this
	 * exit.
	 */
	@Override
	public void finish() {
		int enterAnim = 0;
      int exitAnim = 0;
      try {
          int[] attrs = new int[] { android.R.attr.windowAnimationStyle, android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation };

          TypedArray ta = getTheme().obtainStyledAttributes(attrs);

          int styleAnim = ta.getResourceId(0, 0);

          enterAnim = ta.getResourceId(1, 0);
          exitAnim = ta.getResourceId(2, 0);

          ta.recycle();

          attrs = new int[] { android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation };

          ta = getTheme().obtainStyledAttributes(styleAnim, attrs);

          enterAnim = ta.getResourceId(0, enterAnim);
          exitAnim = ta.getResourceId(1, exitAnim);

          ta.recycle();
      } catch (Exception e) {
          enterAnim = 0;
          exitAnim = 0;
      }
		super.finish();
		overridePendingTransition(enterAnim, exitAnim);
	}
	
	private ElbeLorCore getCore() {
		return ElbeLor.getInstance().getCore();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Tells the SDK singleton this activity has started.
		ElbeLor.getInstance().onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Tells the SDK singleton this activity has stopped.
		ElbeLor.getInstance().onStop(this);
	}
	
	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
