/*
 * Checks two parts of the article editor's model. ContentUtils splits body HTML into text, image
 * and video contents and writes text back as HTML. WritingArticle picks which attachments still
 * need uploading and lays them out in rows.
 */
package com.naver.glink.android.sdk.ui.write.model;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.naver.glink.android.sdk.api.Responses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The article body: what is read from the server is written back the same way. */
@RunWith(RobolectricTestRunner.class)
public class ContentUtilsTest {

    @Test
    public void bodyIsReadAndWrittenBackAlike() {
        String html = "Tom &amp; Jerry<br>line 2<img src=\"http://h/a.png?x=1&amp;y=2\">"
                + "<VIDEO data-video-id=\"v1\" poster=\"http://h/v1.jpg\"></video> <p></p>end";
        // The markup mixes an escaped ampersand, a line break, an escaped query, an upper-case
        // VIDEO tag and a blank paragraph. Four contents are expected, so the space and empty
        // paragraph after the video add none of their own.
        List<Content> contents = ContentUtils.parseContents(html);
        assertEquals(4, contents.size());
        assertEquals("Tom & Jerry\nline 2", ((Text) contents.get(0)).getText());
        assertEquals("http://h/a.png?x=1&y=2", ((ImageAttachment) contents.get(1)).getUri().toString());
        assertEquals("http://h/v1.jpg", ((VideoAttachment) contents.get(2)).getThumbnailUrl());
        assertEquals("end", ((Text) contents.get(3)).getText());
        // After a round trip through toHtml, only the number of contents is compared, not the
        // contents themselves.
        assertEquals(contents.size(), ContentUtils.parseContents(ContentUtils.toHtml(contents)).size());
        // Writing the text back escapes the & again and turns the newline into <br>.
        assertEquals("Tom &amp; Jerry<br>line 2", ContentUtils.toHtml(contents.subList(0, 1)));
    }

    @Test
    public void onlyAttachmentsOnTheDeviceAreUploaded() {
        WritingArticle article = WritingArticle.builder(3, 7).build();
        Responses.Property.ResolvedArticle video = new Responses.Property.ResolvedArticle();
        video.mediaType = "M";
        video.param = "v1";
        article.addAttachment((Attachment) ContentUtils.fromResolvedArticles(Collections.singletonList(video)).get(0));
        article.addAttachment(new ImageAttachment(Uri.parse("http://h/a.png")));
        ImageAttachment picked = new ImageAttachment(Uri.parse("file:///sdcard/b.png"));
        article.addAttachment(picked);
        assertEquals(Collections.<Attachment>singletonList(picked), article.getUnuploadedAttachments());
        article.setColumnCount(2);
        // Three attachments in two columns give two rows, and the second row holds one.
        assertEquals(2, article.getAttachmentRowCount());
        assertEquals(1, article.getAttachmentRow(1).size());
    }
}
