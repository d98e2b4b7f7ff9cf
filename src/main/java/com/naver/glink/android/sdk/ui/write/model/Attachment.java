package com.naver.glink.android.sdk.ui.write.model;

import com.naver.glink.android.sdk.api.Response;

/**
 * An image or a video of an article. One picked on the device has to be uploaded before the
 * article is saved; the upload answer is kept in uploadResult.
 */
public abstract class Attachment extends Content {
    public Response uploadResult;

    public void setUploadResponse(Response response) {
        uploadResult = response;
    }

    /**
     * True while the file is only on the device: picked, and not uploaded yet.
     */
    abstract boolean needsUpload();
}
