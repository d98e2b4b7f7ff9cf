package com.elbelor.sdk;

/**
 * Layout flags from different groups are OR'd into one int, and each group sits in its own mask.
 * For example, TITLE_CENTER | PROGRESS_TOTAL | LANDING_DETAILS_GONE = 3 | 32 | 512 = 547, and 547
 * & PROGRESS_LAYOUT_MASK = 32.
 */
public final class VideoPlayerLayout {
	// constants
	/**
	 * Same as {@link VideoPlayerLayout#TITLE_LEFT}.
	 */
	public static final int TITLE_DEFAULT = 1;
	/**
	 * Title is aligned to left side.
	 */
	public static final int TITLE_LEFT = 1;
	/**
	 * Title is aligned to right side.
	 */
	public static final int TITLE_RIGHT = 2;
	/**
	 * Title is aligned to center.
	 */
	public static final int TITLE_CENTER = 3;
	
	
	/**
	 * The default orientation is the vertical value, 4096.
	 */
	public static final int LANDING_ORIENTATION_DEFAULT = 4096;
	
	/**
	 * During landing, device display will be fixed vertically.
	 */
	public static final int LANDING_ORIENTATION_VERTICAL = 4096;
	
	/**
	 * During landing, device display will be fixed horizontally.
	 */
	public static final int LANDING_ORIENTATION_HORIZONTAL = 8192;
	
	
	public static final int LANDING_DETAILS_DEFAULT = 256;
	
	/**
	 * During landing, product detail will be visible.
	 */
	public static final int LANDING_DETAILS_VISIBLE = 256;
	
	/**
	 * During landing, product detail will be gone.
	 */
	public static final int LANDING_DETAILS_GONE = 512;
	
	/**
	 * Same as {@link VideoPlayerLayout#PROGRESS_ROUND}.
	 */
	public static final int PROGRESS_DEFAULT = 16;
	
	public static final int PROGRESS_ROUND = 16;
	
	public static final int PROGRESS_TOTAL = 32;
	
	/**
	 * 48 equals ROUND | TOTAL (16 | 32), so read a group by comparing its masked value for
	 * equality, not by testing single bits.
	 */
	public static final int PROGRESS_REMAINED = 48;
	
	/**
	 * Monotone progressbar will be shown without elapsed progress.
	 */
	public static final int PROGRESS_UNDERBAR = 64;
	
	public static final int FULLSCREEN_DEFAULT = 65536;
	
	/**
	 * Same as {@link VideoPlayerLayout#FULLSCREEN_DEFAULT}.
	 */
	public static final int FULLSCREEN_TITLE = 65536;
	
	/**
	 * Bottom display will be changed to Landing information + Landing button.
	 */
	public static final int FULLSCREEN_LANDING_BUTTON = 131072;
	
	
	// masks
	public static final int TITLE_LAYOUT_MASK = 0x000f;
	/**
	 * FULLSCREEN_LAYOUT_MASK covers the fifth hex digit (0x10000 and 0x20000) and does not overlap
	 * the other masks.
	 */
	public static final int LANDING_ORIENTATION_LAYOUT_MASK = 0xf000;
	public static final int LANDING_DETAILS_LAYOUT_MASK = 0x0f00;
	public static final int PROGRESS_LAYOUT_MASK = 0x00f0;
	public static final int FULLSCREEN_LAYOUT_MASK = 0xf0000;
}
