/*
 * Connects Google Mobile Ads banners and interstitials to the SDK's adapter contract. Every load
 * uses an AdRequest built from the SDK's user info (gender and birthday) and the passback item's
 * child-directed flag. Interstitials live in a map keyed by original placement while loading or
 * loaded. The cache path reports through AdManager and AdAdapterSelector, and the open path shows
 * a stored ad or loads one and shows it immediately, passing failures to cacheInterstitialNext or
 * openInterstitialNext. Banner requests move to the main thread, allow one banner per Context
 * through weak references, pick a standard AdSize from the item's effective dimensions, and return
 * an Ad whose representer forwards lifecycle calls to the AdView.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GoogleAdXAdapter extends AdAdapter {
    /**
     * Keyed by original placement. An entry exists from the start of a load until the ad closes or
     * fails.
     */
    private Map<String, InterstitialAd> interstitialAdMap = new HashMap<>();
    /**
     * Contexts currently holding a banner, kept weakly so Activities are not retained.
     */
    private List<WeakReference<Context>> bannerContextList = new ArrayList<>();

    private void addHoldedBannerContext(Context context) {
        bannerContextList.add(new WeakReference<>(context));
    }

    private void cleanUp(String originalPlacement) {
        interstitialAdMap.remove(originalPlacement);
    }

    private boolean existsHoldedBannerContext(Context context) {
        boolean exists = false;

        for (WeakReference<Context> c : bannerContextList) {
            // Matching is by identity, so only the very same Context object counts as held.
            if (c.get() == context) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    @NonNull
    private AdRequest.Builder getDefaultAdRequestBuilder(PassbackItem currentItem) {
        // A fresh builder is made on each call, so settings never carry over between requests.
        AdRequest.Builder builder = new AdRequest.Builder();
        Map<?, ?> userInfo = ElbeLor.getUserInfo();
        if (userInfo != null) {
            final String gender = (String) userInfo.get(ElbeLor.KEY_USER_INFO_GENDER);
            // Gender matches "M" or "F" ignoring case. Any other value, or a missing one, is sent
            // as unknown.
            if (StringUtils.isSameIgnoreCase(gender, "M")) {
                builder.setGender(AdRequest.GENDER_MALE);
            } else if (StringUtils.isSameIgnoreCase(gender, "F")) {
                builder.setGender(AdRequest.GENDER_FEMALE);
            } else {
                builder.setGender(AdRequest.GENDER_UNKNOWN);
            }

            final String birthday = (String) userInfo.get(ElbeLor.KEY_USER_INFO_BIRTHDAY);
            // The whole string must be digits: the last four are read as month and day, and the
            // rest as the year. For example, "19900415" gives year 1990, month 4 (calendar month
            // 3) and day 15. A string such as "1990-04-15" fails matches(), so no birthday is set.
            if (StringUtils.isNotEmpty(birthday) && birthday.length() >= 6) {
                Pattern pattern = Pattern.compile("^(\\d+)(\\d{2})(\\d{2})");
                Matcher m = pattern.matcher(birthday);
                if (m.matches()) {
                    int year = Integer.parseInt(m.group(1));
                    int month = Integer.parseInt(m.group(2));
                    int day = Integer.parseInt(m.group(3));
                    // GregorianCalendar months are zero-based
                    builder.setBirthday(new GregorianCalendar(year, month - 1, day).getTime());
                }
            }
        }

        // The child-directed tag is applied on every request, including when there is no user
        // info.
        boolean isChildDirected = currentItem.isChildrenDirected();
        builder.tagForChildDirectedTreatment(isChildDirected);

        return builder;
    }

    private void removeHoldedBannerContext(Context context) {
        for (WeakReference<Context> c : bannerContextList) {
            if (c.get() == context) {
                // The loop breaks right after removing to avoid ConcurrentModificationException
                // from the for-each iterator.
                bannerContextList.remove(c);
                break;
            }
        }
    }

    @UiThread
    private void requestAdUiThread(@NonNull final AdRequestOptions options, @NonNull final PassbackItem currentItem, @NonNull final AdFlowListener adFlowListener) {
        // Only one banner is allowed per Context. A context that is already held gets noAd without
        // a load.
        if (existsHoldedBannerContext(options.getContext())) {
            adFlowListener.fromUiThread().noAd();
            return;
        }

        // The context stays held until a load failure, a close, or destroy releases it.
        addHoldedBannerContext(options.getContext());

        AdSize adSize;
        // The item's effective size picks a standard size: 320x50, 320x100, 300x250 or 728x90. Any
        // other pair, such as 468x60, becomes a custom AdSize of exactly that width and height, so
        // no size is rejected here.
        if (currentItem.getEffectiveWidth() == 320 && currentItem.getEffectiveHeight() == 50) {
            adSize = AdSize.BANNER;
        } else if (currentItem.getEffectiveWidth() == 320 && currentItem.getEffectiveHeight() == 100) {
            adSize = AdSize.LARGE_BANNER;
        } else if (currentItem.getEffectiveWidth() == 300 && currentItem.getEffectiveHeight() == 250) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        } else if (currentItem.getEffectiveWidth() == 728 && currentItem.getEffectiveHeight() == 90) {
            adSize = AdSize.LEADERBOARD;
        } else {
            adSize = new AdSize(currentItem.getEffectiveWidth(), currentItem.getEffectiveHeight());
        }

        // The SDK Ad uses the request's placement, while the AdView's unit id is the passback
        // item's network placement.
        final Ad googleAd = new Ad(options.getPlacement(), options.getDimension());
        final AdView adView = new AdView(options.getContext());
        adView.setAdSize(adSize);
        adView.setAdUnitId(currentItem.getPlacement());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                List<Ad> filledList = new ArrayList<>();
                filledList.add(googleAd);
                // A successful load is reported as a one-element filled list.
                adFlowListener.fromUiThread().filled(filledList);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load releases the context, so a later request for it can proceed.
                removeHoldedBannerContext(options.getContext());
                adFlowListener.fromUiThread().noAd();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                // A close also releases the held context.
                removeHoldedBannerContext(options.getContext());
            }

            @Override
            public void onAdLeftApplication() {
            }
        });

        // This object bridges the Google AdView into VPAdView. The view is held weakly, and each
        // method checks for a collected view.
        googleAd.setAdViewRepresenter(new AdViewRepresenter() {
            private WeakReference<AdView> viewRef = new WeakReference<>(adView);
            private VPAdView.Listener listener;

            @Override
            public void addViewToParent(VPAdView vpAdView, VPAdView.Listener vpAdViewListener) {
                int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // The banner wraps its content and is centred in the frame.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

                if (viewRef.get() != null) {
                    vpAdView.addView(viewRef.get(), layoutParams);
                }

                // The listener is stored for destroy and getAdViewListener. It stays null until
                // the view has been added.
                listener = vpAdViewListener;

                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void pause() {
                // Pause and resume are passed straight to the AdView so it follows the host's
                // lifecycle.
                if (viewRef.get() != null) {
                    viewRef.get().pause();
                }
            }

            @Override
            public void resume() {
                if (viewRef.get() != null) {
                    viewRef.get().resume();
                }
            }

            @Override
            public void destroy() {
                if (viewRef.get() != null) {
                    // The view's context is used to release the banner entry before the view is
                    // destroyed.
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
                if (viewRef.get() != null) {
                    // The width is read from the view's AdSize, for example 728 for LEADERBOARD,
                    // and is 0 once the view has been collected.
                    return viewRef.get().getAdSize().getWidth();
                }
                return 0;
            }

            @Override
            public int getHeight() {
                if (viewRef.get() != null) {
                    return viewRef.get().getAdSize().getHeight();
                }
                return 0;
            }
        });

        // Loading starts after the listener and representer are attached, using the shared request
        // builder.
        adView.loadAd(getDefaultAdRequestBuilder(currentItem).build());
    }

    @Override
    public void cacheInterstitial(final Context context, final PassbackItem currentItem, @NonNull final PassbackController passbackController) {
        // Calls made off the main thread are re-posted to it, so the map and ad creation below are
        // handled there.
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {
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

        // An existing entry for a non-empty placement, loading or loaded, makes the request fail
        // with CachedInterstitialExists instead of starting another load.
        if (StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement)) {
            AdManager.getInstance().executeCallbackFailedToCacheInterstitial(originalPlacement, ErrorCode.VPErrorTypeCachedInterstitialExists);
            return;
        }

        InterstitialAd googleAd = new InterstitialAd(context);
        // The ad is stored under the original placement before its unit id is set and its load
        // starts.
        interstitialAdMap.put(originalPlacement, googleAd);
        googleAd.setAdUnitId(placement);
        googleAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The loaded ad stays in the map for hasCachedInterstitial and openInterstitial to
                // find.
                AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(originalPlacement, GoogleAdXAdapter.this);

                AdManager.getInstance().executeCallbackToCachedInterstitial(originalPlacement);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The next passback item is tried, and then this entry is removed.
                cacheInterstitialNext(context, originalPlacement, passbackController);

                cleanUp(originalPlacement);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    try {
                        listener.onClosedInterstitial(vp, originalPlacement);
                    } catch (Exception ignored) {
                    }
                }

                cleanUp(originalPlacement);
            }

            @Override
            public void onAdLeftApplication() {
            }
        });

        googleAd.loadAd(getDefaultAdRequestBuilder(currentItem).build());
    }

    @Override
    public boolean hasCachedInterstitial(String originalPlacement, String placement) {
        // This is true only when a non-empty placement's ad has finished loading.
        return StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement) && interstitialAdMap.get(originalPlacement).isLoaded();
    }

    @Override
    public void openInterstitial(final Activity activity, final PassbackItem currentItem, @NonNull final PassbackController passbackController) {
        // Like cacheInterstitial, this re-posts itself to the main thread when needed.
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    openInterstitial(activity, currentItem, passbackController);
                }
            });
            return;
        }

        final ElbeLor vp = ElbeLor.getInstance();
        final ElbeLor.ElbeLorListener listener = vp.getListener();
        final String placement = currentItem.getPlacement();
        final String originalPlacement = currentItem.getOriginalPlacement();

        // A loaded stored ad is shown. One that is still loading reports RequestedTooSoon. One
        // that is neither loaded nor loading returns with no callback at all. None of these cases
        // starts a new load.
        if (StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement)) {
            InterstitialAd interstitialAd = interstitialAdMap.get(originalPlacement);
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    /* The ad for this placement is still loading. */
                    if (interstitialAd.isLoading() && listener != null) {
                        try {
                            listener.onFailedToOpenInterstitial(vp, originalPlacement, ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
                        } catch (Exception ignored) {
                        }
                    }

                }
                return;
            }
        }

        // With no stored ad, one is created with the Activity and shown as soon as it loads.
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAdMap.put(originalPlacement, interstitialAd);
        interstitialAd.setAdUnitId(placement);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Readiness is reported just before show is called.
                if (listener != null) {
                    try {
                        listener.onReadyToOpenInterstitial(vp, originalPlacement);
                    } catch (Exception ignored) {
                    }
                }
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The next item gets the same Activity, and then the failed entry is removed.
                openInterstitialNext(activity, originalPlacement, passbackController);

                cleanUp(originalPlacement);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    try {
                        listener.onClosedInterstitial(vp, originalPlacement);
                    } catch (Exception ignored) {
                    }
                }

                // Removing the entry after close lets the placement be opened or cached again.
                cleanUp(originalPlacement);
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
        interstitialAd.loadAd(getDefaultAdRequestBuilder(currentItem).build());
    }

    @Override
    @WorkerThread
    public void requestAd(@NonNull final AdRequestOptions options, @NonNull final PassbackItem currentItem, @NonNull final AdFlowListener adFlowListener) {
        // The banner request runs in requestAdUiThread on the main thread, where views are
        // created.
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                requestAdUiThread(options, currentItem, adFlowListener);
            }
        });
    }
}
