package com.elbelor.sdk.ad.vast;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A VAST Linear element: the video itself, its tracking events and click-through.
 */
public class LinearAd {

	/**
	 * A VAST MediaFile: the video URL and its size.
	 */
	public static class MediaFile {
		public boolean scalable;
		public int width;
		public int height;
		public String src;
		public String poster;
	}

	/**
	 * Duration in ms, -1 when the Duration element is missing or not HH:MM:SS(.mmm).
	 */
	public int duration;
	/**
	 * Click-throughs that lead to an app store: the player then offers to get the app.
	 */
	public List<String> downloadableThroughs = new ArrayList<>();

	final List<MediaFile> mediaFiles = new ArrayList<>();
	final List<Tracking> trackings = new ArrayList<>();
	String clickThrough;
	final List<String> clickTrackings = new ArrayList<>();
	private final String creativeAdId;
	private final Set<Tracking.Event> progressSent = EnumSet.noneOf(Tracking.Event.class);

	LinearAd(Node node, XPath xpath, String creativeAdId) throws XPathExpressionException {
		this.creativeAdId = creativeAdId;
		duration = parseDuration(xpath.evaluate("Duration", node));

		NodeList nodes = (NodeList) xpath.evaluate("MediaFiles/MediaFile", node, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node item = nodes.item(i);
			MediaFile mediaFile = new MediaFile();
			mediaFile.src = item.getTextContent().trim();
			mediaFile.width = ComplexAd.toInt(xpath.evaluate("@width", item));
			mediaFile.height = ComplexAd.toInt(xpath.evaluate("@height", item));
			mediaFile.scalable = "true".equals(xpath.evaluate("@scalable", item));
			mediaFile.poster = xpath.evaluate("@poster", item);
			mediaFiles.add(mediaFile);
		}

		nodes = (NodeList) xpath.evaluate("TrackingEvents/Tracking", node, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			trackings.add(new Tracking(nodes.item(i), xpath));
		}

		clickThrough = xpath.evaluate("VideoClicks/ClickThrough", node).trim();
		if (clickThrough.startsWith("market://") || clickThrough.contains("play.google.com/store/apps")) {
			downloadableThroughs.add(clickThrough);
		}
		nodes = (NodeList) xpath.evaluate("VideoClicks/ClickTracking", node, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			clickTrackings.add(nodes.item(i).getTextContent().trim());
		}
	}

	private static int parseDuration(String text) {
		Matcher m = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?").matcher(text.trim());
		if (!m.matches()) {
			return -1;
		}
		int millis = m.group(4) == null ? 0 : Integer.parseInt((m.group(4) + "00").substring(0, 3));
		return ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3))) * 1000 + millis;
	}

	public String getCreativeAdId() {
		return creativeAdId;
	}

	/**
	 * The first media file with a URL, or null when there is none.
	 */
	public MediaFile getFirstMediaFile() {
		for (MediaFile mediaFile : mediaFiles) {
			if (!mediaFile.src.isEmpty()) {
				return mediaFile;
			}
		}
		return null;
	}

	/**
	 * Sends each quartile once as playback passes it. (0, 0) means the video has played to its
	 * end: every quartile not sent yet and Complete go out. Other positions with an unknown
	 * duration send nothing.
	 */
	public void checkVideoPlayingRate(Context context, int pos, int dur) {
		boolean done = pos == 0 && dur == 0;
		float rate = done ? 1f : dur > 0 ? (float) pos / dur : 0f;
		sendOnce(context, Tracking.Event.FirstQuartile, rate >= 0.25f, pos);
		sendOnce(context, Tracking.Event.Midpoint, rate >= 0.5f, pos);
		sendOnce(context, Tracking.Event.ThirdQuartile, rate >= 0.75f, pos);
		sendOnce(context, Tracking.Event.Complete, done, pos);
	}

	private void sendOnce(Context context, Tracking.Event event, boolean reached, int pos) {
		if (reached && progressSent.add(event)) {
			VastUtils.sendTrackingEvent(context, this, event, pos);
		}
	}
}
