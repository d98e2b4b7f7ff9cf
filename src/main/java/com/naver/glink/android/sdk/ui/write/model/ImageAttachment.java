package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;

import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Responses;

public class ImageAttachment extends Attachment {
    public final Uri uri;

    public ImageAttachment(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * What the write screen shows: the file on the device, or the picture on the server.
     */
    public Uri getDisplayUri() {
        return uri;
    }

    /**
     * The address the saved article points at: the uploaded picture's, or the server one this
     * attachment was read from.
     */
    String getSourceUrl() {
        if (uploadResult instanceof Responses.AttachImageResponse) {
            return ((Responses.AttachImageResponse) uploadResult).imagePath;
        } else if (uploadResult instanceof GResponses.AttachImageResponse) {
            return ((GResponses.AttachImageResponse) uploadResult).url;
        }
        return uri == null ? null : uri.toString();
    }

    @Override
    boolean needsUpload() {
        return uploadResult == null && !ContentUtils.isRemote(uri);
    }
}
