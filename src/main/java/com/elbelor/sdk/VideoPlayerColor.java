/*
 * Keys naming each colorable part of the video player's controls and texts.
 */
package com.elbelor.sdk;

public enum VideoPlayerColor {
	ProgressbarBackground,
	ProgressbarBuffered,
	Progressbar,
	ElapsedTimeText,
	TotalTimeText,
	VendorTitle,
	VendorTitleBackground,
	BottomControlBackground,
	FullControlBackground
}
