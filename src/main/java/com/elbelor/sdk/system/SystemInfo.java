/*
 * Holds a process-wide snapshot of the network operator name and the locale country, taken once
 * when initInstance runs. getInstance returns null until then, and a later initInstance replaces
 * the snapshot. Model and OS version are read from Build on each call.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class SystemInfo {
	private static SystemInfo instance;
	
	private String country;
	private String carrier;
	
	/**
	 * A missing TelephonyManager or any exception during the lookup leaves carrier null, while the
	 * country is still read.
	 */
	private SystemInfo(Context context) {
		try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null) {
                carrier = telephonyManager.getNetworkOperatorName();
            } else {
                carrier = null;
            }
		} catch (Exception e) {
			carrier = null;
		}

        country = context.getResources().getConfiguration().locale.getCountry();
	}

	public static SystemInfo getInstance() {
		return instance;
	}

	public static void initInstance(Context context) {
		instance = new SystemInfo(context);
	}
	
	public String getCarrier() {
		return carrier;
	}

	public String getCountry() {
		return country;
	}

	public String getModelName() {
		return Build.MODEL;
	}

	public String getOsName() {
		return "Android";
	}
	
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
