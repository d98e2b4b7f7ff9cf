package com.elbelor.sdk.ui.view.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import com.elbelor.sdk.util.DipUtils;

import java.io.InputStream;

/**
 * Backgrounds the SDK's views use without resources of their own, by name. Placeholder art: a
 * rounded box each, in colours that keep white text readable; buttons are darker when pressed.
 */
public final class EmbededBitmapDrawableUtil {

	private EmbededBitmapDrawableUtil() {
	}

	private static GradientDrawable box(int color, int radiusDip) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(DipUtils.convertDipToPixel(radiusDip));
		return drawable;
	}

	private static Drawable button(int color, int pressedColor) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, box(pressedColor, 6));
		drawable.addState(new int[] {}, box(color, 6));
		return drawable;
	}

	/**
	 * sdk_push_frame (popup frame), sdk_button (popup button), sdk_video_button.9 (player button
	 * that can be used) and sdk_video_gray_button.9 (player button still counting down); null for
	 * any other name.
	 */
	public static Drawable getEmbededDrawable(Context context, String name) {
		if ("sdk_push_frame".equals(name)) {
			return box(0xF0263238, 12);
		} else if ("sdk_button".equals(name)) {
			return button(0xFF455A64, 0xFF263238);
		} else if ("sdk_video_button.9".equals(name)) {
			return button(0xCC1565C0, 0xCC0D47A1);
		} else if ("sdk_video_gray_button.9".equals(name)) {
			return box(0xCC424242, 6);
		}
		return null;
	}

	/**
	 * Decodes an image drawn for xhdpi screens, scaled to this screen's density; null when the
	 * stream is not an image.
	 */
	public static Bitmap getBitmapFromStream(Context context, InputStream stream) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = DisplayMetrics.DENSITY_XHIGH;
		options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		options.inScaled = true;
		return BitmapFactory.decodeStream(stream, null, options);
	}
}
