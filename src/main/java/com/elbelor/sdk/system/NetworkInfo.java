/*
 * Classifies current connectivity as Wi-Fi, mobile (WWAN) or offline, and caches a WebView
 * user-agent string. getCurrentReachabilityStatus reads ConnectivityManager through a weakly held
 * context and yields one of three int codes; getNetworkType maps that code to the Type enum, and
 * isConnected compares it with zero. setApplicationContext must run before either of them, and
 * getUserAgentString returns a value only after initUserAgentString has succeeded.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public final class NetworkInfo {
    /**
     * The codes are ordered so that any value above NOT_REACHABLE means some network is up;
     * isConnected relies on that.
     */
    private static final int REACHABILITY_STATUS_NOT_REACHABLE = 0;
    private static final int REACHABILITY_STATUS_VIA_WIFI = 1;
    private static final int REACHABILITY_STATUS_VIA_WWAN = 2;
    /**
     * Held weakly, so the stored context can be collected, and getApplicationContext then throws.
     */
    private static WeakReference<Context> applicationContextRef;
    
    /**
     * Null until initUserAgentString succeeds; it is filled at most once.
     */
    private static String userAgentString;
    
    /**
     * Throws RuntimeException if no context was set or it has been collected.
     */
    private static Context getApplicationContext() {
        Context context = (applicationContextRef == null ? null : applicationContextRef.get());
        
        if (context == null) {
            throw new RuntimeException("applicationContext is null");
        }
        
        return context;
    }
    
    /**
     * Takes one of two paths by API level: from Android M the active Network object is checked
     * and, failing that, every network is scanned; before M the legacy getActiveNetworkInfo and
     * per-type lookups are used. Mobile subtypes and WiMAX count as WWAN on both paths.
     */
    private static int getCurrentReachabilityStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        int status = REACHABILITY_STATUS_NOT_REACHABLE;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] allNetworks = connectivityManager.getAllNetworks();

            if (null != allNetworks) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (null != activeNetwork) {
                    android.net.NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(activeNetwork);
                    // A connected active network of a listed type decides the result at once; any
                    // other type, such as Ethernet, falls through to the scan below.
                    if (activeNetworkInfo.isConnected()) {
                        switch (activeNetworkInfo.getType()) {
                            case ConnectivityManager.TYPE_MOBILE:
                            case ConnectivityManager.TYPE_MOBILE_DUN:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_MOBILE_MMS:
                            case ConnectivityManager.TYPE_MOBILE_SUPL:
                            case ConnectivityManager.TYPE_WIMAX:
                                status = REACHABILITY_STATUS_VIA_WWAN;
                                return status;

                            case ConnectivityManager.TYPE_WIFI:
                                status = REACHABILITY_STATUS_VIA_WIFI;
                                return status;
                        }
                    }
                }
                // Reached when no active network matched; a connected mobile or WiMAX network
                // gives WWAN, otherwise a connected Wi-Fi gives WIFI.
                boolean wwanConnected = false;
                boolean wifiConnected = false;
                for (Network network : allNetworks) {
                    android.net.NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    if (info.isConnected()) {
                        switch (info.getType()) {
                            case ConnectivityManager.TYPE_MOBILE:
                            case ConnectivityManager.TYPE_MOBILE_DUN:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_MOBILE_MMS:
                            case ConnectivityManager.TYPE_MOBILE_SUPL:
                            case ConnectivityManager.TYPE_WIMAX:
                                wwanConnected = true;
                                break;

                            case ConnectivityManager.TYPE_WIFI:
                                wifiConnected = true;
                                break;
                        }
                    }
                }
                if (wwanConnected) {
                    status = REACHABILITY_STATUS_VIA_WWAN;
                } else if (wifiConnected) {
                    status = REACHABILITY_STATUS_VIA_WIFI;
                }
            }
        } else {
            // Before M, a null active network info skips straight to the per-type checks.
            android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                switch (activeNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    case ConnectivityManager.TYPE_WIMAX:
                        status = REACHABILITY_STATUS_VIA_WWAN;
                        return status;

                    case ConnectivityManager.TYPE_WIFI:
                        status = REACHABILITY_STATUS_VIA_WIFI;
                        return status;
                }
            }

            // Unlike the scan used from M on, this fallback tries Wi-Fi first: with Wi-Fi and
            // mobile both connected but the active network of an unlisted type, this path returns
            // WIFI where the other returns WWAN.
            android.net.NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                status = REACHABILITY_STATUS_VIA_WIFI;
            } else {
                // Checked in order, stopping at the first connected type; a null lookup for an
                // unsupported type is skipped.
                final int[] mobileTypes = {
                        ConnectivityManager.TYPE_MOBILE,
                        ConnectivityManager.TYPE_MOBILE_DUN,
                        ConnectivityManager.TYPE_MOBILE_HIPRI,
                        ConnectivityManager.TYPE_MOBILE_MMS,
                        ConnectivityManager.TYPE_MOBILE_SUPL,
                        ConnectivityManager.TYPE_WIMAX
                };
                for (int mobileType : mobileTypes) {
                    networkInfo = connectivityManager.getNetworkInfo(mobileType);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        status = REACHABILITY_STATUS_VIA_WWAN;
                        break;
                    }
                }
            }
        }
        
        // Stays NOT_REACHABLE (0) when neither path found a connected network.
        return status;
    }
    
    /**
     * Maps the int code to Type, and Type.toString gives the lowercase label; for example, status
     * 2 becomes Wwan, printed as "wwan".
     */
    public static Type getNetworkType() {
        final Type value;
        switch (getCurrentReachabilityStatus()) {
            case REACHABILITY_STATUS_VIA_WIFI:
                value = Type.Wifi;
                break;
            case REACHABILITY_STATUS_VIA_WWAN:
                value = Type.Wwan;
                break;
            case REACHABILITY_STATUS_NOT_REACHABLE:
                value = Type.NotReachable;
                break;
            default:
                value = Type.Unknown;
                break;
        }
        return value;
    }
    
    public static String getUserAgentString() {
        return userAgentString;
    }
    
    /**
     * Builds a throwaway WebView to read the default user agent; any failure is swallowed and
     * leaves the field null, so a later call tries again.
     */
    public static void initUserAgentString(Context context) {
        if (userAgentString == null) {
            try {
                userAgentString = new WebView(context).getSettings().getUserAgentString();
            } catch (Exception e) {
                // no handling
            }
        }
    }
    
    /**
     * True for both Wi-Fi (1) and WWAN (2), and false only for 0.
     */
    public static boolean isConnected() {
        return getCurrentReachabilityStatus() > REACHABILITY_STATUS_NOT_REACHABLE;
    }
    
    /**
     * Must be called before any reachability query, or getApplicationContext throws.
     */
    public static void setApplicationContext(Context applicationContext) {
        NetworkInfo.applicationContextRef = new WeakReference<Context>(applicationContext);
    }
    
    /**
     * The string given to each constant is what toString returns, so it is the form used when a
     * Type is printed or concatenated.
     */
    public enum Type {
        Unknown("unknown"),
        NotReachable("offline"),
        Wifi("wifi"),
        Wwan("wwan")
        ;
        
        Type(String value) {
            this.value = value;
        }
        
        String value;
        
        @Override
        public String toString() {
            return value;
        }
    }
}
