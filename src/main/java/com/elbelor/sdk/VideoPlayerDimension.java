/*
 * Keys for video player text sizes and units, margins and progress bar height.
 */
package com.elbelor.sdk;

public enum VideoPlayerDimension {
	TimeTextUnit,
	TimeTextSize,
	TitleTextUnit,
	TitleTextSize,
	TimeTextLeftMargin,
	TimeTextRightMargin,
	TitleTextLeftMargin,
	TitleTextRightMargin,
	ProgressbarHeight,
	LaunchButtonMargin,
	MuteButtonMargin,
	ExpandButtonMargin
}
