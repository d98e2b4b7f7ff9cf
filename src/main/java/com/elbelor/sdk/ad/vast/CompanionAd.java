package com.elbelor.sdk.ad.vast;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * A VAST Companion element: an ad shown beside the video, with its own click-through.
 */
public class CompanionAd extends ComplexAd {

	CompanionAd(Node node, XPath xpath) throws XPathExpressionException {
		super(node, xpath);
	}
}
