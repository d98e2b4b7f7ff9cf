package com.elbelor.sdk.ad.vast;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A VAST Companion element: an ad shown beside the video, with its own click-through.
 */
public class CompanionAd extends ComplexAd {
	String clickThrough;
	final List<String> clickTrackings = new ArrayList<>();

	CompanionAd(Node node, XPath xpath) throws XPathExpressionException {
		super(node, xpath);
		clickThrough = xpath.evaluate("CompanionClickThrough", node).trim();
		NodeList nodes = (NodeList) xpath.evaluate("CompanionClickTracking", node, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			clickTrackings.add(nodes.item(i).getTextContent().trim());
		}
	}
}
