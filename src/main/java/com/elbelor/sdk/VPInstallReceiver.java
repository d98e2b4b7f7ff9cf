/*
 * Receives the Play Store install-referrer broadcast, saves the referrer through PreferenceHelper,
 * announces it with ACTION_RECEIVED_INSTALL_REFERRER, and then passes the same intent to every
 * receiver class named in this receiver's manifest meta-data.
 */
package com.elbelor.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.VPLog;

public class VPInstallReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVED_INSTALL_REFERRER = "com.elbelor.sdk.VPInstallReceiver.ACTION_RECEIVED_INSTALL_REFERRER";

	private static final String TAG = "VPInstallReceiver";

	/**
	 * Each meta-data value must name a BroadcastReceiver class with a no-argument constructor. The
	 * first entry that fails ends the loop, and the entries after it are skipped.
	 */
	private void forwardToOtherReceivers(Context context, Intent intent) {
		try {
			final PackageManager packageManager = context.getPackageManager();
			final ComponentName componentName = new ComponentName(context, VPInstallReceiver.class.getName());
			final ActivityInfo receiverInfo = packageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
			if (receiverInfo != null) {
				final Bundle metaData = receiverInfo.metaData;
				if (metaData != null) {
					for (final String key : metaData.keySet()) {
						final String value = metaData.getString(key);
						final Class<?> clazz = Class.forName(value);
						final BroadcastReceiver instance = (BroadcastReceiver) clazz.newInstance();
						instance.onReceive(context, intent);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
			try {
				final Bundle extras = intent.getExtras();
				// An intent without extras returns before forwarding, so the other receivers never
				// see it.
				if (extras == null) {
					return;
				}
				final String referrer = extras.getString("referrer");
				VPLog.cp(TAG, "install_referrer is: " + referrer);
				PreferenceHelper.setReferrer(context, referrer);
				// Other parts of the app can listen for this action to learn that the referrer has
				// been saved.
				context.sendBroadcast(new Intent(ACTION_RECEIVED_INSTALL_REFERRER));
			} catch (Exception e) {
				VPExceptionHandler.report(e);
			}
			// Forwarding still happens when saving the referrer threw.
			forwardToOtherReceivers(context, intent);
		}
	}
}
