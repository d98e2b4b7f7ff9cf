package com.elbelor.sdk.ad.vast;

import com.elbelor.sdk.util.StringUtils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * What a VAST NonLinear and Companion element have in common: a size and one of three resource
 * kinds, shown as a page by Impression.generateHtml.
 */
public class ComplexAd {

	public enum ResourceType { Static, Iframe, Html }

	public String staticResource;
	public String staticResourceType;
	public String iframeResource;
	public String htmlResource;
	public int width;
	public int height;
	public int expandedWidth;
	public int expandedHeight;

	ComplexAd(Node node, XPath xpath) throws XPathExpressionException {
		width = toInt(xpath.evaluate("@width", node));
		height = toInt(xpath.evaluate("@height", node));
		expandedWidth = toInt(xpath.evaluate("@expandedWidth", node));
		expandedHeight = toInt(xpath.evaluate("@expandedHeight", node));
		staticResource = xpath.evaluate("StaticResource", node).trim();
		staticResourceType = xpath.evaluate("StaticResource/@creativeType", node);
		iframeResource = xpath.evaluate("IFrameResource", node).trim();
		htmlResource = xpath.evaluate("HTMLResource", node).trim();
	}

	static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The first resource present, in the order static, iframe, HTML.
	 */
	public ResourceType getResourceType() {
		if (StringUtils.isNotEmpty(staticResource)) {
			return ResourceType.Static;
		} else if (StringUtils.isNotEmpty(iframeResource)) {
			return ResourceType.Iframe;
		}
		return ResourceType.Html;
	}
}
