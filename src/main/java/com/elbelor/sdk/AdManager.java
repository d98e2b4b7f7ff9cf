/*
 * Singleton that fetches, caches and opens interstitial ads; getInstance returns null until
 * initInstance has run. cacheInterstitial requests and parses an ad response, stores an
 * AdContainer under a placement key and counts down a per-placement latch that
 * waitForCachingFinished blocks on. openInterstitial takes a cached container if one exists,
 * validating its first ad with the server when needed, and otherwise fetches from the server,
 * handing failures to the next passback item when one remains. Both paths end in treatOpen, which
 * reports readiness and launches the interstitial activity. A static cancel timestamp makes
 * responses to requests begun before a cancel be dropped.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.PassbackController;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class AdManager {
	protected static final String TAG = "AdManager";

	public static final int RESULT_CODE_INTERSTITIAL = 200030301;
	public static final int RESULT_CODE_REWARD = 200030302;
	public static final int RESULT_CODE_PURCHASE = 200030303;
	public static final int RESULT_CODE_OPEN = 200030304;

	private static final int REQUEST_CODE_INTERSTITIAL = 200030300;

	private static AdManager instance;

	/**
	 * <p>캐싱된 광고 컨테이너를 보관하는 <b>컨테이너 맵</b>.
	 * 콘텐츠 시퀀스가 없으면 페이스먼트 문자열만으로,
	 * 있으면 "페이스먼트::콘텐츠 시퀀스" 형태의 키로 구분한다.
	 *
	 * e.g.
	 *     vp_ending_interstitial
	 *     vp_ending_interstitial::111000
	 */
	private Map<String, AdContainer> containerMap = new HashMap<String, AdContainer>();

	public static final AdDimension INTERSTITIAL_DIMENSION = AdDimension.INTERSTITIAL;

	/**
	 * Passed to sortByTargetCampaignId on each server response parsed by
	 * openInterstitialsFromServer.
	 */
	private String targetCampaignId = null;

	/**
	 * One single-count latch per placement: enterCachingProcess creates it, the cached and
	 * failed-to-cache callbacks count it down through setCachingFinished, and
	 * waitForCachingFinished awaits and then removes it; every access locks the map itself.
	 */
	private final Map<String, CountDownLatch> cacheWaiting = new HashMap<String, CountDownLatch>();

	/**
	 * Time of the last requestToCancelAllInterstitials call; static, so it applies to requests
	 * from any caller.
	 */
	private static long cancelRequestedTimestamp = 0;
	/**
	 * Milliseconds of slack: a request is dropped when it began at or before cancel time plus
	 * 1000, e.g. with a cancel at 10000 a request started at 11000 is dropped and one at 11001
	 * proceeds.
	 */
	private static final int CANCEL_TIME_ALLOWED_ERROR = 1000;

	/**
	 * Placement, ad list and screen orientation that treatOpen hands to
	 * VPInterstitialActivity.invoke.
	 */
	public static class OpenOption {
		String placement;
		ArrayList<Ad> adList;
		int orientation;

		public OpenOption(String placement, ArrayList<Ad> adList, int orientation) {
			this.adList = adList;
			this.orientation = orientation;
			this.placement = placement;
		}
	}

	private AdManager() {
	}

	/**
	 * peek, pop and put all build their keys here, so a container stored with a content sequence
	 * is found only when looked up with the same sequence.
	 */
	public static String getCacheKeyWithContentSeq(String placement, String contentSequence) {
		if (!StringUtils.isEmpty(contentSequence)) {
			return placement + "::" + contentSequence;
		} else {
			return placement;
		}
	}

	public static AdManager getInstance() {
		return instance;
	}

	static void initInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
	}

	private void openInterstitial(final Activity activity, final long beginTimestamp, final AdContainer adContainer) {
		// Drops the open when the request began before, or up to one second after, the last
		// cancel; no listener callback is sent in that case.
		if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
			VPLog.d(TAG, "onSuccess] This request was made at " + beginTimestamp
					+ " but, cancelAllInterstitials() was called at " + cancelRequestedTimestamp + "."
					+ " so ignoring this request.");
			return;
		}

		// isValidChecked is what openInterstitialsFromCache tests to skip the server validation
		// request.
		for (Ad ad : adContainer.getAdList()) {
			ad.setValidChecked(true);
		}

		// Asset caching and treatOpen run on a worker thread, in that order, so assets are cached
		// before the activity is launched.
		SdkUtils.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				adContainer.cacheAssets(activity);
				treatOpen(activity, adContainer);
			}
		});
	}

	private void openInterstitialsFromCache(final Activity activity, final String placement, final String contentSeq, final AdContainer adContainer) {
		VPLog.v(TAG, "Check Impression from LOCAL");
		final long beginTimestamp = System.currentTimeMillis();

		// Works on a copy limited to the current orientation; the cached container was already
		// removed from the map by popAdContainer.
		final AdContainer adContainerFiltered = new AdContainer(adContainer.getPlacement(), adContainer.getFilteredAdList(activity));
		final ArrayList<Ad> adList = adContainerFiltered.getAdList();

		// With a content sequence only the first filtered ad is checked: it must carry that
		// sequence, otherwise the cached ad is reported as expired.
		if (StringUtils.isNotEmpty(contentSeq)) {
			// open a specific interstitial by content sequence
			if (adList.size() != 0) {
				final Ad ad = adList.get(0);
				if (StringUtils.isSame(contentSeq, ad.getContentSeq())) {
					ad.setValidChecked(true);
					openInterstitial(activity, beginTimestamp, adContainer);
				} else {
					executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeExpiredInterstitial);
				}
			} else {
				executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeEmptyInterstitial);
			}
		} else {
			if (adList.isEmpty()) {
				executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeEmptyInterstitial);
			} else {
				final Ad ad = adList.get(0);
				// An ad already validated opens at once; otherwise the server is asked, and only a
				// body of "true", in any letter case, marks it valid and opens it.
				if (ad.isValidChecked()) {
					openInterstitial(activity, beginTimestamp, adContainerFiltered);
				} else {
					ApiManager.getInstance().getAdValidation(ad.getContentSeq(), new ResponseSimpleListener() {

						@Override
						public void onComplete(IVPHttpClient client, Response response) {
							super.onComplete(client, response);
						}

						@Override
						public void onSuccess(IVPHttpClient client, Response response) {
							String str = null;
							try {
								str = response.getBodyString();
							} catch (IOException ignored) { /* NOP */ }

							if (str == null) {
								executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeUnknown);
							} else if ("true".equalsIgnoreCase(str)) {
								ad.setValidChecked(true);
								openInterstitial(activity, beginTimestamp, adContainerFiltered);
							} else {
								executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeExpiredInterstitial);
							}
						}

						@Override
						public void onFail(IVPHttpClient client, Response response) {
							// Only the failure path checks the cancel time here; the success path
							// relies on the check inside openInterstitial.
							if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
								VPLog.d(TAG, "onFail] This request was made at " + beginTimestamp
										+ " but, cancelAllInterstitials() was called at " + cancelRequestedTimestamp + "."
										+ " so ignoring this request.");
								return;
							}

							executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeServerError);
						}
					});
				}
			}
		}
	}

	/**
	 * Each failure point hands over to the next passback network when passbackController still has
	 * items, and otherwise reports the error to the listener.
	 */
	private void openInterstitialsFromServer(final Activity activity, final String placement, final String contentSeq, final PassbackController passbackController) {
		VPLog.v(TAG, "Get Impression from Server");
		final long beginTimestamp = System.currentTimeMillis();

		ApiManager.getInstance().getAdInfo2(activity, placement, contentSeq, new ResponseSimpleListener() {

			@Override
			public void onComplete(IVPHttpClient client, Response response) {
				super.onComplete(client, response);
			}

			@Override
			public void onFail(IVPHttpClient client, Response response) {
				if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
					VPLog.d(TAG, "onFail] This request was made at " + beginTimestamp
							+ " but, cancelAllInterstitials() was called at " + cancelRequestedTimestamp + "."
							+ " so ignoring this request.");
					return;
				}
				// Got no passback items
				if (passbackController.isEmpty()) {
					executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeServerError);
				} else {
					AdAdapter.openInterstitialNext(activity, placement, passbackController);
				}
			}

			@Override
			public void onSuccess(IVPHttpClient client, Response response) {
				String str = null;
				try {
					str = response.getBodyString();
				} catch (IOException ignored) { /* NOP */ }

				// Got no body string
				if (str == null) {
					if (passbackController.isEmpty()) {
						executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeUnknown);
					} else {
						AdAdapter.openInterstitialNext(activity, placement, passbackController);
					}
					return;
				}

				// Got body string
				Impression.parseImpression(placement, str, INTERSTITIAL_DIMENSION, new Impression.CompletionListener() {
					@Override
					public void OnCompletion(Impression ret, Throwable e) {
						if (ret == null) {
							if (passbackController.isEmpty()) {
								executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeUnknown);
							} else {
								AdAdapter.openInterstitialNext(activity, placement, passbackController);
							}
							return;
						}
						// Without a content sequence ads are filtered by conditions; with one, the
						// response's list is used unfiltered.
						final boolean isNativeRequest = StringUtils.isEmpty(contentSeq);

						// prioritize target campaign
						ret.sortByTargetCampaignId(targetCampaignId);

						ArrayList<Ad> newAdList = null;

						// A VAST response becomes a one-ad list wrapping the VAST data, so the
						// same open path serves both kinds.
						if (ret.type == Impression.ResponseType.Vast) {
							// VAST interstitial
							newAdList = new ArrayList<Ad>();
							newAdList.add(new VastAd(placement, INTERSTITIAL_DIMENSION, ret.getVast()));
						} else {
							// in case of Native interstitials
							if (isNativeRequest) {
								newAdList = ret.filterAdListByConditions(activity, true);
							} else {
								newAdList = ret.getAdListWithoutFiltering();
							}

							// in case of no ad items
							if (newAdList.isEmpty()) {
								if (passbackController == null) {
									executeCallbackFailedToOpenInterstitial(activity, placement, Error.ErrorCode.VPErrorTypeEmptyInterstitial);
								} else {
									PassbackController newController = new PassbackController(ret.getPassbackItems(), ret.getBackupAdList());
									AdAdapter.openInterstitialNext(activity, placement, newController);
								}
								return;
							}
						}

						AdContainer newAdContainer = new AdContainer(placement, newAdList);
						openInterstitial(activity, beginTimestamp, newAdContainer);
					}
				});
			}
		});
	}

	/**
	 * Only records the time; requests already in flight compare their start time against it when
	 * their responses arrive.
	 */
	public static void requestToCancelAllInterstitials() {
		cancelRequestedTimestamp = System.currentTimeMillis();
	}

	/**
	 * Counts down without removing the latch, so a waiter that arrives later still finds it and
	 * returns at once; removal is left to waitForCachingFinished.
	 */
	private void setCachingFinished(String placement) {
		CountDownLatch latch = null;

		synchronized (cacheWaiting) {
			latch = cacheWaiting.get(placement);
		}

		if (latch != null) {
			latch.countDown();
		}
	}

	/** @hide */
	public void cacheInterstitial(final Context context, final String placement, final String contentSeq, final PassbackController passbackController, final Runnable cachedCallback) {
		ResponseSimpleListener responseSimpleListener = new ResponseSimpleListener() {
			@Override
			public void onSuccess(IVPHttpClient client, Response response) {
				String str = null;
				try {
					str = response.getBodyString();
				} catch (IOException ignored) { /* NOP */ }

				Impression.parseImpression(placement, str, INTERSTITIAL_DIMENSION, new Impression.CompletionListener() {
					@Override
					public void OnCompletion(Impression ret, Throwable e) {
						// check is valid
						if (ret == null || !passbackController.isInitial()) {
							if (passbackController.isEmpty()) {
								executeCallbackFailedToCacheInterstitial(placement, Error.ErrorCode.VPErrorTypeUnknown);
							} else {
								AdAdapter.cacheInterstitialNext(context, placement, passbackController);
							}
							return;
						}

						// Elbelor responses are stored only after their assets are cached on a
						// worker thread, VAST responses are stored at once without asset caching,
						// and any other type stores nothing and sends no callback.
						if (ret.type == Impression.ResponseType.Elbelor) {
							// In the case of interstitial containing none
							if (ret.getAdListWithoutFiltering().isEmpty()) {
								PassbackController newController = new PassbackController(ret.getPassbackItems(), ret.getBackupAdList());
								AdAdapter.cacheInterstitialNext(context, placement, newController);
								return;
							}

							final AdContainer adContainer = new AdContainer(placement, ret.getAdListWithoutFiltering());

							// Cache assets asynchronously
							SdkUtils.runOnWorkerThread(new Runnable() {
								@Override
								public void run() {
									// Cache assets
									adContainer.cacheAssets(context);

									// Keep the container to use it later.
									putAdContainer(placement, contentSeq, adContainer);

									// cachedCallback runs before the listener callback, and the
									// latch is counted down last, inside
									// executeCallbackToCachedInterstitial.
									if (cachedCallback != null) {
										cachedCallback.run();
									}

									executeCallbackToCachedInterstitial(placement);
								}
							});
						} else if (ret.type == Impression.ResponseType.Vast) {
							// To reuse open and download functions (i.e. openInterstitial and caching assets callback)
							// treat a VAST ad as an interstitial of Elbelor.
							VastAd vastAd = new VastAd(placement, INTERSTITIAL_DIMENSION, ret.getVast());

							final AdContainer adContainer = new AdContainer(placement, new ArrayList<Ad>());
							adContainer.getAdList().add(vastAd);

							putAdContainer(placement, contentSeq, adContainer);

							if (cachedCallback != null){
								cachedCallback.run();
							}

							executeCallbackToCachedInterstitial(placement);
						}
					}
				});
			}

			@Override
			public void onFail(IVPHttpClient client, Response response) {
				if (passbackController.isEmpty()) {
					executeCallbackFailedToCacheInterstitial(placement, Error.ErrorCode.VPErrorTypeServerError);
				} else {
					AdAdapter.cacheInterstitialNext(context, placement, passbackController);
				}
			}
		};

		ApiManager.getInstance().getAdInfo2(context, placement, contentSeq, responseSimpleListener);
	}

	/**
	 * Creates a latch only when none exists, so repeated calls before a wait share one latch and a
	 * single countdown releases every waiter.
	 */
	void enterCachingProcess(String placement) {
		synchronized(cacheWaiting) {
			if (cacheWaiting.get(placement) == null) {
				CountDownLatch latch = new CountDownLatch(1);
				cacheWaiting.put(placement, latch);
			}
		}
	}

	/**
	 * Execute callback method declared in listener
	 * onFailedToCacheInterstitial(ElbeLor elbeLor, String placement, String errorMessage)
	 * @param placement placement id
	 * @param errorCode ERROR_TYPE code
	 */
	public void executeCallbackFailedToCacheInterstitial(final String placement, final Error.ErrorCode errorCode) {
		// The listener call and latch countdown both run on the main thread; a listener exception
		// is swallowed so the countdown still happens.
		SdkUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ElbeLor elbeLor = ElbeLor.getInstance();
				ElbeLor.ElbeLorListener listener = elbeLor.getListener();

				VPLog.cp(TAG, "CALLBACK onFailedToCacheInterstitial(" + placement + ", " + errorCode.getErrorMessage() + ")");
				if (listener != null) {
					try {
						listener.onFailedToCacheInterstitial(elbeLor, placement, errorCode.getErrorMessage());
					} catch (Exception ignored) { /* NOP */ }
				}
				setCachingFinished(placement);
			}
		});
	}

	/**
	 * Execute callback method declared in listener
	 * onFailedToOpenInterstitial(ElbeLor elbeLor, String placement, String errorMessage)
	 * @param placement placement id
	 * @param errorCode ERROR_TYPE code
	 */
	public void executeCallbackFailedToOpenInterstitial(final Activity activity, final String placement, final Error.ErrorCode errorCode) {
		// For the ending placement the block flag is cleared and, on the UI thread, the activity
		// is finished unless an EndingInterstitialHandler exists and its adNotFound returns true.
		final ElbeLor elbeLor = ElbeLor.getInstance();
		if ("vp_ending_interstitial".equals(placement)) {
			ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ElbeLor.EndingInterstitialHandler handler = elbeLor.getEndingInterstitialHandler();
					final boolean treatedByHandler = handler != null && handler.adNotFound();
					if (!treatedByHandler) {
						activity.finish();
					}
				}
			});
		}

		// Unlike the cache callbacks, this listener call runs on whatever thread called the method
		// instead of being posted to the main thread.
		ElbeLor.ElbeLorListener listener = elbeLor.getListener();

		VPLog.cp(TAG, "CALLBACK onFailedToOpenInterstitial(" + placement + "," + errorCode.getErrorMessage() + ")");
		if (listener != null) {
			try {
				listener.onFailedToOpenInterstitial(elbeLor, placement, errorCode.getErrorMessage());
			} catch (Exception ignored) { /* NOP */ }
		}
	}

	public void executeCallbackToCachedInterstitial(final String placement) {
		SdkUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final ElbeLor elbeLor = ElbeLor.getInstance();

				ElbeLor.ElbeLorListener listener = elbeLor.getListener();

				VPLog.cp(TAG, "CALLBACK onCachedInterstitial(" + placement + ")");
				if (listener != null) {
					try {
						listener.onCachedInterstitial(elbeLor, placement);
					} catch (Exception ignored) { /* NOP */ }
				}

				setCachingFinished(placement);
			}
		});
	}

	public String getTargetCampaignId() {
		return targetCampaignId;
	}

	/**
	 * A cached container is removed as it is taken, so each cached result is opened at most once;
	 * without one the server is asked directly.
	 */
	public void openInterstitial(final Activity activity, final String placement, String contentSeq, PassbackController passbackController) {
		VPLog.v(TAG, "openInterstitial " + placement);

		// Retrieve ad container which is created when cacheInterstitial() is called.
		boolean hasValidAdContainer = false;
		AdContainer adContainer = popAdContainer(placement, contentSeq);
		if (adContainer != null) {
			hasValidAdContainer = true;
		}

		if (hasValidAdContainer) {
			// open from cache
			openInterstitialsFromCache(activity, placement, contentSeq, adContainer);
		} else {
			// open from server
			openInterstitialsFromServer(activity, placement, contentSeq, passbackController);
		}
	}

	public AdContainer peekAdContainer(String placement, String contentSeq) {
		String key = getCacheKeyWithContentSeq(placement, contentSeq);
		return containerMap.get(key);
	}

	public AdContainer popAdContainer(String placement, String contentSeq) {
		String key = getCacheKeyWithContentSeq(placement, contentSeq);
		// After removal, a second pop for the same key returns null until putAdContainer stores a
		// new container.
		return containerMap.remove(key);
	}

	public void putAdContainer(String placement, String contentSeq, AdContainer adContainer) {
		String key = getCacheKeyWithContentSeq(placement, contentSeq);
		// Replaces any container already stored under the same key.
		containerMap.put(key, adContainer);
	}

	public void setTargetCampaignId(String campaignId) {
		targetCampaignId = campaignId;
	}

	/**
	 * Without a BeforeOnReadyHandler the ready callback and the launch run at once, in that order.
	 * With one, both are handed to the handler along with a cancel action that reports
	 * VPErrorTypeCanceledByHandler, and beforeOnReady is called only after both are set.
	 */
	public void treatOpen(final Activity activity, final AdContainer adContainer) {
		// callback to notify an interstitial is ready to open
		final Runnable readyToOpenCallback = new Runnable() {
			@Override
			public void run() {
				VPLog.cp(TAG, "CALLBACK onReadyToOpenInterstitial(" + adContainer.getPlacement() + ")");
				final ElbeLor elbeLor = ElbeLor.getInstance();
				ElbeLor.ElbeLorListener listener = elbeLor.getListener();
				if (listener != null) {
					try {
						listener.onReadyToOpenInterstitial(elbeLor, adContainer.getPlacement());
					} catch (Exception ignored) { /* NOP */ }
				}
			}
		};

		// opens interstitial flow
		final Runnable openInterstitialRunner = new Runnable() {
			@Override
			public void run() {
				int orientation = ScreenInfo.getScreenOrientation(activity);
				OpenOption option = new OpenOption(adContainer.getPlacement(), adContainer.getAdList(), orientation);
				ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
				// Only the first ad picks the route: without a native interstitial the whole list
				// goes to VPInterstitialActivity, otherwise that first ad alone is sent as a
				// Parcelable to VPNativeInterstitialActivity.
				Ad ad = adContainer.getAdList().get(0);

				if (ad.getNativeInterstitial() == null) { //VPInterstitialActivity
					VPInterstitialActivity.invoke(activity, option);
				} else { //VPNativeInterstitial
					final Intent intent = new Intent(activity, VPNativeInterstitialActivity.class);

					final Bundle bundle = new Bundle();
					bundle.putParcelable("param_ad", (Parcelable) adContainer.getAdList().get(0));

					// SINGLE_TOP with CLEAR_TOP reuses a running VPNativeInterstitialActivity and
					// closes activities above it instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("bundle", bundle);
					activity.startActivity(intent);
				}
			}
		};

		final boolean beforeOnReadyImplemented = ElbeLor.getInstance().getBeforeOnReadyHandler() != null;

		if (!beforeOnReadyImplemented) {
			readyToOpenCallback.run();

			openInterstitialRunner.run();
		} else {
			ElbeLor.BeforeOnReadyHandler handler = ElbeLor.getInstance().getBeforeOnReadyHandler();
			handler.setContinueInvokeCallback(readyToOpenCallback, openInterstitialRunner);
			handler.setCancelCallback(new Runnable() {
				@Override
				public void run() {
					executeCallbackFailedToOpenInterstitial(activity, adContainer.getPlacement(), Error.ErrorCode.VPErrorTypeCanceledByHandler);
				}
			});
			handler.beforeOnReady(activity, adContainer.getPlacement());
		}
	}

	/**
	 * Blocks the calling thread until the placement's latch is counted down, then removes it so
	 * the next enterCachingProcess creates a fresh one; returns at once when no latch exists, and
	 * an interrupt ends the wait early but still removes the latch.
	 */
	void waitForCachingFinished(String placement) {
		CountDownLatch latch = null;

		synchronized(cacheWaiting) {
			latch = cacheWaiting.get(placement);
		}

		if (latch != null) {
			try {
				latch.await();
			} catch (InterruptedException ignored) { /* NOP */ }
			synchronized(cacheWaiting) {
				cacheWaiting.remove(placement);
			}
		}
	}
}
