package com.elbelor.sdk.ad.vast;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A VAST NonLinear element: a banner shown over or instead of the video, with its own
 * click-through.
 */
public class NonLinearAd extends ComplexAd {
	public boolean scalable;
	public boolean maintainAspectRatio;
	String clickThrough;
	final List<String> clickTrackings = new ArrayList<>();

	NonLinearAd(Node node, XPath xpath) throws XPathExpressionException {
		super(node, xpath);
		scalable = "true".equals(xpath.evaluate("@scalable", node));
		maintainAspectRatio = "true".equals(xpath.evaluate("@maintainAspectRatio", node));
		clickThrough = xpath.evaluate("NonLinearClickThrough", node).trim();
		NodeList nodes = (NodeList) xpath.evaluate("NonLinearClickTracking", node, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			clickTrackings.add(nodes.item(i).getTextContent().trim());
		}
	}
}
