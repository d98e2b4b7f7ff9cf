package com.elbelor.sdk.ad.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One VAST Ad element parsed into public fields. Absent optional elements and attributes are read
 * through XPath string evaluation, so they give empty strings rather than null.
 */
public class VideoAd {

    public boolean isWrapper;

    @NonNull public String id;
    public int sequence;

    public String advertiserName;
    public String adSystemName;
    public String adSystemVersion;
    public String adTitle;
    public String adDescription;

    public Tracking impressionTracking;
    public Tracking viewableImpressionTracking;

    public String errorUri;

    /**
     * Sequenced creative list.
     * index 0 : first creative set
     * index 1 : second creative set
     * index n : ...
     */
    public List<Set<Creative>> creativeList;

    /**
     * Set only for an InLine ad; stays null for a Wrapper.
     */
    public String surveyUri;

    public String pricingModel;
    public String pricingCurrency;

    /**
     * With type 'elbelor' extension, we can get CustomTracking feature.
     *
     * Example)
     * <Extensions>
     *     <Extension type="elbelor">
     *         <CustomTracking>
     *             <Tracking event="remove">TRACKING_URL?packageName={package_name}</Tracking>
     *         </CustomTracking>
     *     </Extension>
     * </Extensions>
     *
     * Above XML's TEMPLATE is 'TRACKING_URL?packageName={package_name}',
     * EVENT is 'remove', PARAM_KEYS IS 'package_name'
     */
    public Map<Tracking.Event, Tracking> customTrackings;

    /**
     * Elbelor AdServer standard extension.
     *
     * Example)
     * <Extensions>
     *     <Extension type="elbelor">
     *          <ad_id>SDFSADF-SDFAF-ASDFASDFS-ASDFAS</ad_id>
     *          <creative_id>XXXX</creative_id>
     *          ..
     *     </Extension>
     * </Extensions>
     *
     * Generally there are only type 'elbelor' key in below attributes.
     * The child of 'extension' nodes will be key of the attributes.
     * For technical limitation, if the child node has attribute(s), the attribute(s) will be added to key with '/' prefix.
     *
     * Example)
     * <Extensions>
     *     <Extension type="elbelor">
     *          <flow a="0" b="1"/>
     *          <completion>{"5": "5 second speech.", "10": "10 second speech."}</completion>
     *     </Extension>
     * </Extensions>
     *
     * Extension attributes will be
     * flow/a : 0
     * flow/b : 1
     * completion : {"5": "5 second speech.", "10": "10 second speech."}
     *
     */
    public Map<String, String> extensionAttributes;

    /**
     * This constructor never sets it, so it starts out null.
     */
    @Nullable
    public List<VideoAd> wrapperEntries;

    /**
     * Set only for a Wrapper ad; stays null for InLine.
     */
    public String adTagUri;

    /**
     * node must be an Ad element with an InLine or Wrapper child, and every later lookup is
     * relative to that child.
     */
    public VideoAd(Node node, XPath xpath) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException, Impression.ImpressionParseException {

        // id
        this.id = xpath.evaluate("@id", node);

        /*
         * InLine or Wrapper main node
         */
        Node inline = (Node)xpath.evaluate("InLine|Wrapper", node, XPathConstants.NODE);
        // When both children exist, the first in document order decides. When neither exists,
        // inline is null and getNodeName throws NullPointerException.
        this.isWrapper = "Wrapper".equals(inline.getNodeName());

        // sequence
        try {
            // A missing or non-numeric sequence attribute makes parseInt throw, so sequence
            // becomes 0.
            this.sequence = Integer.parseInt(xpath.evaluate("@sequence", node));
        } catch (NumberFormatException e) {
            this.sequence = 0;
        }

        // advertiser
        this.advertiserName = xpath.evaluate("Advertiser", inline);

        // adSystem
        this.adSystemVersion = xpath.evaluate("AdSystem/@version", inline);
        this.adSystemName = xpath.evaluate("AdSystem", inline);

        // adTitle
        this.adTitle = xpath.evaluate("AdTitle", inline);

        // description
        this.adDescription = xpath.evaluate("Description", inline);

        // impressions
        String impressionUri = xpath.evaluate("Impression", inline);
        // String evaluation reads only the first matching node, so any further Impression elements
        // are ignored.
        String impressionId = xpath.evaluate("Impression/@id", inline);
        String viewableImpressionUri = xpath.evaluate("ViewableImpression/Viewable", inline);
        String viewableImpressionId = xpath.evaluate("ViewableImpression/Viewable/@id", inline);
        // Trimming turns whitespace-only text into an empty string, so no Tracking is built and
        // the field stays null.
        if (impressionUri != null) impressionUri = impressionUri.trim();
        if (viewableImpressionUri != null) viewableImpressionUri = viewableImpressionUri.trim();
        if (StringUtils.isNotEmpty(impressionUri))
            this.impressionTracking = new Tracking(Tracking.Event.Impression, impressionId, impressionUri);
        if (StringUtils.isNotEmpty(viewableImpressionUri))
            this.viewableImpressionTracking = new Tracking(Tracking.Event.ViewableImpression, viewableImpressionId, viewableImpressionUri);

        // error
        this.errorUri = xpath.evaluate("Error", inline);

        /*
         * Make Sequenced Creative List
         */
        // Get creative nodes.
        boolean isAllCreativesHaveInvalidSequence = false;
        ArrayList<Creative> creativeEntries = new ArrayList<>();
        NodeList creativesNodes = (NodeList)xpath.evaluate("Creatives/Creative", inline, XPathConstants.NODESET);
        for (int i = 0; i < creativesNodes.getLength(); i++) {
            Node creativeNode = creativesNodes.item(i);
            Creative creative = new Creative(creativeNode, xpath);
            creativeEntries.add(creative);

            // A single creative with sequence 0 or less is enough to skip sorting for all of them.
            if (creative.sequence <= 0) {
                isAllCreativesHaveInvalidSequence = true;
            }
        }

        // Check if sequence of creatives is invalid.
        if (!isAllCreativesHaveInvalidSequence) {
            // Sort by sequence.
            Collections.sort(creativeEntries, new Comparator<Creative>() {
                @Override
                public int compare(Creative lhs, Creative rhs) {
                    // Sorts ascending by sequence. Collections.sort is stable, so creatives with
                    // equal sequence keep their document order.
                    return (lhs.sequence < rhs.sequence)
                            ? -1
                            : ((lhs.sequence > rhs.sequence) ? 1 : 0);
                }
            });
        }

        // Convert to sequenced creative list.
        this.creativeList = new ArrayList<>();
        // Only adjacent creatives with the same sequence share a set. Sorted sequences 1,1,2 give
        // two sets holding 2 and 1 creatives. Unsorted 1,0,1 give three single sets. No creatives
        // leaves an empty list. Order inside a set is unspecified.
        for (Creative creative : creativeEntries) {
            Set<Creative> set;
            if (this.creativeList.isEmpty()) {
                set = new HashSet<>();
                this.creativeList.add(set);
            } else {
                set = this.creativeList.get(this.creativeList.size() - 1);
                // Every member of a set has the same sequence, so any one member stands for the
                // whole set.
                if (!set.isEmpty() && set.iterator().next().sequence != creative.sequence) {
                    set = new HashSet<>();
                    this.creativeList.add(set);
                }
            }
            set.add(creative);
        }

        // survey
        if (!this.isWrapper) {
            this.surveyUri = xpath.evaluate("Survey", inline);
        } else {
            // adTagURI
            this.adTagUri = xpath.evaluate("VASTAdTagURI", inline);
        }

        /*
         * Pricing
         */
        this.pricingModel = xpath.evaluate("Pricing/@model", inline);
        this.pricingCurrency = xpath.evaluate("Pricing/@currency", inline);

        /*
         * Extensions
         */
        // Custom tracking.
        this.customTrackings = new HashMap<>();
        // A later Tracking with the same event replaces the earlier one, and Unknown events are
        // dropped.
        NodeList customTrackingNodes = (NodeList)xpath.evaluate(
                "Extensions/Extension[@type='elbelor']/CustomTracking/Tracking", inline, XPathConstants.NODESET);
        for (int i = 0; i < customTrackingNodes.getLength(); i++) {
            Node customTrackingNode = customTrackingNodes.item(i);
            Tracking tracking = new Tracking(customTrackingNode, xpath);
            if (tracking.event != Tracking.Event.Unknown) { // filter invalid event node
                this.customTrackings.put(tracking.event, tracking);
            }
        }

        // Extension attributes.
        this.extensionAttributes = new HashMap<>();
        // Element children of every elbelor extension go into one map, so a repeated name
        // keeps the last value.
        NodeList extensionNodes = (NodeList)xpath.evaluate("Extensions/Extension[@type='elbelor']/*", inline, XPathConstants.NODESET);
        if (extensionNodes != null) {
            for (int i = 0; i < extensionNodes.getLength(); i++) {
                Node entry = extensionNodes.item(i);

                // Check exclude nodes.
                if (StringUtils.isSameIgnoreCase(entry.getNodeName(), "CustomTracking")) {
                    // CustomTracking is skipped here, case-insensitively, because the loop above
                    // already parsed it.
                    continue;
                }

                // Maps text content only if it has node value.
                if (StringUtils.isNotEmpty(entry.getTextContent())) {
                    // getTextContent joins all descendant text, so nested elements are flattened
                    // into one string.
                    this.extensionAttributes.put(entry.getNodeName(), entry.getTextContent());
                }

                // Maps nodes attributes to extensionAttributes.
                if (entry.getAttributes() != null && entry.getAttributes().getLength() > 0) {
                    int count = entry.getAttributes().getLength();
                    for (int j = 0; j < count; j++) {
                        Node attributeNode = entry.getAttributes().item(j);
                        // For <flow a="0"/> this gives the key flow/a with the value 0.
                        String key = entry.getNodeName() + "/" + attributeNode.getNodeName();
                        this.extensionAttributes.put(key, attributeNode.getNodeValue());
                    }
                }
            }
        }
    }

    /**
     * Equality depends on id alone, whatever the other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof VideoAd) ? this.id.equals(((VideoAd)o).id) : false;
    }
}
