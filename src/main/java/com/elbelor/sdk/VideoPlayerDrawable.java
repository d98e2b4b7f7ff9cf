/*
 * Keys for the icons drawn on the video player's buttons.
 */
package com.elbelor.sdk;

public enum VideoPlayerDrawable {
	Play,
	Pause,
	Replay,
	Mute,
	Unmute,
	Expand,
	Collapse,
	Close,
	Go,
	Download,
	GoLarge,
	DownloadLarge
}
