/*
 * Builds each player icon as a ShapeDrawable around a custom Shape that paints a coloured rounded
 * box with a white word on it. The public getters choose the colour, the word and the size, then
 * go through icon or label, which set the intrinsic size in pixels. Pixel sizes come from
 * DipUtils, so they use whatever density DipUtils.init stored, or 1.0 if it has not run.
 * ShapeDrawable resizes the shape to its bounds before drawing, so the box and its text scale to
 * the size a view gives them.
 */
package com.elbelor.sdk.ui.view.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.elbelor.sdk.util.DipUtils;

/**
 * Default icons of the video player. Placeholder art: each is one rounded box in its own colour
 * with the control's word on it in white; the basic layouts get larger boxes.
 */
public final class VideoPlayerDrawableUtils {

	private VideoPlayerDrawableUtils() {
	}

	/**
	 * A filled rounded box with a centred word.
	 */
	private static final class Label extends Shape {
		private final int color;
		private final String word;

		Label(int color, String word) {
			this.color = color;
			this.word = word;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			// The corner radius is a quarter of the height, e.g. 20 px corners on an 80 px high
			// box.
			float radius = getHeight() / 4;
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setColor(color);
			canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			// The text size is the smaller of 45% of the height and a width share per character.
			// For "Replay" in a 160×80 box this is min(36, 160×1.6/6 ≈ 42.7) = 36. Math.max keeps
			// an empty word from dividing by zero.
			paint.setTextSize(Math.min(getHeight() * 0.45f, getWidth() * 1.6f / Math.max(word.length(), 1)));
			// The ascent is negative, so (height − ascent − descent)/2 puts the middle of the
			// glyphs on the middle of the box. x is the centre because the text is centre-aligned.
			canvas.drawText(word, getWidth() / 2, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
		}
	}

	/**
	 * Width and height are already pixels; the caller converts them.
	 */
	private static Drawable label(int color, String word, int width, int height) {
		ShapeDrawable drawable = new ShapeDrawable(new Label(color, word));
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	private static Drawable icon(int color, String word, boolean basic) {
		// Icons are twice as wide as they are high. At density 2, a basic icon is 80 px high and
		// 160 px wide, and any other is 64×128.
		int size = DipUtils.convertDipToPixel(basic ? 40 : 32);
		return label(color, word, size * 2, size);
	}

	public static Drawable getPlayButtonDrawable(Context context) {
		return icon(0xFF2E7D32, "Play", true);
	}

	public static Drawable getPauseButtonDrawable(Context context) {
		return icon(0xFFE65100, "Pause", true);
	}

	public static Drawable getReplayButtonDrawable(Context context) {
		return icon(0xFF1565C0, "Replay", true);
	}

	/**
	 * Shown while the sound is off.
	 */
	public static Drawable getMuteOnButtonDrawable(Context context, boolean basic) {
		return icon(0xFFC62828, "Muted", basic);
	}

	/**
	 * Shown while the sound is on.
	 */
	public static Drawable getMuteOffButtonDrawable(Context context, boolean basic) {
		return icon(0xFF00695C, "Sound", basic);
	}

	public static Drawable getExpandButtonDrawable(Context context, boolean basic) {
		return icon(0xFF6A1B9A, "Full", basic);
	}

	public static Drawable getCollapseButtonDrawable(Context context, boolean basic) {
		return icon(0xFF283593, "Small", basic);
	}

	public static Drawable getLaunchButtonDrawable(Context context) {
		return icon(0xFF37474F, "Open", false);
	}

	public static Drawable getGetAppButtonDrawable(Context context) {
		return icon(0xFF1B5E20, "Get", false);
	}

	public static Drawable getLaunchBigButtonDrawable(Context context) {
		// A wide button, four times its height: 96×384 px at density 2.
		int height = DipUtils.convertDipToPixel(48);
		return label(0xFF37474F, "Learn More", height * 4, height);
	}

	public static Drawable getGetAppBigButtonDrawable(Context context) {
		int height = DipUtils.convertDipToPixel(48);
		return label(0xFF1B5E20, "Install Now", height * 4, height);
	}

	/**
	 * The size is taken in pixels from the caller. Basic layouts get opaque grey; the others get
	 * black with 0xCC alpha.
	 */
	public static Drawable getCloseButtonDrawable(int width, int height, boolean basic) {
		return label(basic ? 0xFF424242 : 0xCC000000, "Close", width, height);
	}
}
