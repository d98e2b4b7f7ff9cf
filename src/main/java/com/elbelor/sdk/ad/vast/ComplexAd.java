package com.elbelor.sdk.ad.vast;

import com.elbelor.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What a VAST NonLinear and Companion element have in common: a size, one of three resource
 * kinds, shown as a page by Impression.generateHtml, and a click-through with its trackings,
 * named after the element (NonLinearClickThrough, CompanionClickTracking and so on).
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
	String clickThrough;
	final List<String> clickTrackings = new ArrayList<>();

	ComplexAd(Node node, XPath xpath) throws XPathExpressionException {
		width = toInt(xpath.evaluate("@width", node));
		height = toInt(xpath.evaluate("@height", node));
		expandedWidth = toInt(xpath.evaluate("@expandedWidth", node));
		expandedHeight = toInt(xpath.evaluate("@expandedHeight", node));
		staticResource = xpath.evaluate("StaticResource", node).trim();
		staticResourceType = xpath.evaluate("StaticResource/@creativeType", node);
		iframeResource = xpath.evaluate("IFrameResource", node).trim();
		htmlResource = xpath.evaluate("HTMLResource", node).trim();
		clickThrough = xpath.evaluate(node.getNodeName() + "ClickThrough", node).trim();
		NodeList nodes = (NodeList) xpath.evaluate(node.getNodeName() + "ClickTracking", node, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			clickTrackings.add(nodes.item(i).getTextContent().trim());
		}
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
