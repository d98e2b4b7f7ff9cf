/*
 * Reads the default display through WindowManager to report its pixel size and current
 * orientation, and converts a size into a JSON object in dip units. getScreenOrientation does the
 * core work. getScreenOrientationShort collapses its result to "L" or "P", and isScreenPortrait
 * and isScreenLandscape are built on that letter. Nothing is cached, so each call queries the
 * display again.
 */
package com.elbelor.sdk.system;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.VPLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenInfo {
	private final static String TAG = ScreenInfo.class.getSimpleName();

    @TargetApi(13)
	public static Point getDisplaySize(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();

        if (Build.VERSION.SDK_INT >= 13)
            display.getSize(outSize);
        else {
            // getWidth() is deprecated in API level 13
            outSize.x = display.getWidth();
            outSize.y = display.getHeight();
        }

        return outSize;
    }

    /**
     * Infers the device's natural orientation by comparing the current rotation with the current
     * pixel dimensions, then maps the rotation to an ActivityInfo constant. For example, a device
     * at ROTATION_90 reporting 1920x1080 has width > height, so it is treated as natural portrait
     * and the result is SCREEN_ORIENTATION_LANDSCAPE. A device at ROTATION_90 reporting 800x1280
     * falls into the natural-landscape branch and yields SCREEN_ORIENTATION_PORTRAIT.
     */
    public static int getScreenOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    VPLog.v(TAG, "Unknown screen orientation. Defaulting to portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    VPLog.v(TAG, "Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Collapses both landscape constants to "L" and both portrait constants to "P"; any other
     * value also becomes "L". As a result, isScreenLandscape, being the negation of
     * isScreenPortrait, is true for anything not recognized as portrait.
     */
    public static String getScreenOrientationShort(Context context) {
        String res = "L";
        int orientation = getScreenOrientation(context);
        switch(orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                res = "L";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                res = "L";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                res = "P";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                res = "P";
                break;
            default:
                VPLog.v(TAG, "Unknown screen orientation. Defaulting to landscape.");
                res = "L";
                break;
        }

        return res;
    }

	public static Point getScreenSize(Context context) {
        return getDisplaySize(context);
	}

    public static boolean isScreenLandscape(Context context) {
        return !isScreenPortrait(context);
    }

    public static boolean isScreenPortrait(Context context) {
        return getScreenOrientationShort(context).equals("P");
    }
	
	/**
	 * Puts "width" and "height", each pixel coordinate passed through
	 * DipUtils.convertPixelToCurrentDip. A null point gives an empty object. A JSONException is
	 * swallowed, leaving whatever was already put.
	 */
	public static JSONObject toJsonObjectDipWithSize(Point value) {
		JSONObject jsonObject = new JSONObject();
		
		if (value != null) {
			try {
				jsonObject.put("width", DipUtils.convertPixelToCurrentDip(value.x));
				jsonObject.put("height", DipUtils.convertPixelToCurrentDip(value.y));
			} catch (JSONException e) {
                // nothing
			}
		}
			
		return jsonObject;
	}
}
