/*
 * Produces the SDK's device identifier and the related advertising and hardware IDs. init must be
 * called first: it stores the context, creates and initialises the Play services helper, and saves
 * the resulting device ID to preferences. Before init, the helper-backed methods dereference a
 * null helper and the context lookups throw. The device ID is the SHA-256 hash, Base64-encoded, of
 * the advertising ID, else of a UUID mixed from IMEI, SIM serial and Android ID, else the last
 * stored value. One lazily created instance is shared.
 */
package com.elbelor.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elbelor.sdk.system.Encryptor;
import com.elbelor.sdk.system.PlayServicesHelper;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.util.UUID;

public final class IdentifierManager {

    private static final String TAG = IdentifierManager.class.getSimpleName();


    private static IdentifierManager instance;

    private WeakReference<Context> applicationContextRef;
    private PlayServicesHelper playServicesHelper;

    private IdentifierManager() {}


    /**
     * Lowercases before hashing so the same ID in different letter case gives the same digest; a
     * null input throws.
     */
    private String hash(String str) { return Encryptor.Base64StringFromHexData(Encryptor.Sha256DataFromString(str.toLowerCase())); }

    /**
     * Each reading is prefixed with "" so a null value becomes the text "null" and hashCode cannot
     * throw. The Android ID hash forms the high 64 bits; the IMEI hash shifted left 32 and ORed
     * with the SIM serial hash forms the low 64 bits.
     */
    private String generateMixedId() {
        String imei = "" + getImei();
        String simSerial = "" + getSimSerial();
        String androidId = "" + getAndroidId();
        UUID uuid = new UUID(androidId.hashCode(), ((long)imei.hashCode() << 32 | simSerial.hashCode()));
        return uuid.toString();
    }

    /**
     * Throws when init has not run or the stored context has been collected.
     */
    private Context getApplicationContext() {
        final Context context = applicationContextRef == null ? null : applicationContextRef.get();
        if (context == null) {
            throw new RuntimeException("applicationContext is null");
        }
        return context;
    }


    /**
     * Created lazily without synchronisation.
     */
    public static IdentifierManager getInstance() {
        if (instance == null) {
            instance = new IdentifierManager();
        }
        return instance;
    }

    private void saveDeviceIdToPreference() {
        String mDeviceId = acquireDeviceId();
        if (StringUtils.isNotEmpty(mDeviceId)) {
            PreferenceHelper.setLastDeviceId(mDeviceId);
        }
    }


    public String acquireAdvertisingId() {
        return playServicesHelper.acquireAdvertisingId();
    }

    public String acquireDeviceId() {
        return acquireDeviceId(acquireAdvertisingId());
    }

    /**
     * Example: aid "ABC" gives hash("abc"); a null or empty aid moves to the mixed hardware UUID,
     * and only an empty mixed ID falls back to the stored preference.
     */
    public String acquireDeviceId(final String aid) {
        final String mDeviceId;

        if (StringUtils.isNotEmpty(aid)) {
            mDeviceId = hash(aid);
            VPLog.d(TAG, "using aid as deviceId : " + mDeviceId);
        } else {
            final String mixedId = generateMixedId();
            if (StringUtils.isNotEmpty(mixedId)) {
                mDeviceId = hash(mixedId);
                VPLog.d(TAG, "using mixed as deviceId : " + mDeviceId);
            } else {
                mDeviceId = PreferenceHelper.getLastDeviceId();
                VPLog.d(TAG, "using lastdevice as deviceId : " + mDeviceId);
            }
        }
        return mDeviceId;
    }

    public String getAndroidId() {
        String android_id = null;
        // ANDROID_ID is read only on API level 9 and above; older devices get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return android_id;
    }

    /**
     * Encrypts the raw advertising ID with the SDK secret key.
     */
    public String getIfa() {
        return Encryptor.Aes128FromString(acquireAdvertisingId(), ElbeLor.getSecretKey());
    }

    public String getImei() {
        String IMEI = null;
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission a SecurityException leaves the value null;
            // getSimSerial behaves the same way.
            IMEI = telephonyManager.getDeviceId();
        }
        catch (SecurityException ignored) {}
        return IMEI;
    }

    public String getSimSerial() {
        String simSerialNumber = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            simSerialNumber = telephonyManager.getSimSerialNumber();
        } catch (SecurityException ignored) {}
        return simSerialNumber;
    }

    /**
     * The helper must be initialised before saveDeviceIdToPreference reads the advertising ID
     * through it.
     */
    public void init(Context context) {
        this.applicationContextRef = new WeakReference<>(context);
        this.playServicesHelper = new PlayServicesHelper(context);
        this.playServicesHelper.init();
        saveDeviceIdToPreference();
    }

    public boolean isGooglePlayServicesAvailable() {
        return this.playServicesHelper.isGooglePlayServicesAvailable();
    }

    public boolean isTrackingLimited() {
        return playServicesHelper.isLimitAdTrackingEnabled();
    }


}
