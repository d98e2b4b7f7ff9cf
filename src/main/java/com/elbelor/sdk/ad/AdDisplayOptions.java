/*
 * Display settings for an ad view, filled in only through the nested Builder: a forced width and
 * height, a video listener and a map of text ad style entries. A width or height that was never
 * set stays null, and isWidthForced and isHeightForced report this.
 */
package com.elbelor.sdk.ad;

import com.elbelor.sdk.VPAdView;

import java.util.HashMap;

public final class AdDisplayOptions {
	private Integer width;
	private Integer height;
	private VPAdView.VideoListener videoListener;
	private HashMap<String, String> textAdStyle;
	
	// getters
	public int getWidth() {
		// Unboxes the Integer, so when no width was set this throws NullPointerException; check
		// isWidthForced first. getHeight behaves the same way with isHeightForced.
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public VPAdView.VideoListener getVideoListener() {
		return videoListener;
	}
	
	public HashMap<String, String> getTextAdStyle() {
		return textAdStyle;
	}
	
	public boolean isWidthForced() {
		return width != null;
	}
	
	public boolean isHeightForced() {
		return height != null;
	}
	
	public static class Builder {
		private Integer width = null;
		private Integer height = null;
		private VPAdView.VideoListener videoListener = null;
		private HashMap<String, String> textAdStyle = null;
		
		public Builder() {}
		
		public Builder width(int value) {
			width = value;
			return this;
		}
		
		public Builder height(int value) {
			height = value;
			return this;
		}
		
		public Builder textAdStyle(String key, String value) {
			// The map is created on first use, so it stays null when no style is given; a repeated
			// key replaces the earlier value.
			if (textAdStyle == null) {
				textAdStyle = new HashMap<>();
			}
			
			textAdStyle.put(key, value);
			
			return this;
		}
		
		public Builder videoListener(VPAdView.VideoListener listener) {
			videoListener = listener;
			return this;
		}
		
		public AdDisplayOptions build() {
			AdDisplayOptions options = new AdDisplayOptions();
			
			options.width = width;
			options.height = height;
			options.videoListener = videoListener;
			options.textAdStyle = textAdStyle;
			
			return options;
		}
	}
}
