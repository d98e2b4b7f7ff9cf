/*
 * Reads the advertising id, the limit-ad-tracking flag and Play Services availability by
 * reflection, so the app still runs when the Google Play Services classes are absent. init probes
 * once and sets libraryMissing, and each public query then skips reflection if the probe failed.
 * Before init runs the flag is false, so queries still try reflection and fall back to their
 * defaults on any exception.
 */
package com.elbelor.sdk.system;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class PlayServicesHelper {

    private final WeakReference<Context> applicationContextRef;
    /**
     * Set only by init, and false until then.
     */
    private boolean libraryMissing = false;

    public PlayServicesHelper(Context applicationContext) {
        this.applicationContextRef = new WeakReference<Context>(applicationContext);
    }

    /**
     * Any exception, whether from a missing class or method or from the invoked call, leaves the
     * result at -1 and marks the library missing; any returned status code counts as present, even
     * one reporting Play Services unavailable.
     */
    private void checkIfGooglePlayServicesLibraryIsIncluded() {
        int isGooglePlayServicesAvailableResult = -1;

        try {
            final Class<?> googlePlayServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            final Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtilClass.getDeclaredMethod("isGooglePlayServicesAvailable", Context.class);
            isGooglePlayServicesAvailableResult = (Integer) isGooglePlayServicesAvailableMethod.invoke(null, getApplicationContext());
        } catch (Exception ignored) {
            // no Google Play Services library
        }

        libraryMissing = (isGooglePlayServicesAvailableResult == -1);
    }

    /**
     * Throws RuntimeException once the weakly held context has been collected; inside the query
     * methods that exception is caught and yields the default.
     */
    private Context getApplicationContext() {
        Context context = applicationContextRef.get();

        if (context == null) {
            throw new RuntimeException("applicationContext is null");
        }

        return context;
    }

    /**
     * Returns null when the library is missing, the info object is null or any reflective step
     * throws, including an InvocationTargetException that wraps an error from
     * getAdvertisingIdInfo.
     */
    public String acquireAdvertisingId() {
        String advertisingId = null;

        if (!libraryMissing) {
            try {
                final Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                final Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
                final AdvertisingIdClient.Info advertisingIdInfo = (AdvertisingIdClient.Info) getAdvertisingIdInfoMethod.invoke(null, getApplicationContext());
                if (advertisingIdInfo != null) {
                    advertisingId = advertisingIdInfo.getId();
                }
            } catch (Exception e) {
                // no Google Play Services library
            }
        }

        return advertisingId;
    }

    /**
     * Defaults to true, so when the info cannot be read the caller treats tracking as limited.
     */
    public boolean isLimitAdTrackingEnabled() {
        boolean isLimitAdTrackingEnabled = true;

        if (!libraryMissing) {
            try {
                Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
                final AdvertisingIdClient.Info advertisingIdInfo = (AdvertisingIdClient.Info) getAdvertisingIdInfoMethod.invoke(null, getApplicationContext());
                if (advertisingIdInfo != null) {
                    isLimitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
                }
            } catch (Exception e) {
                // no Google Play Services library
            }
        }

        return isLimitAdTrackingEnabled;
    }

    public void init() {
        checkIfGooglePlayServicesLibraryIsIncluded();
    }

    /**
     * True only when the status code is 0, the library's success code; any other code, a missing
     * library or an exception gives false.
     */
    public boolean isGooglePlayServicesAvailable() {
        boolean value = false;

        if (!libraryMissing) {
            try {
                final Class<?> googlePlayServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
                final Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtilClass.getDeclaredMethod("isGooglePlayServicesAvailable", Context.class);
                final int result = ((Integer) isGooglePlayServicesAvailableMethod.invoke(null, getApplicationContext()));
                value = (0 == result);
            } catch (Exception e) {
                // no Google Play Services library
            }
        }

        return value;
    }
}
