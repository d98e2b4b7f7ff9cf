/*
 * Holds the article on the write screen: ids, menu, subject and an ordered contents list whose
 * first item is expected to be the typed Text, followed by attachments. It reports what still
 * needs uploading, checks what is missing before saving, lays the attachments out in rows of
 * columnCount, and survives a trip through a Parcel. For a modified article, applyWriteResponse
 * replaces subject and body with the server's.
 */
package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Responses;

import java.util.ArrayList;
import java.util.List;

/**
 * The article being written or modified: menu, subject and body. The body starts with the text
 * typed in the write screen, followed by the attachments in the order they were added.
 */
public class WritingArticle implements Parcelable {
    /**
     * Tags written before each content entry in the parcel; the reader switches on them.
     */
    private static final int TEXT = 0;
    private static final int IMAGE = 1;
    private static final int VIDEO = 2;

    private final int articleId;
    private int menuId;
    private String subject;
    private List<Content> contents = new ArrayList<>();
    /**
     * Attachments per grid row; must be at least 1, since the row methods divide by it.
     */
    private int columnCount = 1;

    private WritingArticle(int menuId, int articleId) {
        this.menuId = menuId;
        this.articleId = articleId;
        // Every article starts with an empty Text at index 0, which getText casts and reads.
        contents.add(new Text(""));
    }

    /**
     * @param menuId    menu to write in, -1 for none chosen yet
     * @param articleId article to modify, -1 for a new article
     */
    public static Builder builder(int menuId, int articleId) {
        return new Builder(menuId, articleId);
    }

    public static class Builder {
        private final int menuId;
        private final int articleId;

        Builder(int menuId, int articleId) {
            this.menuId = menuId;
            this.articleId = articleId;
        }

        public WritingArticle build() {
            return new WritingArticle(menuId, articleId);
        }
    }

    public boolean isNew() {
        return articleId == -1;
    }

    public boolean isEmpty() {
        // Unlike validate, nothing is trimmed here, so a subject of spaces makes the article
        // non-empty.
        return TextUtils.isEmpty(subject) && TextUtils.isEmpty(getText())
                && ContentUtils.getAttachments(contents).isEmpty();
    }

    public int getArticleId() {
        return articleId;
    }

    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<Content> getContents() {
        return contents;
    }

    public List<ImageAttachment> getImageAttachments() {
        List<ImageAttachment> images = new ArrayList<>();
        for (Content content : contents) {
            if (content instanceof ImageAttachment) {
                images.add((ImageAttachment) content);
            }
        }
        return images;
    }

    public List<VideoAttachment> getVideoAttachments() {
        List<VideoAttachment> videos = new ArrayList<>();
        for (Content content : contents) {
            if (content instanceof VideoAttachment) {
                videos.add((VideoAttachment) content);
            }
        }
        return videos;
    }

    /**
     * A new list each call; attachments already on the server are not in it.
     */
    public List<Attachment> getUnuploadedAttachments() {
        List<Attachment> attachments = new ArrayList<>();
        for (Attachment attachment : ContentUtils.getAttachments(contents)) {
            if (attachment.needsUpload()) {
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    public void addAttachment(Attachment attachment) {
        contents.add(attachment);
    }

    public void removeAttachment(Attachment attachment) {
        contents.remove(attachment);
    }

    public void replaceAttachment(Attachment attachment, Attachment replacement) {
        int index = contents.indexOf(attachment);
        if (index != -1) {
            contents.set(index, replacement);
        }
    }

    /**
     * A modified article takes its subject, body and, when none is chosen, its menu from the
     * server. A new article keeps what it has.
     */
    public void applyWriteResponse(Responses.WriteArticleResponse response) {
        if (!isNew()) {
            subject = response.property.subject;
            // The list is copied into a new ArrayList, so later edits here do not touch the
            // response.
            contents = new ArrayList<>(response.getContents());
            if (menuId == -1) {
                menuId = response.menuId;
            }
        }
    }

    /**
     * @return the message telling what is missing, or null when the article can be saved
     */
    public String validate() {
        int message;
        // Checks in order and reports only the first problem: menu, then subject, then body.
        if (menuId == -1) {
            message = R.string.write_menu_empty_message;
        } else if (TextUtils.isEmpty(subject == null ? null : subject.trim())) {
            message = R.string.write_subject_empty_message;
        } else if (TextUtils.isEmpty(getText().trim()) && contents.size() == 1) {
            message = R.string.write_contents_empty_message;
        } else {
            return null;
        }
        return SdkUtils2.getContext().getString(message);
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getAttachmentRowCount() {
        int count = ContentUtils.getAttachments(contents).size();
        // Rounds up: 5 attachments with columnCount 2 give (5 + 1) / 2 = 3 rows.
        return (count + columnCount - 1) / columnCount;
    }

    public List<Attachment> getAttachmentRow(int row) {
        List<Attachment> attachments = ContentUtils.getAttachments(contents);
        // row must be below getAttachmentRowCount, or subList throws; with 5 attachments and 2
        // columns, row 2 spans from 4 to min(6, 5) = 5, a single attachment.
        int from = row * columnCount;
        return new ArrayList<>(attachments.subList(from, Math.min(from + columnCount, attachments.size())));
    }

    private String getText() {
        // Relies on the first item being a Text; a null text reads as empty.
        String text = ((Text) contents.get(0)).getText();
        return text == null ? "" : text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Upload answers are not written: an attachment read back needs uploading again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly: menuId,
        // articleId, subject, columnCount, count, then a tag and its fields per entry.
        dest.writeInt(menuId);
        dest.writeInt(articleId);
        dest.writeString(subject);
        dest.writeInt(columnCount);
        dest.writeInt(contents.size());
        for (Content content : contents) {
            if (content instanceof Text) {
                dest.writeInt(TEXT);
                dest.writeString(((Text) content).getText());
            } else if (content instanceof ImageAttachment) {
                dest.writeInt(IMAGE);
                dest.writeParcelable(((ImageAttachment) content).uri, flags);
            } else if (content instanceof VideoAttachment) {
                VideoAttachment video = (VideoAttachment) content;
                dest.writeInt(VIDEO);
                dest.writeParcelable(video.uri, flags);
                dest.writeString(video.getVideoId());
                dest.writeString(video.getThumbnailUrl());
            }
        }
    }

    public static final Parcelable.Creator<WritingArticle> CREATOR = new Parcelable.Creator<WritingArticle>() {
        @Override
        public WritingArticle createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first int read is menuId and the
            // second articleId, matching the writes.
            WritingArticle article = new WritingArticle(in.readInt(), in.readInt());
            article.subject = in.readString();
            article.columnCount = in.readInt();
            // Drops the empty Text the constructor adds, since the parcel carries the real first
            // item.
            article.contents.clear();
            for (int i = in.readInt(); i > 0; i--) {
                switch (in.readInt()) {
                    case TEXT:
                        article.contents.add(new Text(in.readString()));
                        break;
                    case IMAGE:
                        article.contents.add(new ImageAttachment((Uri) in.readParcelable(Uri.class.getClassLoader())));
                        break;
                    // Anything not tagged TEXT or IMAGE is read as a video, with its three fields
                    // in write order.
                    default:
                        Uri uri = in.readParcelable(Uri.class.getClassLoader());
                        String videoId = in.readString();
                        String thumbnailUrl = in.readString();
                        // A video with a device URI is rebuilt as a picked file; without one it is
                        // rebuilt from the id and thumbnail as a server video.
                        article.contents.add(uri != null ? new VideoAttachment(uri) : new VideoAttachment(videoId, thumbnailUrl));
                }
            }
            return article;
        }

        @Override
        public WritingArticle[] newArray(int size) {
            return new WritingArticle[size];
        }
    };
}
