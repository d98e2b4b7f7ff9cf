/*
 * Parses an ad server's impression XML into ads, backup ads, shared assets and passback items, or
 * into a VAST document, and exposes the results to callers. Callers start at parseImpression. The
 * private constructor checks the first element name: an imp root goes to the pull parser in
 * fromXML, and a vast root goes straight to Vast. When fromXML meets a vast element inside imp, it
 * throws a marker exception, and the constructor re-parses the text as a DOM. VAST wrapper
 * responses are resolved by fetching each wrapper's ad tag URI and recursing, up to five wrappers
 * deep. The generateHtml methods turn a parsed Ad or ComplexAd into an HTML page, and cacheAssets
 * stores each ad's assets through AssetHelper.
 */
package com.elbelor.sdk.ad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.VPVideoActivity;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.ad.vast.CompanionAd;
import com.elbelor.sdk.ad.vast.ComplexAd;
import com.elbelor.sdk.ad.vast.NonLinearAd;
import com.elbelor.sdk.ad.vast.Vast;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the parsed result of one impression response; instances come only from the private
 * constructors, reached through parseImpression or the Parcelable CREATOR.
 */
public class Impression implements Parcelable {

    /**
     * Thrown when a response cannot be recognised or parsed; the cause carries the detail, and the
     * constructor reads the cause's message to spot the VAST marker thrown by fromXML.
     */
    public static class ImpressionParseException extends Exception {
        private static final long serialVersionUID = 6264565770276378890L;

        public ImpressionParseException(String msg, Throwable throwable) {
            super("ImpressionParseException - " + msg, throwable);
        }
    }

    public static class ImpressionCacheException extends Exception {
        private static final long serialVersionUID = 8309005585596221790L;

        /**
         * Prefixes every message with the type name, so a message "disk" becomes
         * "ImpressionCacheException - disk".
         */
        public ImpressionCacheException(String msg, Throwable throwable) {
            super("ImpressionCacheException - " + msg, throwable);
        }
    }

    /**
     * Records which parser produced the content: Elbelor for an imp root handled by fromXML, Vast
     * once a VAST document was built, and Unknown until the constructor decides.
     */
    public enum ResponseType {
        Unknown,
        Elbelor,
        Vast,
    }
    
	private static final String TAG = "Impression";
	
    /**
     * Element names are compared case-insensitively against the pull parser's names; TAG_VAST is
     * also matched against the root name sniffed by the constructor.
     */
    private static final String TAG_IMP = "imp";
    private static final String TAG_ASSET = "asset";
    private static final String TAG_ADS = "ads";
    private static final String TAG_AD = "ad";
    private static final String TAG_PASSBACK = "passback";
    private static final String TAG_BACKUP_ADS = "backupAds";
	private static final String TAG_VAST = "vast";
	
    /**
     * Set from the imp element's impid attribute and copied onto every asset parsed after it; it
     * stays null if that attribute is absent or no imp element has been seen yet.
     */
    private String impId;
    private String placement;
    private AdDimension adDimension;
	public ResponseType type = ResponseType.Unknown;
    /**
     * Ads that close while an ads element is open; sortByTargetCampaignId may later replace this
     * list object with a reordered one.
     */
    private ArrayList<Ad> adList = new ArrayList<>();
	/**
	 * Ads that close inside backupAds while no ads element is open.
	 */
	private ArrayList<Ad> backupAdList = new ArrayList<>();
    /**
     * Assets whose scope is not "impression", kept once per id and version pair; every Ad receives
     * this same list object through setPermanentAssetList.
     */
    private ArrayList<Asset> permanentAssetList = new ArrayList<>();
	/**
	 * Passback entries whose provider resolved to an adapter and that passed isValid when their
	 * end tag was reached.
	 */
	private ArrayList<PassbackItem> passbackItems = new ArrayList<>();
    private Vast vast = null;
	
    /**
     * Chooses a parser from the first element name in the text and fills either the ad lists or
     * vast; any failure surfaces as ImpressionParseException.
     */
    private Impression(String placement, String impxml, AdDimension dimension) throws ImpressionParseException {
        this.placement = placement;
        this.adDimension = dimension;

        // Looks for the first word-character tag name followed by whitespace, '>' or '/'. "<?xml "
        // is skipped because '?' is not a word character.
        Pattern pattern = Pattern.compile("<(\\w+)[\\s>/]");
        Matcher matcher = pattern.matcher(impxml);
        if (matcher.find()) {
            String tag = matcher.group(1);
            // An imp root is parsed as the SDK's own format, but it may turn out to wrap a VAST
            // document.
            if (tag.equalsIgnoreCase(TAG_IMP)) {
                type = ResponseType.Elbelor;
				try {
					fromXML(new StringReader(impxml));
				} catch (ImpressionParseException e) {
					// Only the marker cause thrown by fromXML for a nested vast element leads to
					// the DOM fallback; every other parse failure is rethrown unchanged. Entries
					// parsed before the vast element stay in the lists.
					if (e.getCause() != null && VAST_PARSE_EXCEPTION.equals(e.getCause().getMessage())) {
						try {
							Document document = Vast.createDocumentWithReader(new StringReader(impxml));
							XPath xPath = XPathFactory.newInstance().newXPath();

							Node vastNode;
							// Finds the first VAST element anywhere in the document (XPath is
							// case-sensitive) and builds the Vast from its parent. If none is
							// found, no exception is raised: type stays Elbelor and vast stays
							// null.
							vastNode = (Node)xPath.evaluate("//VAST", document, XPathConstants.NODE);
							if (vastNode != null) {
								type = ResponseType.Vast;
								vast = new Vast(vastNode.getParentNode(), xPath, placement, dimension);
							}
						} catch (Exception ex) {
							throw new ImpressionParseException("ImpressionParseException", ex);
						}
					} else {
						throw e;
					}
				}
			} else if (tag.equalsIgnoreCase(TAG_VAST)) {
				type = ResponseType.Vast;
				try {
					// A vast root is handed whole to Vast, which reads the reader itself.
					vast = new Vast(new StringReader(impxml), placement, dimension);
				} catch (Exception e) {
					throw new ImpressionParseException("ImpressionParseException", e);
				}
			} else {
				// A root element other than imp or vast is rejected, and so is text with no
				// element at all (the else branch below).
				throw new ImpressionParseException("ImpressionParseException", new Throwable("Unsupported XML"));
			}
        } else {
            throw new ImpressionParseException("ImpressionParseException", new Throwable("Unsupported XML"));
        }

        // Below API 19 (KITKAT) any parsed VAST is discarded, so getVast() returns null even when
        // type is Vast; parseImpression then completes at once with this impression.
        if (vast != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            vast = null;
        }
    }
    
    /**
     * Reads the fields in the same order writeToParcel writes them. type, adDimension, vast,
     * backupAdList and passbackItems are not carried, so they keep their defaults: Unknown, null
     * and empty lists.
     */
    private Impression(Parcel in) {
        impId = in.readString();
        placement = in.readString();
        in.readList(adList, Ad.class.getClassLoader());
        in.readList(permanentAssetList, Asset.class.getClassLoader());
    }
    
    /**
     * Cause message that marks "vast element found inside imp"; the constructor compares it with
     * equals.
     */
    private static final String VAST_PARSE_EXCEPTION = "VAST XML";
    /**
     * Streams through the imp XML once, using a few flags and builders to track the ad currently
     * open. It clears adList and impId first, but leaves the backup ad, permanent asset and
     * passback lists untouched.
     */
    private void fromXML(Reader xml) throws ImpressionParseException {
        adList.clear();
        impId = null;

        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new ImpressionParseException("XmlPullParserException", e);
        }

        // 아래 로직에서 ad tag의 이름은 한글자도 빼놓지 않고 정확히 적어주어야 한다.
        factory.setNamespaceAware(false);
        XmlPullParser xpp = null;
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            throw new ImpressionParseException("XmlPullParserException", e);
        }

        try {
            xpp.setInput(xml);
        } catch (XmlPullParserException e) {
            throw new ImpressionParseException("XmlPullParserException", e);
        }

        // Parse state. The two flags record which container is open; targetAd and stringBuilder
        // are non-null only between an ad's start and end tags; passback holds the item being
        // built.
        boolean adsTag = false;
        boolean backupAdsTag = false;
        Ad targetAd = null;
        StringBuilder stringBuilder = null;
        PassbackItem passback = null;
        
        int eventType;
        try {
            // nextToken is used instead of next so that CDATA sections arrive as separate CDSECT
            // events, which are appended verbatim, while plain text is trimmed.
            eventType = xpp.nextToken();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                	String name = xpp.getName();
                    if (TAG_IMP.equalsIgnoreCase(name)) {
                        impId = xpp.getAttributeValue(null, "impid");
                    } else if (TAG_ASSET.equalsIgnoreCase(name)) {
                        Asset asset = new Asset();
                        asset.setImpId(impId);
                        asset.setId(xpp.getAttributeValue(null, "id"));
                        asset.setScope(xpp.getAttributeValue(null, "scope"));
                        asset.setSrc(xpp.getAttributeValue(null, "src"));
                        asset.setSrcWebP(xpp.getAttributeValue(null, "srcWebP"));
                        asset.setVersion(xpp.getAttributeValue(null, "version"));
                        // The index counts ads already closed into adList, so an asset inside the
                        // third ad under ads gets index 2. Ads under backupAds do not advance the
                        // count.
                        asset.setIndex(adList.size());

                        // Impression-scoped assets attach to the ad currently open and are dropped
                        // outside an ad. Other assets go to the shared list unless an entry with
                        // the same id and version exists; a null version matches any version, and
                        // a null id always adds.
                        if ("impression".equals(asset.getScope())) {
                            if (targetAd != null) {
                                targetAd.getAssetList().add(asset);
                            }
                        } else {
                            if (findAsset(null, asset.getId(), asset.getVersion()) == null) {
                                permanentAssetList.add(asset);
                            }
                        }
                    } else if (TAG_ADS.equalsIgnoreCase(name)) {
                        adsTag = true;
                    } else if (TAG_BACKUP_ADS.equalsIgnoreCase(name)) {
                    	backupAdsTag = true;
                    } else if (TAG_AD.equalsIgnoreCase(name)) {
                        // A fresh Ad and text buffer start for each ad element; all text up to the
                        // matching end tag becomes its template.
                        targetAd = new Ad(placement, adDimension);
                        stringBuilder = new StringBuilder();

                        // optional parameters for ad
                        targetAd.setAskOnClick(xpp.getAttributeValue(null, "ask-on-click"));
                        // The boolean attributes are true only when the value is exactly "true";
                        // "TRUE" or an absent attribute gives false.
                        targetAd.setSupportLandscape("true".equals(xpp.getAttributeValue(null, "support-landscape")));
                        targetAd.setSupportPortrait("true".equals(xpp.getAttributeValue(null, "support-portrait")));
                        targetAd.setBlockBackKey("true".equals(xpp.getAttributeValue(null, "block-back-key")));
                        targetAd.setContentSeq(xpp.getAttributeValue(null, "contentseq"));
                        targetAd.setCampaignid(xpp.getAttributeValue(null, "campaignid"));
                        targetAd.setPermanentAssetList(permanentAssetList);		//Ad 내에서 asset 리스트를 사용하기 위한 코드

                        String videoAngle = xpp.getAttributeValue(null, "rotated-angle");
                        // A missing or non-numeric rotated-angle makes parseInt throw, which
                        // leaves the Ad's default angle in place.
                        try {
                            targetAd.setVideoRotatedAngle(Integer.parseInt(videoAngle));
                        } catch (Exception e) {
                            // ignore
                        }

                        String videoContent = xpp.getAttributeValue(null, "video-content");
                        if (StringUtils.isNotEmpty(videoContent)) {
                            targetAd.setVideoContent(Ad.VideoContent.from(videoContent));
                        }

                        // A native interstitial is built only when the protocol parses to 1, and
                        // it gets the parser while the parser is on this ad's start tag. A
                        // non-numeric protocol is printed and the ad is kept without one.
                        if ("true".equals(xpp.getAttributeValue(null, "native-interstitial"))) {
                            String protocolString = xpp.getAttributeValue(null, "native-interstitial-protocol");
                            try {
                                int protocol = Integer.parseInt(protocolString);
                                if (1 <= protocol && protocol <= 1) {
                                    targetAd.setNativeInterstitial(new NativeInterstitial(xpp));
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (TAG_PASSBACK.equalsIgnoreCase(name)) {
                    	String providerName = xpp.getAttributeValue(null, "provider");
                    	// An unknown provider yields no adapter, so that passback element produces
                    	// no item.
                    	AdAdapter adAdapter = AdAdapterSelector.getInstance().getAdAdapter(providerName);
                    	if (adAdapter != null) {
                        	passback = new PassbackItem();
                        	passback.setOriginalPlacement(placement);
                        	passback.setAdDimension(adDimension);
                            passback.setAdAdapter(adAdapter);
                            passback.setPlacement(xpp.getAttributeValue(null, "placement"));
                            passback.setTesting("true".equals(xpp.getAttributeValue(null, "test")));
                            passback.setChildrenDirected("true".equals(xpp.getAttributeValue(null, "children-directed")));
                            passback.setClickAsk(xpp.getAttributeValue(null, "click-ask"));

                            try {
                                String rewardName = xpp.getAttributeValue(null, "reward-name");
                                String rewardAmount = xpp.getAttributeValue(null, "reward-amount");
                                // A reward is set only when both name and amount are non-empty; a
                                // non-numeric amount is ignored.
                                if (StringUtils.isNotEmpty(rewardName) && StringUtils.isNotEmpty(rewardAmount)) {
                                    passback.setReward(rewardName, Integer.parseInt(rewardAmount));
                                }
                            } catch (Exception ex) {
                                // ignore
                            }

                            try {
                            	// Both sizes must parse; if either is missing or non-numeric, both
                            	// become 0. For example, width "320" with no height gives 0 x 0.
                            	int width = Integer.parseInt(xpp.getAttributeValue(null, "suggested-width"));
                            	int height = Integer.parseInt(xpp.getAttributeValue(null, "suggested-height"));
                            	
                            	passback.setSuggestedWidth(width);
                            	passback.setSuggestedHeight(height);
                            	
                            } catch (Exception ex) {
                            	passback.setSuggestedWidth(0);
                            	passback.setSuggestedHeight(0);
                            }
                    	}
                    } else if (TAG_VAST.equalsIgnoreCase(name)) {
                        // Aborts the pull parse with the marker cause, so the constructor can
                        // re-read the whole text as VAST.
                        throw new ImpressionParseException("XmlPullParserException", new Throwable(VAST_PARSE_EXCEPTION));
                    }
                } else if (eventType == XmlPullParser.CDSECT) {
                    if (stringBuilder != null) {
                        stringBuilder.append(xpp.getText());
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (stringBuilder != null) {
                        stringBuilder.append(xpp.getText().trim());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                	String name = xpp.getName();
                    // On closing an ad, the collected text becomes its template. If ads is open
                    // the ad goes to adList, even when it is nested in backupAds; otherwise it
                    // goes to backupAdList if that is open; otherwise it is dropped.
                    if (TAG_AD.equalsIgnoreCase(name)) {
                        if (targetAd != null) {
                            targetAd.setTemplate(stringBuilder.toString());
                        }

                    	if (adsTag) {
                            adList.add(targetAd);	//adsTag가 true이면 adList에 저장
                	    } else if (backupAdsTag) {
                	        backupAdList.add(targetAd);	//backupAdsTag가 true이면 backupAdList에 저장
	                    }

                        targetAd = null;
                        stringBuilder = null;
                    } else if (TAG_PASSBACK.equalsIgnoreCase(name)) {
                    	
                        // Only a valid item is stored, and the reference is cleared only in that
                        // case.
                        if (passback != null && passback.isValid() ) {
                        	passbackItems.add(passback);
                        	passback = null;
                        }
                    } else if (TAG_ADS.equalsIgnoreCase(name)) {
                        adsTag = false;
                    } else if (TAG_BACKUP_ADS.equalsIgnoreCase(name)) {
                        backupAdsTag = false;
                    }
                }
                eventType = xpp.nextToken();
            }
        } catch (XmlPullParserException e) {
            throw new ImpressionParseException("XmlPullParserException", e);
        } catch (IOException e) {
            throw new ImpressionParseException("IOException", e);
        }
    }
    
	/**
	 * Replaces each ${id} placeholder in the ad's template, shared assets first using src, then
	 * the ad's own assets using base64 data when enabled and present, else src. Because shared
	 * assets are replaced first, a shared asset wins over an ad asset with the same id. Example:
	 * template "<img src='${logo}'>" with logo src "a.png" gives "<img src='a.png'>".
	 */
	public static String generateHtml(Ad ad) {
	    if (ad == null) {
	        return null;
        }

	    String html = ad.getTemplate();

        VPLog.v(TAG, "template len : " + html.length());

        for (Asset asset : ad.getPermanentAssetList()) {
            String id = asset.getId();

            VPLog.v(TAG, "replace HTML : " + id + " permanent " + asset.getSrc() + " " + asset.getSrc());
            // The id becomes part of a regex pattern and src is used as replacement text, so both
            // follow java.util.regex rules.
            html = html.replaceAll("\\$\\{" + id + "\\}", asset.getSrc());
        }

        for (Asset asset : ad.getAssetList()) {
            String id = asset.getId();

			if (asset.isUseBase64() && asset.getSrcBase64() != null) {
				VPLog.v(TAG, "replace HTML : " + id + " base64" + asset.getSrc() + " " + asset.getSrcBase64().length());
				html = html.replaceAll("\\$\\{" + id + "\\}", asset.getSrcBase64());
			} else {
				VPLog.v(TAG, "replace HTML : " + id + " url " + asset.getSrc());
				html = html.replaceAll("\\$\\{" + id + "\\}", asset.getSrc());
			}
        }

		VPLog.v(TAG, "template len2 : " + html.length());
        return html;
    }

    /**
     * Wraps a VAST non-video creative in a full-screen HTML page with selection, callouts and
     * context menu disabled. The body is chosen in order: image static resource, iframe resource,
     * raw HTML resource, or an empty body.
     */
    public static String generateHtml(ComplexAd ad) {
	    if (ad == null) {
	        return null;
        } else {
			StringBuilder html = new StringBuilder();
			html.append("<!DOCTYPE html>\n")
					.append("<html><head>\n")
					.append("<meta charset=\"utf-8\" />\n")
					.append("<meta name=\"viewport\" content=\"user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, width=device-width\" />\n")
					.append("<meta name=\"format-detection\" content=\"telephone=no\" />\n")
					.append("<title>").append(ad.getClass().getSimpleName()).append("</title>\n")
					.append("<style>\n")
					.append("* {-webkit-user-select:none;-webkit-touch-callout:none}\n")
					.append("html {height: 100%;}\n")
					.append("body {height: 100%; margin:0; padding:0; overflow:hidden; -webkit-tap-highlight-color:rgba(0, 0, 0, 0) !important;}\n")
					.append("iframe {display:block; width:100%; height:100%; overflow:hidden; margin:0; padding:0; border:0 none; position: absolute; }\n")
					.append("div.blocker {display:block; width:100%; height:100%; overflow:hidden; margin:0; padding:0; border:0 none; position: absolute; }\n")
					.append("img {border:0;}\n")
					.append("</style>\n")
					.append("</head><body oncontextmenu=\"return false\">\n");
			// Only static resources whose MIME type starts with "image" are rendered; any other
			// static type falls through to the iframe or HTML checks.
			if (StringUtils.isNotEmpty(ad.staticResource) && ad.staticResourceType != null && ad.staticResourceType.startsWith("image")) {
				boolean scalable = false;
				boolean maintainAspectRatio = false;
				if (ad instanceof NonLinearAd) {
					NonLinearAd nonlinear = (NonLinearAd) ad;
					scalable = nonlinear.scalable;
					maintainAspectRatio = nonlinear.maintainAspectRatio;
				}
				// Scaling flags come only from NonLinearAd, so other ad types always take the
				// centred branch. Scalable without kept aspect ratio stretches the image to fill
				// the page.
				if (scalable && !maintainAspectRatio) {
					html.append("<img src=\"")
							.append(ad.staticResource)
							.append("\"/ width=\"100%\" height=\"100%\" />");
				} else {
					String width = "100%";
					String height = "100%";
					// The centred image is capped at 100% when scalable, or for a companion with
					// positive expanded width and height. Otherwise it is capped at the ad's width
					// and height converted by DipUtils and written as px.
					if (!scalable && (!(ad instanceof CompanionAd) || ad.expandedWidth <= 0 || ad.expandedHeight <= 0)) {
						width = String.format(Locale.US, "%dpx", DipUtils.convertPixelToCurrentDip(ad.width));
						height = String.format(Locale.US, "%dpx", DipUtils.convertPixelToCurrentDip(ad.height));
					}
					html.append("<span style=\"display:inline-block; width:100%; height:100%; position:relative; background-color:transparent; overflow:hidden;\">\n")
							.append("<img src=\"")
							.append(ad.staticResource)
							.append("\" style=\"max-width:").append(width)
							.append("; max-height:").append(height)
							.append("; width:auto; height:auto; position:absolute; top:0; left:0; bottom:0; right:0; margin:auto; background-color:transparent;\"/>\n")
							.append("</span>");
				}
			} else if (StringUtils.isNotEmpty(ad.iframeResource)) {
				// The transparent blocker div sits above the iframe with z-index 999, so touches
				// land on the page rather than inside the framed content.
				html.append("<iframe src=\"")
						.append(ad.iframeResource)
						.append("\" width=\"100%\" height=\"100%\"></iframe>")
						.append("<div class=\"blocker\" style=\"z-index:999;\"></div>");
			} else if (StringUtils.isNotEmpty(ad.htmlResource)) {
				// HTML resources are inserted as they are, with no escaping.
				html.append(ad.htmlResource);
			}
			html.append("</body></html>");
			return html.toString();
        }
	}
	
	/**
	 * Starts with an empty wrapper chain. The listener runs on the calling thread for non-wrapper
	 * results, and from the HTTP callback when a wrapper has to be fetched.
	 */
	public static void parseImpression(String placement, String impxml, AdDimension dimension, @NonNull CompletionListener listener) {
		parseImpression(placement, impxml, dimension, null, listener);
	}
	
	/**
	 * Parses one response and, while the result is a VAST wrapper, fetches the next response
	 * recursively and records every wrapper ad passed through in a shared chain.
	 */
	private static void parseImpression(final String placement, final String impxml, final AdDimension dimension, final List<VideoAd> wrapperEntries, final @NonNull CompletionListener listener) {
		Impression imp = null;
		ImpressionParseException exception = null;
		// Empty or null text skips parsing, so the listener receives (null, null).
		if (StringUtils.isNotEmpty(impxml)) {
			try {
				imp = new Impression(placement, impxml, dimension);
			} catch (ImpressionParseException e) {
				VPLog.v(TAG, "parseImpression " + e.getMessage());
				exception = e;
			}
		}

		boolean isWrapper = imp != null && imp.type == ResponseType.Vast && imp.getVast() != null;
		// Completes at once unless a Vast was built and it reports a wrapper.
		if (!isWrapper || !imp.getVast().hasWrapper()) {
			listener.OnCompletion(imp, exception);
		} else {
			// Only the first VAST ad is followed as the wrapper.
			VideoAd wrapperAd = imp.getVast().adList.get(0);
			// One list object is passed down every level of recursion, and each level appends its
			// own wrapper ad.
			final List<VideoAd> wrapperChain = wrapperEntries != null ? wrapperEntries : new ArrayList<VideoAd>();
			wrapperChain.add(wrapperAd);
			// The chain grows by one per level, so five nested wrappers are followed and a sixth
			// fails with "wrapper overflow".
			if (wrapperChain.size() > 5) {
				listener.OnCompletion(null, new ImpressionParseException("ImpressionParseException", new Throwable("wrapper overflow")));
			} else {
				VPHttpClient.Get(wrapperAd.adTagUri, null, null, new ResponseSimpleListener() {
					@Override
					public void onSuccess(IVPHttpClient httpClient, Response response) {
						String responseString = null;
						try {
							responseString = response.getBodyString();
						} catch (IOException ignored) {
						}
						// An unreadable or null body fails with the empty-response message.
						if (responseString == null) {
							listener.OnCompletion(null, new ImpressionParseException("ImpressionParseException", new Throwable("VASTAdTagURI has empty response.")));
						} else {
							// parse the VAST returned by the wrapper's ad tag URI
							parseImpression(placement, responseString, dimension, wrapperChain, new CompletionListener() {
								@Override
								public void OnCompletion(Impression impression, Throwable throwable) {
									// The nested call succeeds only if the final response holds at
									// least one VAST ad; that ad receives the whole wrapper chain.
									// Any inner error is replaced by the generic empty-response
									// message.
									if (impression != null && impression.getVast() != null && !impression.getVast().adList.isEmpty()) {
										impression.getVast().adList.get(0).wrapperEntries = wrapperChain;
										listener.OnCompletion(impression, null);
									} else {
										listener.OnCompletion(null, new ImpressionParseException("ImpressionParseException", new Throwable("VASTAdTagURI has empty response.")));
									}
								}
							});
						}
					}

					@Override
					public void onFail(IVPHttpClient httpClient, Response response) {
						listener.OnCompletion(null, new ImpressionParseException("ImpressionParseException", new Throwable("VASTAdTagURI request is failed.")));
					}
				});
			}
		}
	}
		
	/**
	 * Caches the shared assets and then the ad's own assets through AssetHelper on the calling
	 * thread, then marks the ad as done.
	 */
	public static void cacheAssets(Context context, Ad ad) {
        AssetHelper helper = new AssetHelper(context);
		List<Asset> permanent = ad.getPermanentAssetList();
		for (Asset asset : permanent) {
            helper.cacheAsset(asset);
        }

		List<Asset> assets = ad.getAssetList();
		for (Asset asset : assets) {
            VPLog.v(TAG, "impression asset idx:" + asset.getIndex());
            helper.cacheAsset(asset);
        }
		
        ad.setCachingAssetDone();
	}
	
	/**
	 * The shared asset list is the same object for every ad from one response, so it is visited
	 * again for each ad.
	 */
	public static void cacheAssets(Context context, ArrayList<Ad> adList) {
	    for (Ad ad : adList) {
            cacheAssets(context, ad);
        }
    }
	
	@NonNull
	public ArrayList<Ad> getAdListWithoutFiltering() {
	    return adList;
    }

	@NonNull
	public ArrayList<Ad> getBackupAdList() {
		return backupAdList;
	}

	@NonNull
	public ArrayList<PassbackItem> getPassbackItems() {
	    return passbackItems;
    }

	@NonNull
	public ArrayList<Ad> filterAdListByConditions(Context context, boolean portraitSupported) {
		boolean isScreenLandscape = ScreenInfo.isScreenLandscape(context);
		boolean isScreenPortrait = !isScreenLandscape;
		ArrayList<Ad> filteredAdList = new ArrayList<>();
        // resolveActivityInfo returns null when the manifest does not declare the activity.
        ActivityInfo videoActivityInfo = new Intent(context, VPVideoActivity.class).resolveActivityInfo(context.getPackageManager(), PackageManager.GET_META_DATA);
		boolean videoActivityDeclared = videoActivityInfo != null;
		for (int k = 0; k < adList.size(); k++) {
			Ad ad = adList.get(k);
			if (ad instanceof VastAd) {
				filteredAdList.add(ad);
			} else if (PreferenceHelper.isBlockedUntilUTC(MraidView.MraidViewListener.Target.CAMPAIGN.toString(), ad.getCampaignid()) ||
					PreferenceHelper.isBlockedUntilUTC(MraidView.MraidViewListener.Target.CONTENT.toString(), ad.getContentSeq())) {
				// Do nothing (pass this ad) by blocking frequency
			} else if (!videoActivityDeclared && ad.isVideoAd()) {
                VPLog.cp(TAG, "isVideoAdUnavailable - VPVideoActivity is not declared in AndroidManifest.xml");
            } else {
				if (portraitSupported) {
					if (isScreenLandscape && ad.supportLandscape) {
						filteredAdList.add(ad);
					} else if (isScreenPortrait && ad.supportPortrait) {
						filteredAdList.add(ad);
					}
				} else {
					filteredAdList.add(ad);
				}
			}
		}
		return filteredAdList;
	}
	
	/**
	 * Moves ads whose campaign id matches to the front. Each match is inserted at index 0, so
	 * matches end up in reverse order: [A1, B, A2] with target A becomes [A2, A1, B]. A null
	 * target leaves the list as it is.
	 */
	public void sortByTargetCampaignId(String targetCampaignId) {
		if (targetCampaignId != null) {
			ArrayList<Ad> orderedAdList = new ArrayList<>();
			for (Ad ad : adList) {
				if (ad.getCampaignid().equals(targetCampaignId)) {
					orderedAdList.add(0, ad);
					VPLog.v(TAG, "relocate Ad by targetCampaignId : " + targetCampaignId);
				} else {
					orderedAdList.add(ad);
				}
			}
			adList = orderedAdList;
		}
	}
	
	public String getPlacement() {
		return placement;
	}
	
	/**
	 * Searches the given ad's own assets first, then the shared list, returning the first id match
	 * whose version equals the given one; a null version accepts any version, and a null id
	 * returns null.
	 */
	public Asset findAsset(Ad ad, String id, String version) {
        if (id != null) {
			if (ad != null) {
				for (Asset asset : ad.getAssetList()) {
					if (id.equals(asset.getId())) {
						if (version == null || StringUtils.isSame(version, asset.getVersion())) {
							return asset;
						}
					}
				}
			}
			for (Asset asset : permanentAssetList) {
                if (id.equals(asset.getId())) {
                    if (version == null || StringUtils.isSame(version, asset.getVersion())) {
                        return asset;
                    }
                }
            }
        }
        return null;
    }

	public Vast getVast() {
        return vast;
    }

    /**
     * On failure imp is null and e holds the cause; both are null when the response text was
     * empty.
     */
    public interface CompletionListener {
        void OnCompletion(Impression imp, Throwable e);
    }

	@Override
	public int describeContents() {
		return 0;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(impId);
        dest.writeString(placement);
        dest.writeList(adList);
        dest.writeList(permanentAssetList);
    }

    public static final Parcelable.Creator<Impression> CREATOR = new Parcelable.Creator<Impression>() {

        @Override
        public Impression createFromParcel(Parcel source) {
            return new Impression(source);
        }

        @Override
        public Impression[] newArray(int size) {
            return new Impression[size];
        }
    };
    
}
