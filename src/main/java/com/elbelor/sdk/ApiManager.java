/*
 * Single access point for the SDK's HTTP calls, with both base URLs read from the Config passed to
 * initInstance. Ad queries build their parameters from AdQueryModel and the current user info and
 * send a GET to the impression server. requestAd then turns the reply into an Impression whose ads
 * reach an AdFlowListener as filled or noAd. Push-token changes post to the event server's
 * /regpush, and validation fetches a path ending in the contentSeq. getInstance returns null until
 * initInstance has run.
 */
package com.elbelor.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.event.AdQueryModel;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.vphttpclient.IResponseListener;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class ApiManager {
    /**
     * Each initInstance call replaces it; before the first call it is null.
     */
    private static ApiManager instance;
    protected static final String TAG = ApiManager.class.getSimpleName();

    /**
     * Held by reference and read on every call, so a URL changed in this Config later applies to
     * the next request.
     */
    private final Config config;

    private ApiManager(Config config) {
        this.config = config;
    }

    public static ApiManager getInstance() {
        return instance;
    }

    static void initInstance(Config config) {
        instance = new ApiManager(config);
    }

    /**
     * With an empty contentSeq this asks /mimp. With a contentSeq it adds it and asks /mview.
     * Both always query one interstitial.
     */
    void getAdInfo2(Context ctx, String placement, String contentSeq, IResponseListener responseListener) {
        String apiImpUrl = config.getApiImpUrl();

        HashMap<String, String> objectAsKeyValues = new AdQueryModel(ctx, placement, AdDimension.INTERSTITIAL, 1).toJsonEncodedParams(ElbeLorCore.getUserInfo());
        if (StringUtils.isEmpty(contentSeq)) {
            String url = apiImpUrl + "/mimp";
            VPHttpClient.Get(url, objectAsKeyValues, null, responseListener);
        } else {
            // contentSeq is the only difference between the parameters of the two requests.
            objectAsKeyValues.put("contentSeq", contentSeq);
            String url = apiImpUrl + "/mview";
            VPHttpClient.Get(url, objectAsKeyValues, null, responseListener);
        }
    }

    /**
     * Builds the same URL as getAdValidationAsync, e.g. base + "/aim-api/liveAdList/validate/abc"
     * for contentSeq "abc". The two differ only in passing false instead of true to
     * VPHttpClient.Get, with 1000 as the last argument in both.
     */
    void getAdValidation(String contentSeq, IResponseListener callback) {
        String apiImpUrl = config.getApiImpUrl();
        String url = apiImpUrl + "/aim-api/liveAdList/validate/" + contentSeq;

        VPHttpClient.Get(url, null, null, callback, false, 1000);
    }

    void getAdValidationAsync(String contentSeq, IResponseListener callback) {
        String apiImpUrl = config.getApiImpUrl();
        String url = apiImpUrl + "/aim-api/liveAdList/validate/" + contentSeq;

        VPHttpClient.Get(url, null, null, callback, true, 1000);
    }

    /**
     * Sends the token, device id, OS name and clientId to /regpush; no response listener is given,
     * so the caller never learns the outcome.
     */
    void registerPushToken(String clientId, String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("deviceId", IdentifierManager.getInstance().acquireDeviceId());
        params.put("deviceOs", SystemInfo.getInstance().getOsName());
        params.put("clientId", clientId);
        if (ElbeLorCore.isTest())
            params.put("test", "Y");

        VPHttpClient.Post(config.getApiEventUrl() + "/regpush", params, null, null);
    }

    /**
     * Ends in noAd on HTTP failure, a null Impression, an empty filtered list, or an exception out
     * of VPHttpClient.Get; only a non-empty list reaches filled.
     */
    @WorkerThread
    public void requestAd(@NonNull final AdRequestOptions options, @NonNull final AdFlowListener adFlowListener) {
        final String placement = options.getPlacement();
        final HashMap<String, String> params = new AdQueryModel(options.getContext(), placement, options.getDimension(), options.getNumberToRequest()).toJsonEncodedParams(ElbeLorCore.getUserInfo());
        try {
            VPHttpClient.Get(config.getApiImpUrl() + "/mimp", params, null, new ResponseSimpleListener() {
                @Override
                public void onSuccess(IVPHttpClient client, Response response) {
                    // An unreadable body is still passed to parseImpression, as null, rather than
                    // ending the request here.
                    String bodyString = null;
                    try {
                        bodyString = response.getBodyString();
                    } catch (IOException e) {
                        // body stays null when it cannot be read
                    }
                    Impression.parseImpression(placement, bodyString, options.getDimension(), new Impression.CompletionListener() {
                        @Override
                        public void OnCompletion(Impression impression, Throwable error) {
                            if(impression == null) {
                                adFlowListener.noAd();
                            } else {
                                ArrayList<Ad> filtered;
                                // Only Elbelor responses are filtered by conditions. A Vast
                                // response becomes one VastAd, and any other type yields an empty
                                // list, which ends in noAd.
                                if(impression.type == Impression.ResponseType.Elbelor) {
                                    filtered = impression.filterAdListByConditions(options.getContext(), false);
                                } else if(impression.type == Impression.ResponseType.Vast) {
                                    filtered = new ArrayList<>();
                                    filtered.add(new VastAd(placement, options.getDimension(), impression.getVast()));
                                } else {
                                    filtered = new ArrayList<>();
                                }

                                // Passbacks and backup ads are handed over before filled or noAd,
                                // even when nothing passed the filter, so the listener already
                                // holds them when it hears noAd.
                                adFlowListener.addPassbacks(impression.getPassbackItems());
                                adFlowListener.addBackupAds(impression.getBackupAdList());
                                if(filtered.isEmpty()) {
                                    adFlowListener.noAd();
                                } else {
                                    adFlowListener.filled(filtered);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFail(IVPHttpClient client, Response response) {
                    adFlowListener.noAd();
                }
            });
        } catch (Exception e) {
            // The exception is reported after noAd, so the listener is answered even when the
            // request could not be issued.
            adFlowListener.noAd();
            VPExceptionHandler.report(e);
        }
    }

    /**
     * Removal reuses the /regpush call with an empty token for this device and clientId.
     */
    void unregisterPushToken(String clientId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", "");
        params.put("deviceId", IdentifierManager.getInstance().acquireDeviceId());
        params.put("deviceOs", SystemInfo.getInstance().getOsName());
        params.put("clientId", clientId);
        if (ElbeLorCore.isTest())
            params.put("test", "Y");

        VPHttpClient.Post(config.getApiEventUrl() + "/regpush", params, null, null);
    }
}
