/*
 * Sends exception reports to the analytics error endpoint. report starts one thread per exception,
 * builds a map describing the error, the SDK, the session, the device and the app, and posts it
 * with VPHttpClient, then logs the outcome. Each optional field is read in its own try, so one
 * failing lookup drops only that field. The API host is static and shared, and falls back to a
 * default when unset.
 */
package com.elbelor.sdk;

import android.util.Log;

import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.Encryptor;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.DateTimeUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.HashMap;
import java.util.Map;

public class VPExceptionHandler {

    private static final String TAG = VPExceptionHandler.class.getSimpleName();

    private static String apiHost = null;

    private static String getApiHost() {
        // Setting the host to null or empty restores the default.
        return StringUtils.isEmpty(apiHost) ? "https://analytics.elbelor.com" : apiHost;
    }

    private static String getClassName(Throwable e) {
        // Names the top stack frame; getMethodName below reads the same frame.
        return e.getStackTrace() == null || e.getStackTrace()[0] == null ? null : e.getStackTrace()[0].getClassName();
    }

    public static Map<String, String> getHeaders() {
        return null;
    }

    private static String getMethodName(Throwable e) {
        return e.getStackTrace() == null || e.getStackTrace()[0] == null ? null : e.getStackTrace()[0].getMethodName();
    }

    private static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }

    public static String getUrl() {
        return getApiHost() + "/v2/error";
    }

    private static HashMap<String, String> makeParams(Throwable e) {
        HashMap<String, String> params = new HashMap<>();

        params.put("methodName", getMethodName(e));
        params.put("className", getClassName(e));
        params.put("stackTrace", getStackTraceString(e));

        params.put("clientId", ElbeLor.getClientId());
        params.put("sdkCoreType", "Android");
        params.put("sdkCoreVersion", "1.3.11");
        params.put("sdkType", ElbeLor.SDK_TYPE);
        params.put("sdkVersion", ElbeLor.SDK_VERSION);

        try {
            // getSessionKey starts a session when no key exists, so reporting an error can start
            // one; before initInstance, getInstance is null and the field is skipped.
            params.put("session", SessionManager.getInstance().getSessionKey());
        } catch (Exception ignored) { }

        try {
            params.put("eventTimestamp", DateTimeUtils.getCurrentTimestamp());
        } catch (Exception ignored) { }

        // ifa is declared outside the try so deviceId uses the same advertising ID; if the lookup
        // failed, a null ifa sends acquireDeviceId to its hardware-ID fallbacks.
        String ifa = null;
        try {
            ifa = IdentifierManager.getInstance().acquireAdvertisingId();
            params.put("ifa", Encryptor.Aes128FromString(ifa, ElbeLor.getSecretKey()));
        } catch (Exception ignored) { }

        try {
            params.put("deviceId", IdentifierManager.getInstance().acquireDeviceId(ifa));
        } catch (Exception ignored) { }

        try {
            params.put("appVersion", AppInfo.getApplicationVersion());
        } catch (Exception ignored) { }

        try {
            params.put("appId", AppInfo.getApplicationPackageName());
        } catch (Exception ignored) { }

        try {
            params.put("country", SystemInfo.getInstance().getCountry());
        } catch (Exception ignored) { }

        try {
            params.put("carrier", SystemInfo.getInstance().getCarrier());
        } catch (Exception ignored) { }

        try {
            params.put("deviceModelName", SystemInfo.getInstance().getModelName());
        } catch (Exception ignored) { }

        try {
            params.put("deviceOs", SystemInfo.getInstance().getOsName());
        } catch (Exception ignored) { }

        try {
            params.put("deviceOsVersion", SystemInfo.getInstance().getOsVersion());
        } catch (Exception ignored) { }

        return params;
    }

    public static void report(final Throwable e) {
        if (e != null) {
            new Thread() {
                @Override
                public void run() {
                    boolean responded = true;
                    // responded turns false only when Post throws.
                    try {
                        VPHttpClient.Post(getUrl(), makeParams(e), getHeaders(), null);
                    } catch (Exception ignored) { responded = false; }
                    // Logging is guarded too, so no exception escapes the background thread.
                    try {
                        if (responded) {
                            String result = (e.getStackTrace() == null || e.getStackTrace()[0] == null) ? null : e.getStackTrace()[0].toString();
                            VPLog.cp(TAG, "Exception reported(" + e.getMessage() + ") : " + result);
                        } else {
                            VPLog.cp(TAG, "FAILED to report Exception(" + e.getMessage() + ")!!!");
                            e.printStackTrace();
                        }
                    } catch (Exception ignored) { }
                }
            }.start();
        }
    }

    public static void setApiHost(String apiHost) {
         VPExceptionHandler.apiHost = apiHost;
    }
}
