/*
 * Builds one creative from its XML node with the shared XPath. The first Linear element, if there
 * is one, becomes a LinearAd, and each NonLinear and Companion element becomes a list entry in
 * document order.
 */
package com.elbelor.sdk.ad.vast;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A VAST Creative element: a linear ad, non-linear ads or companion ads. Creatives with the same
 * sequence are shown together.
 */
public class Creative {
	public int sequence;
	public LinearAd linearAd;
	public List<NonLinearAd> nonLinearAds = new ArrayList<>();
	public List<CompanionAd> companionAds = new ArrayList<>();

	/**
	 * A missing or non-numeric sequence is 0.
	 */
	public Creative(Node node, XPath xpath) throws XPathExpressionException {
		sequence = ComplexAd.toInt(xpath.evaluate("@sequence", node));
		// AdID is preferred. When it is empty the id attribute is used, and when both are absent
		// the linear ad gets an empty string.
		String adId = xpath.evaluate("@AdID", node);
		if (adId.isEmpty()) {
			adId = xpath.evaluate("@id", node);
		}

		// NODE gives the first match or null, so any further Linear elements are ignored.
		Node linear = (Node) xpath.evaluate("Linear", node, XPathConstants.NODE);
		if (linear != null) {
			linearAd = new LinearAd(linear, xpath, adId);
		}

		NodeList nodes = (NodeList) xpath.evaluate("NonLinearAds/NonLinear", node, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			nonLinearAds.add(new NonLinearAd(nodes.item(i), xpath));
		}

		nodes = (NodeList) xpath.evaluate("CompanionAds/Companion", node, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			companionAds.add(new CompanionAd(nodes.item(i), xpath));
		}
	}
}
