package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;

import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.requests.VideoUploadRequests;

public class VideoAttachment extends Attachment {
    public final Uri uri;
    private String videoId;
    private String thumbnailUrl;

    /**
     * A video picked on the device.
     */
    public VideoAttachment(Uri uri) {
        this.uri = uri;
    }

    /**
     * A video already on the server, read from an article.
     */
    VideoAttachment(String videoId, String thumbnailUrl) {
        this.uri = null;
        this.videoId = videoId;
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * The cafe upload names the video in attachmovielist; the video uploader answers with its id
     * and thumbnail.
     */
    @Override
    public void setUploadResponse(Response response) {
        super.setUploadResponse(response);
        if (response instanceof Responses.AttachMovieResponse) {
            videoId = ((Responses.AttachMovieResponse) response).attachmovielist;
        } else if (response instanceof VideoUploadRequests.UploadResponse) {
            videoId = ((VideoUploadRequests.UploadResponse) response).videoId;
            thumbnailUrl = ((VideoUploadRequests.UploadResponse) response).thumbnail;
        }
    }

    public String getVideoId() {
        return videoId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * The file on the device while there is one, otherwise the server's thumbnail.
     */
    public Uri getThumbnailSource() {
        if (uri != null) {
            return uri;
        }
        return thumbnailUrl == null ? null : Uri.parse(thumbnailUrl);
    }

    @Override
    boolean needsUpload() {
        return uploadResult == null && videoId == null;
    }
}
