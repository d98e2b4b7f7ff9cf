/*
 * Keeps one process-wide push registration in static state: the sender id, the last registration
 * token, a single event listener and a notification-display flag. initGCM records the sender id
 * and, when Play Services is available, runs register, which first asks for an InstanceID token by
 * reflection and falls back to GoogleCloudMessaging.register when that yields null. A non-empty
 * token is handed to ElbeLor, and the listener hears OnRegistered. unregister reads the sender id
 * stored by initGCM, so it should run after initGCM. The callOn methods let other SDK code pass
 * incoming push events on to the same listener.
 */
package com.elbelor.sdk.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PushManager {

    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * Starts true and is only stored and returned here; callers read it through
     * getShowingNotificationEnabled.
     */
    private static boolean showingNotificationEnabled = true;

    /**
     * Set by initGCM even when Play Services is unavailable; until then it is null, and register
     * and unregister pass that null along.
     */
    private static String senderId;
    /**
     * Holds whatever the last register call obtained, which can be null or empty when neither
     * token path produced one.
     */
    private static String registrationId;
    /**
     * Single slot, replaced by setListener; while it is null every event below is dropped without
     * error.
     */
    private static OnHandleListener listener;

    /**
     * Like callOnMessage and callOnSendError, this forwards only when a listener is set and has no
     * other effect.
     */
    public static void callOnDeletedMessages() {
        if (listener != null) {
            listener.OnDeletedMessages();
        }
    }

    public static void callOnMessage(String body) {
        if (listener != null) {
            listener.OnMessage(body);
        }
    }

    public static void callOnSendError() {
        if (listener != null) {
            listener.OnSendError();
        }
    }

    /**
     * Returns true only when the InstanceID class, its instance and the GCM scope constant were
     * all found and deleteToken returned without throwing. Any failure on the way, such as the
     * class being absent or deleteToken throwing, is swallowed by the catch-all and yields false,
     * which unregister takes as the cue to fall back to GCM unregister.
     */
    private static boolean deleteTokenWithInstanceID(Context context, String senderId) {
        boolean deleted = false;

        // Looked up by reflection so the SDK also works without the InstanceID library
        try {
            Class<?> cls_InstanceID = Class.forName("com.google.android.gms.iid.InstanceID");
            Method methodGetInstance = cls_InstanceID.getDeclaredMethod("getInstance", Context.class);
            Object instance = methodGetInstance.invoke(null, context);

            if (instance != null) {
                Method methodDeleteToken = cls_InstanceID.getDeclaredMethod("deleteToken", String.class, String.class);
                Class<?> cls_GCM = Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
                Field fieldInstanceIdScope = cls_GCM.getDeclaredField("INSTANCE_ID_SCOPE");
                // get(null) works because INSTANCE_ID_SCOPE is a static field; a null value skips
                // the delete and leaves the result false.
                String INSTANCE_ID_SCOPE = (String) fieldInstanceIdScope.get(null);
                if (INSTANCE_ID_SCOPE != null) {
                    methodDeleteToken.invoke(instance, senderId, INSTANCE_ID_SCOPE);
                    deleted = true;
                }
            }
        } catch (Exception ignored) {}

        return deleted;
    }

    public static boolean getShowingNotificationEnabled() {
        return showingNotificationEnabled;
    }

    /**
     * Same reflective lookup as the delete path, but for getToken. It returns null on any
     * exception or when getToken itself returns null, and register treats null as the signal to
     * try GCM registration.
     */
    private static String getTokenWithInstanceID(Context context, String senderId) {
        String token = null;

        // Looked up by reflection so the SDK also works without the InstanceID library
        try {
            Class<?> cls_InstanceID = Class.forName("com.google.android.gms.iid.InstanceID");
            Method methodGetInstance = cls_InstanceID.getDeclaredMethod("getInstance", Context.class);
            Object instance = methodGetInstance.invoke(null, context);

            if (instance != null) {
                Method methodGetToken = cls_InstanceID.getDeclaredMethod("getToken", String.class, String.class);
                Class<?> cls_GCM = Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
                Field fieldInstanceIdScope = cls_GCM.getDeclaredField("INSTANCE_ID_SCOPE");
                String INSTANCE_ID_SCOPE = (String) fieldInstanceIdScope.get(null);
                if (INSTANCE_ID_SCOPE != null) {
                    token = (String) methodGetToken.invoke(instance, senderId, INSTANCE_ID_SCOPE);
                }
            }
        } catch (Exception ignored) {}

        return token;
    }

    public static void initGCM(Context context, String senderId) {
        PushManager.senderId = senderId;

        // Without Play Services nothing is registered and the listener is not called; only
        // senderId is kept.
        if (IdentifierManager.getInstance().isGooglePlayServicesAvailable()) {
            PushManager.register(context);
        }
    }

    private static void register(Context context) {
        // The reflective step cannot throw, so the only IOException this catch can see comes from
        // gcm.register.
        try {
            PushManager.registrationId = PushManager.getTokenWithInstanceID(context, senderId);

            // Fall back to the GCM registration when no InstanceID token is available
            if (PushManager.registrationId == null) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                if (gcm != null) {
                    PushManager.registrationId = gcm.register(senderId);
                }
            }

            String log = "Device registered, registration ID=" + PushManager.registrationId;

            // A null or empty token is still logged as registered, just with this note appended.
            if (StringUtils.isEmpty(PushManager.registrationId)) {
                log += " , registration ID is empty.";
            }

            VPLog.i(TAG, log);
        } catch (IOException ex) {
            VPLog.i(TAG, "Device registration failed: " + ex.getMessage());
            // Returning here means a failed GCM registration neither sends a token to ElbeLor nor
            // fires OnRegistered.
            return;
        }

        // Only a non-empty token goes to ElbeLor, but OnRegistered below fires either way, so a
        // listener can be told of a registration whose token was null or empty.
        if (StringUtils.isNotEmpty(PushManager.registrationId)) {
            ElbeLor.getInstance().registerPushToken(PushManager.registrationId);
        }

        if (listener != null) {
            listener.OnRegistered();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns all callbacks off.
     */
    public static void setListener(OnHandleListener listener) {
        PushManager.listener = listener;
    }

    public static void setShowingNotificationEnabled(boolean enabled) {
        showingNotificationEnabled = enabled;
    }

    /**
     * GCM unregister runs only when the InstanceID deletion reported false. The server token is
     * dropped and OnUnregistered fires whether or not either deletion ran, even after an
     * IOException.
     */
    public static void unregister(Context context) {
        try {
            if (!PushManager.deleteTokenWithInstanceID(context, senderId)) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                if (gcm != null) {
                    gcm.unregister();
                }
            }
        } catch (IOException ex) {
            VPLog.i(TAG, "Device unregistration failed: " + ex.getMessage());
        }

        VPLog.i(TAG, "Device unregistered.");

        ElbeLor.getInstance().unregisterPushToken();

        if (listener != null) {
            listener.OnUnregistered();
        }
    }

    public interface OnHandleListener {
        void OnDeletedMessages();
        void OnMessage(String body);
        void OnRegistered();
        void OnSendError();
        void OnUnregistered();
    }

}
