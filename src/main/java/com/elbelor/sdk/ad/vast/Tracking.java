package com.elbelor.sdk.ad.vast;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * A tracking URL of a VAST document and the event that fires it.
 */
public class Tracking {

	/**
	 * VAST event names, matched in any case; closeLinear is Close. Anything else is Unknown.
	 */
	public enum Event {
		Unknown, Impression, ViewableImpression, CreativeView, Start, FirstQuartile, Midpoint, ThirdQuartile,
		Complete, Rewind, Pause, Resume, Mute, Unmute, Close, Collapse, Expand, Fullscreen;

		static Event from(String name) {
			if ("closeLinear".equalsIgnoreCase(name)) {
				return Close;
			}
			for (Event event : values()) {
				if (event.name().equalsIgnoreCase(name)) {
					return event;
				}
			}
			return Unknown;
		}
	}

	public Event event;
	public String id;
	public String uri;
	/**
	 * Impressions count once per ad however often they are asked for.
	 */
	boolean sent;

	public Tracking(Event event, String id, String uri) {
		this.event = event;
		this.id = id;
		this.uri = uri;
	}

	/**
	 * node is a Tracking element: event attribute, URL as text.
	 */
	public Tracking(Node node, XPath xpath) throws XPathExpressionException {
		this(Event.from(xpath.evaluate("@event", node)), xpath.evaluate("@id", node), node.getTextContent().trim());
	}
}
