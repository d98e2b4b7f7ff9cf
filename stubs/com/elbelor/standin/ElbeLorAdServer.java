package com.elbelor.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ElbeLor ad server's ad paths, on {@link ElbeLorServer}: /mimp and /mview answer
 * with the ads a caller registered for the placement, in the imp XML that Impression parses (HTML
 * or MRAID creatives with an image asset, native interstitials, passback lists) or as a VAST
 * document (inline, or a wrapper pointing at the inline one here); an unknown placement gets an
 * imp without ads. /aim-api/liveAdList/validate/{seq} says "true" for a registered content. The
 * images, the VAST media file and the VAST tracking and click URLs are served here too, so a run
 * can read from {@link ElbeLorServer#received} which tracking events arrived.
 */
public final class ElbeLorAdServer {
    /** The events whose tracking URLs an inline VAST linear ad carries. */
    private static final String[] VAST_EVENTS = {"creativeView", "start", "firstQuartile", "midpoint",
            "thirdQuartile", "complete", "mute", "unmute", "pause", "resume", "rewind", "fullscreen",
            "expand", "collapse", "close"};
    /** Length of the VAST media file, in seconds. */
    public static final int VAST_SECONDS = 2;

    private static final class AdEntry {
        String contentSeq;
        String html;
        boolean nativeInterstitial;
        String destinationUrl;
    }

    private static final class Placement {
        final List<AdEntry> ads = new ArrayList<>();
        final List<String[]> passbacks = new ArrayList<>();
        Boolean vastWrapped;
    }

    private static ElbeLorAdServer instance;

    private final ElbeLorServer server;
    private final Map<String, Placement> placements = new LinkedHashMap<>();
    private int impCount;

    private ElbeLorAdServer(ElbeLorServer server) {
        this.server = server;
        ElbeLorServer.Route query = new ElbeLorServer.Route() {
            @Override
            public Object[] answer(ElbeLorServer.Received request) {
                Map<String, String> params = request.params();
                return new Object[] {200, adsFor(params.get("placement"), params.get("contentSeq"))};
            }
        };
        server.route("/mimp", query);
        server.route("/mview", query);
        server.route("/aim-api/liveAdList/validate/", new ElbeLorServer.Route() {
            @Override
            public Object[] answer(ElbeLorServer.Received request) {
                String seq = request.path.substring(request.path.lastIndexOf('/') + 1);
                return new Object[] {200, String.valueOf(find(null, seq) != null)};
            }
        });
        server.route("/ad/image/", new ElbeLorServer.Route() {
            @Override
            public Object[] answer(ElbeLorServer.Received request) {
                return new Object[] {200, bmp()};
            }
        });
        server.route("/vast/inline/", new ElbeLorServer.Route() {
            @Override
            public Object[] answer(ElbeLorServer.Received request) {
                return new Object[] {200, vastInline(request.path.substring("/vast/inline/".length()))};
            }
        });
        server.route("/vast/media/", new ElbeLorServer.Route() {
            @Override
            public Object[] answer(ElbeLorServer.Received request) {
                return new Object[] {200, wav(VAST_SECONDS)};
            }
        });
    }

    /** The ad paths on server, registered once. */
    public static synchronized ElbeLorAdServer on(ElbeLorServer server) {
        if (instance == null || instance.server != server) {
            instance = new ElbeLorAdServer(server);
        }
        return instance;
    }

    /** Forgets every placement. */
    public synchronized void clear() {
        placements.clear();
    }

    private Placement placement(String name) {
        Placement placement = placements.get(name);
        if (placement == null) {
            placement = new Placement();
            placements.put(name, placement);
        }
        return placement;
    }

    /** An HTML or MRAID creative; ${img} in it is an image served here. */
    public synchronized void htmlAd(String placement, String contentSeq, String html) {
        AdEntry ad = new AdEntry();
        ad.contentSeq = contentSeq;
        ad.html = html;
        placement(placement).ads.add(ad);
    }

    /** A native image interstitial whose image opens destinationUrl. */
    public synchronized void nativeInterstitial(String placement, String contentSeq, String destinationUrl) {
        AdEntry ad = new AdEntry();
        ad.contentSeq = contentSeq;
        ad.nativeInterstitial = true;
        ad.destinationUrl = destinationUrl;
        placement(placement).ads.add(ad);
    }

    /** A passback to another network (adx, facebook, adcolony, vp), in the order added. */
    public synchronized void passback(String placement, String provider, String networkPlacement) {
        placement(placement).passbacks.add(new String[] {provider, networkPlacement});
    }

    /** A VAST video; wrapped: the answer is a wrapper whose tag URI gives the inline ad. */
    public synchronized void vast(String placement, boolean wrapped) {
        placement(placement).vastWrapped = wrapped;
    }

    /** Tracking URL of an event for a placement's VAST ad. */
    public String trackingUrl(String placement, String event) {
        return server.url() + "/vast/track/" + placement + "/" + event;
    }

    private synchronized AdEntry find(String placement, String contentSeq) {
        for (Map.Entry<String, Placement> entry : placements.entrySet()) {
            if (placement == null || placement.equals(entry.getKey())) {
                for (AdEntry ad : entry.getValue().ads) {
                    if (ad.contentSeq.equals(contentSeq)) {
                        return ad;
                    }
                }
            }
        }
        return null;
    }

    private synchronized String adsFor(String name, String contentSeq) {
        Placement placement = placements.get(name);
        if (placement != null && placement.vastWrapped != null) {
            return placement.vastWrapped ? vastWrapper(name) : vastInline(name);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<imp impid=\"imp")
                .append(++impCount).append("\">\n<ads>\n");
        if (placement != null) {
            for (AdEntry ad : placement.ads) {
                if (contentSeq == null || contentSeq.equals(ad.contentSeq)) {
                    appendAd(xml, ad);
                }
            }
        }
        xml.append("</ads>\n");
        if (placement != null) {
            for (String[] passback : placement.passbacks) {
                xml.append("<passback provider=\"").append(escape(passback[0])).append("\" placement=\"")
                        .append(escape(passback[1])).append("\"/>\n");
            }
        }
        return xml.append("</imp>\n").toString();
    }

    private void appendAd(StringBuilder xml, AdEntry ad) {
        String seq = escape(ad.contentSeq);
        xml.append("<ad contentseq=\"").append(seq).append("\" campaignid=\"c").append(seq)
                .append("\" support-landscape=\"true\" support-portrait=\"true\" ask-on-click=\"click-").append(seq).append('"');
        if (ad.nativeInterstitial) {
            xml.append(" native-interstitial=\"true\" native-interstitial-protocol=\"1\" image-asset-id=\"img\"")
                    .append(" close-button-label=\"Close\" vimp-ask=\"vimp-").append(seq).append("\" click-ask=\"click-").append(seq)
                    .append("\" destination-url1=\"").append(escape(ad.destinationUrl)).append('"');
        }
        xml.append(">\n<asset id=\"img\" scope=\"impression\" version=\"1\" src=\"").append(server.url())
                .append("/ad/image/").append(seq).append(".bmp\"/>\n");
        if (ad.html != null) {
            xml.append("<![CDATA[").append(ad.html).append("]]>\n");
        }
        xml.append("</ad>\n");
    }

    private String vastWrapper(String placement) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n<Ad id=\"wrapper-" + escape(placement) + "\">\n<Wrapper>\n"
                + "<AdSystem>ElbeLor stand-in</AdSystem>\n"
                + "<VASTAdTagURI><![CDATA[" + server.url() + "/vast/inline/" + placement + "]]></VASTAdTagURI>\n"
                + "<Impression><![CDATA[" + trackingUrl(placement, "wrapperImpression") + "]]></Impression>\n"
                + "<Creatives/>\n</Wrapper>\n</Ad>\n</VAST>\n";
    }

    private String vastInline(String placement) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n<Ad id=\"video-")
                .append(escape(placement)).append("\">\n<InLine>\n<AdSystem>ElbeLor stand-in</AdSystem>\n<AdTitle>Video ")
                .append(escape(placement)).append("</AdTitle>\n<Impression><![CDATA[").append(trackingUrl(placement, "impression"))
                .append("]]></Impression>\n<Error><![CDATA[").append(trackingUrl(placement, "error")).append("?code=[ERRORCODE]]]></Error>\n")
                .append("<Creatives>\n<Creative id=\"creative-").append(escape(placement)).append("\" sequence=\"1\">\n<Linear>\n")
                .append("<Duration>00:00:0").append(VAST_SECONDS).append(".000</Duration>\n<TrackingEvents>\n");
        for (String event : VAST_EVENTS) {
            xml.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(trackingUrl(placement, event))
                    .append("?pos=[CONTENTPLAYHEAD]]]></Tracking>\n");
        }
        return xml.append("</TrackingEvents>\n<VideoClicks>\n<ClickThrough><![CDATA[").append(server.url()).append("/landing/")
                .append(placement).append("]]></ClickThrough>\n<ClickTracking><![CDATA[").append(trackingUrl(placement, "click"))
                .append("]]></ClickTracking>\n</VideoClicks>\n<MediaFiles>\n")
                .append("<MediaFile delivery=\"progressive\" type=\"audio/wav\" width=\"320\" height=\"180\"><![CDATA[")
                .append(server.url()).append("/vast/media/").append(placement).append(".wav]]></MediaFile>\n")
                .append("</MediaFiles>\n</Linear>\n</Creative>\n</Creatives>\n</InLine>\n</Ad>\n</VAST>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A mono 8 kHz 16-bit WAV of silence. */
    static byte[] wav(int seconds) {
        int data = seconds * 8000 * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeLe(out, 36 + data, 4);
        writeAscii(out, "WAVEfmt ");
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, 1, 2);
        writeLe(out, 8000, 4);
        writeLe(out, 16000, 4);
        writeLe(out, 2, 2);
        writeLe(out, 16, 2);
        writeAscii(out, "data");
        writeLe(out, data, 4);
        out.write(new byte[data], 0, data);
        return out.toByteArray();
    }

    /** A 32x32 24-bit BMP in one colour. */
    static byte[] bmp() {
        int row = 32 * 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "BM");
        writeLe(out, 54 + row * 32, 4);
        writeLe(out, 0, 4);
        writeLe(out, 54, 4);
        writeLe(out, 40, 4);
        writeLe(out, 32, 4);
        writeLe(out, 32, 4);
        writeLe(out, 1, 2);
        writeLe(out, 24, 2);
        writeLe(out, 0, 4);
        writeLe(out, row * 32, 4);
        writeLe(out, 2835, 4);
        writeLe(out, 2835, 4);
        writeLe(out, 0, 4);
        writeLe(out, 0, 4);
        for (int i = 0; i < 32 * 32; i++) {
            out.write(0x60);
            out.write(0x40);
            out.write(0x20);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        for (int i = 0; i < text.length(); i++) {
            out.write(text.charAt(i));
        }
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i) & 0xff);
        }
    }
}
