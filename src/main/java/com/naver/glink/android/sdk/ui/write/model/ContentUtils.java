/*
 * Converts an article body between HTML and a list of Content, and builds that list from
 * server-resolved article entries. parseContents walks the HTML with MEDIA_TAG: text between tags
 * becomes Text, each img becomes an ImageAttachment and each video becomes a VideoAttachment.
 * toHtml writes the list back in the same form, escaping values so parseContents can read them
 * again. getAttachments and isRemote serve WritingArticle and the attachment classes.
 */
package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;
import android.text.TextUtils;

import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes an article body. The body is HTML: text with line breaks as {@code <br>},
 * an image as {@code <img src="URL">}, a video as
 * {@code <video data-video-id="ID" poster="THUMBNAIL"></video>}.
 */
public class ContentUtils {
    /**
     * Group 1 is the tag name and group 2 its attributes; a closing video tag right after, even
     * with whitespace between, is taken into the same match.
     */
    private static final Pattern MEDIA_TAG =
            Pattern.compile("<(img|video)\\b([^>]*)>(\\s*</video>)?", Pattern.CASE_INSENSITIVE);
    /**
     * Only double-quoted attributes match; names may contain hyphens, as in data-video-id.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * The list is a new ArrayList, so callers may add to it. Blank text between media is dropped.
     */
    public static List<Content> parseContents(String html) {
        List<Content> contents = new ArrayList<>();
        if (html == null) {
            return contents;
        }
        // Example: "Hi<br>there<img src=\"a.png\">" gives Text("Hi\nthere") from the text before
        // the tag, then an ImageAttachment for a.png.
        Matcher m = MEDIA_TAG.matcher(html);
        int start = 0;
        while (m.find()) {
            addText(contents, html.substring(start, m.start()));
            String src = attribute(m.group(2), "src");
            if ("img".equalsIgnoreCase(m.group(1))) {
                // An img without a src attribute yields nothing, while a video without an id is
                // still added, with a null id.
                if (src != null) {
                    contents.add(new ImageAttachment(Uri.parse(StringUtils2.unescape(src))));
                }
            } else {
                contents.add(new VideoAttachment(attribute(m.group(2), "data-video-id"),
                        StringUtils2.unescape(attribute(m.group(2), "poster"))));
            }
            start = m.end();
        }
        // The text after the last tag, or the whole string when no tag matched.
        addText(contents, html.substring(start));
        return contents;
    }

    /**
     * mediaType "I" is an image at param, "M" a video named by param with its thumbnail; any
     * other entry is text.
     */
    public static List<Content> fromResolvedArticles(List<Responses.Property.ResolvedArticle> articles) {
        List<Content> contents = new ArrayList<>();
        for (Responses.Property.ResolvedArticle article : articles) {
            if ("I".equals(article.mediaType)) {
                contents.add(new ImageAttachment(Uri.parse(article.param)));
            } else if ("M".equals(article.mediaType)) {
                contents.add(new VideoAttachment(article.param, article.thumbnail));
            } else {
                contents.add(new Text(article.param));
            }
        }
        return contents;
    }

    public static List<Attachment> getAttachments(List<Content> contents) {
        List<Attachment> attachments = new ArrayList<>();
        for (Content content : contents) {
            if (content instanceof Attachment) {
                attachments.add((Attachment) content);
            }
        }
        return attachments;
    }

    /**
     * The body to save, in the form parseContents reads.
     */
    public static String toHtml(List<Content> contents) {
        StringBuilder html = new StringBuilder();
        for (Content content : contents) {
            if (content instanceof Text) {
                String text = ((Text) content).getText();
                // Escaping runs before the newline swap, so the inserted br tags are not
                // themselves escaped.
                html.append(escape(text == null ? "" : text).replace("\n", "<br>"));
            } else if (content instanceof ImageAttachment) {
                html.append("<img src=\"").append(escape(((ImageAttachment) content).getSourceUrl())).append("\">");
            } else if (content instanceof VideoAttachment) {
                VideoAttachment video = (VideoAttachment) content;
                html.append("<video data-video-id=\"").append(escape(video.getVideoId())).append('"');
                // The poster is left out when there is no thumbnail, rather than written empty.
                if (video.getThumbnailUrl() != null) {
                    html.append(" poster=\"").append(escape(video.getThumbnailUrl())).append('"');
                }
                html.append("></video>");
            }
        }
        return html.toString();
    }

    static boolean isRemote(Uri uri) {
        // Only http and https count as remote; content or file URIs and a null URI do not.
        return uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
    }

    private static void addText(List<Content> contents, String html) {
        // br, closing p and closing div become newlines, any other tag is stripped, entities are
        // unescaped, and the result is trimmed; whitespace-only text is not added.
        String text = StringUtils2.unescape(html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "")).trim();
        if (!text.isEmpty()) {
            contents.add(new Text(text));
        }
    }

    /**
     * Returns the first attribute whose name matches, ignoring case, or null when none does.
     */
    private static String attribute(String attributes, String name) {
        Matcher m = ATTRIBUTE.matcher(attributes);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                return m.group(2);
            }
        }
        return null;
    }

    private static String escape(String s) {
        return TextUtils.htmlEncode(s == null ? "" : s);
    }
}
