package com.elbelor.sdk.ad.vast;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * A VAST NonLinear element: a banner shown over or instead of the video.
 */
public class NonLinearAd extends ComplexAd {
	public boolean scalable;
	public boolean maintainAspectRatio;

	NonLinearAd(Node node, XPath xpath) throws XPathExpressionException {
		super(node, xpath);
		scalable = "true".equals(xpath.evaluate("@scalable", node));
		maintainAspectRatio = "true".equals(xpath.evaluate("@maintainAspectRatio", node));
	}
}
