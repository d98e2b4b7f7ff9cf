package com.elbelor.sdk.ad.vast;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.ad.Impression;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A VAST document: its Ad elements in document order, for one placement.
 */
public class Vast {
	public List<VideoAd> adList = new ArrayList<>();
	public AdDimension adDimension;
	public String placement;

	public Vast(Reader reader, String placement, AdDimension adDimension) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException, Impression.ImpressionParseException {
		this(createDocumentWithReader(reader), XPathFactory.newInstance().newXPath(), placement, adDimension);
	}

	/**
	 * node is the parent of the VAST element (the document, or the element holding it inside an
	 * imp response).
	 */
	public Vast(Node node, XPath xpath, String placement, AdDimension adDimension) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException, Impression.ImpressionParseException {
		this.placement = placement;
		this.adDimension = adDimension;
		NodeList ads = (NodeList) xpath.evaluate("VAST/Ad", node, XPathConstants.NODESET);
		for (int i = 0; i < ads.getLength(); i++) {
			adList.add(new VideoAd(ads.item(i), xpath));
		}
	}

	public static Document createDocumentWithReader(Reader reader) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A DTD is allowed, but nothing outside the document is loaded for it or its entities.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Not a feature of this parser.
		}
		return factory.newDocumentBuilder().parse(new InputSource(reader));
	}

	/**
	 * True when the first ad is a Wrapper, whose VASTAdTagURI is then followed.
	 */
	public boolean hasWrapper() {
		return !adList.isEmpty() && adList.get(0).isWrapper;
	}
}
