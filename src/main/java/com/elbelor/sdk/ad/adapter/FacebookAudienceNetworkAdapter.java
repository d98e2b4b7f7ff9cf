/*
 * Connects Facebook Audience Network banners and interstitials to the SDK's adapter contract, with
 * one adapter instance holding state across calls. Interstitials live in a map keyed by the
 * original placement from the moment a load starts until the ad is dismissed or fails. The cache
 * path reports a finished load through AdManager and AdAdapterSelector, while the open path either
 * shows a stored ad or loads a new one and shows it at once. Failures hand control to
 * cacheInterstitialNext or openInterstitialNext. Banner requests move to the main thread, allow
 * one banner per Context through a weak-reference list, and return an Ad whose AdViewRepresenter
 * places and tears down the Facebook AdView.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.Error.ErrorCode;
import com.elbelor.sdk.VPAdView;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.AdViewRepresenter;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FacebookAudienceNetworkAdapter extends AdAdapter {
    /**
     * Keyed by original placement, not the network placement. An entry is present while its ad is
     * loading or loaded, which is what blocks a second cache or open for the same placement.
     */
    private Map<String, InterstitialAd> interstitialAdMap = new HashMap<>();
    /**
     * Contexts that currently hold a banner request or a shown banner. They are held weakly so the
     * list does not keep an Activity alive.
     */
    private List<WeakReference<Context>> bannerContextList = new ArrayList<>();

    private void addHoldedBannerContext(Context context) {
        bannerContextList.add(new WeakReference<>(context));
    }

    /**
     * Dropping the entry lets the next cache or open for this placement start a fresh load.
     */
    private void cleanUp(String originalPlacement) {
        interstitialAdMap.remove(originalPlacement);
    }

    /**
     * Matches by identity (==), so two distinct Context objects never count as the same. A cleared
     * reference yields null and only matches a null context.
     */
    private boolean existsHoldedBannerContext(Context context) {
        boolean exists = false;

        for (WeakReference<Context> c : bannerContextList) {
            if (c.get() == context) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    private void removeHoldedBannerContext(Context context) {
        for (WeakReference<Context> c : bannerContextList) {
            if (c.get() == context) {
                // The loop stops right after removing, because continuing a for-each over a list
                // just modified would throw ConcurrentModificationException.
                bannerContextList.remove(c);
                break;
            }
        }
    }

    @Override
    public void cacheInterstitial(final Context context, final PassbackItem currentItem, @NonNull final PassbackController passbackController) {
        Looper looper = Looper.myLooper();
        // A thread with no looper, or any looper other than the main one, re-posts this same call
        // to the main thread and returns. The map check and ad creation below therefore run on the
        // main thread.
        if (looper == null || !looper.equals(Looper.getMainLooper())) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cacheInterstitial(context, currentItem, passbackController);
                }
            });
            return;
        }

        final ElbeLor vp = ElbeLor.getInstance();
        final ElbeLor.ElbeLorListener listener = vp.getListener();
        final String placement = currentItem.getPlacement();
        final String originalPlacement = currentItem.getOriginalPlacement();

        // An existing entry, whether still loading or already loaded, makes the request fail with
        // CachedInterstitialExists instead of starting a second load.
        if (StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement)) {
            AdManager.getInstance().executeCallbackFailedToCacheInterstitial(originalPlacement, ErrorCode.VPErrorTypeCachedInterstitialExists);
            return;
        }

        // The ad is built with the network placement but stored under the original placement,
        // which every callback and lookup uses as its key.
        InterstitialAd interstitialAd = new InterstitialAd(context, placement);
        interstitialAdMap.put(originalPlacement, interstitialAd);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                if (listener != null) {
                    try {
                        listener.onReadyToOpenInterstitial(vp, originalPlacement);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                if (listener != null) {
                    try {
                        listener.onClosedInterstitial(vp, originalPlacement);
                    } catch (Exception ignored) {
                    }
                }

                // Removing the entry after dismissal is what allows this placement to be cached
                // again.
                cleanUp(originalPlacement);
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError error) {
                // The next item is tried first, and only then is the failed entry removed.
                cacheInterstitialNext(context, originalPlacement, passbackController);

                cleanUp(originalPlacement);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // The entry stays in the map, so hasCachedInterstitial and openInterstitial can
                // find this loaded ad later.
                AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(originalPlacement, FacebookAudienceNetworkAdapter.this);

                AdManager.getInstance().executeCallbackToCachedInterstitial(originalPlacement);
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    public boolean hasCachedInterstitial(String originalPlacement, String placement) {
        // This is true only for a non-empty key whose ad has finished loading. An entry that is
        // still loading gives false.
        return StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement) && interstitialAdMap.get(originalPlacement).isAdLoaded();
    }

    @Override
    public void openInterstitial(final Activity activity, final PassbackItem currentItem, @NonNull final PassbackController passbackController) {
        Looper looper = Looper.myLooper();
        // Like cacheInterstitial, this re-posts itself to the main thread when called from any
        // other thread.
        if (looper == null || !looper.equals(Looper.getMainLooper())) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    openInterstitial(activity, currentItem, passbackController);
                }
            });
            return;
        }

        final ElbeLor vp = ElbeLor.getInstance();
        final ElbeLor.ElbeLorListener listener = vp.getListener();
        final String originalPlacement = currentItem.getOriginalPlacement();

        // A stored ad is shown if loaded, and its events then arrive through the listener set when
        // it was cached. If it is still loading, RequestedTooSoon is reported. In both cases the
        // method returns without starting a new load.
        if (StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement)) {
            InterstitialAd interstitialAd = interstitialAdMap.get(originalPlacement);
            if (interstitialAd != null) {
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                } else {
                    /* The ad for this placement is still loading. */
                    if (listener != null) {
                        try {
                            listener.onFailedToOpenInterstitial(vp, originalPlacement, ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
                        } catch (Exception ignored) {
                        }
                    }
                }
                // If the key maps to null, this return is skipped and a fresh load runs below.
                return;
            }
        }

        String placement = currentItem.getPlacement();
        // With nothing stored, the ad is created with the Activity and is shown as soon as it
        // loads.
        final InterstitialAd interstitialAd = new InterstitialAd(activity, placement);
        interstitialAdMap.put(originalPlacement, interstitialAd);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            // This is left empty because on this path readiness is reported in onAdLoaded, just
            // before show.
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                if (listener != null) {
                    try {
                        listener.onClosedInterstitial(vp, originalPlacement);
                    } catch (Exception ignored) {
                    }
                }

                cleanUp(originalPlacement);
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError error) {
                // The next item gets the same Activity, and then the failed entry is removed.
                openInterstitialNext(activity, originalPlacement, passbackController);

                cleanUp(originalPlacement);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                if (listener != null) {
                    try {
                        listener.onReadyToOpenInterstitial(vp, originalPlacement);
                    } catch (Exception ignored) {
                    }
                }

                // The app is told the ad is ready before show is called.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    @WorkerThread
    public void requestAd(@NonNull final AdRequestOptions options, final PassbackItem currentItem, @NonNull final AdFlowListener adFlowListener) {
        // The work runs on the main thread, where requestAdUiThread creates views.
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                requestAdUiThread(options, currentItem, adFlowListener);
            }
        });
    }

    @UiThread
    private void requestAdUiThread(@NonNull final AdRequestOptions options, final PassbackItem currentItem, @NonNull final AdFlowListener adFlowListener) {
        // Only one banner is allowed per Context. A second request for a context that is already
        // held gets noAd at once.
        if (existsHoldedBannerContext(options.getContext())) {
            adFlowListener.fromUiThread().noAd();
            return;
        }

        // The context is marked before loading. It is released on an unsupported size, a load
        // error, or destroy, but not on success.
        addHoldedBannerContext(options.getContext());

        AdSize size;

        // Only two dimensions are supported: BANNER maps to the 50-high size and MEDIUM_RECTANGLE
        // to the 250-high one. Any other dimension releases the context again and reports noAd.
        if (options.getDimension().equals(AdDimension.BANNER)) {
            size = AdSize.BANNER_HEIGHT_50;
        } else if (options.getDimension().equals(AdDimension.MEDIUM_RECTANGLE)) {
            size = AdSize.RECTANGLE_HEIGHT_250;
        } else {
            removeHoldedBannerContext(options.getContext());
            adFlowListener.fromUiThread().noAd();
            return;
        }

        // The SDK-side Ad uses the request's placement and dimension, while the AdView below uses
        // the passback item's network placement.
        final Ad facebookAd = new Ad(options.getPlacement(), options.getDimension());

        String placement = currentItem.getPlacement();
        final AdView adView = new AdView(options.getContext(), placement, size);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, AdError error) {
                removeHoldedBannerContext(options.getContext());
                adFlowListener.fromUiThread().noAd();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                List<Ad> filledList = new ArrayList<>();
                filledList.add(facebookAd);
                // The ad is reported as a single-element filled list, and the context stays held
                // until destroy.
                adFlowListener.fromUiThread().filled(filledList);
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }
        });

        final AdSize finalSize = size;
        // This object bridges the Facebook view into the SDK's VPAdView. The AdView is held
        // weakly, so if it has been collected, addViewToParent adds nothing but still signals
        // onLoaded.
        facebookAd.setAdViewRepresenter(new AdViewRepresenter() {
            private WeakReference<AdView> viewRef = new WeakReference<>(adView);
            private VPAdView.Listener listener;

            @Override
            public void addViewToParent(VPAdView vpAdView, VPAdView.Listener vpAdViewListener) {
                int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // The banner wraps its content and is centred inside the VPAdView frame.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

                if (viewRef.get() != null) {
                    vpAdView.addView(viewRef.get(), layoutParams);
                }

                // The listener is kept so that destroy can report onClosed and getAdViewListener
                // can return it. It is null until addViewToParent runs.
                listener = vpAdViewListener;

                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void pause() {
                //do nothing
            }

            @Override
            public void resume() {
                //do nothing
            }

            @Override
            public void destroy() {
                if (viewRef.get() != null) {
                    // The view's own context is used to find and release the held banner entry
                    // before the view is destroyed.
                    removeHoldedBannerContext(viewRef.get().getContext());
                    viewRef.get().destroy();
                }

                if (listener != null) {
                    listener.onClosed();
                }
            }

            @Override
            public VPAdView.Listener getAdViewListener() {
                return listener;
            }

            @Override
            public int getWidth() {
                // The width and height come from the size chosen at request time, not from the
                // measured view, so they stay valid after the view is collected.
                return finalSize.getWidth();
            }

            @Override
            public int getHeight() {
                return finalSize.getHeight();
            }
        });

        // Loading starts only after the listener and representer are in place, so a fast
        // onAdLoaded hands back a fully wired Ad.
        adView.loadAd();
    }
}
