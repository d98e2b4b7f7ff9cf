package com.naver.glink.android.sdk.api.requests;

import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilders;

import java.io.File;

/**
 * The video uploader of the global API: a key for the file first, then the file under that key.
 */
public class VideoUploadRequests {

    /**
     * Videos may be large: the upload may take this long.
     */
    private static final int UPLOAD_TIMEOUT_MS = 10 * 60 * 1000;

    public static class UploadKeyResponse extends Response {
        public String key;
    }

    public static class UploadResponse extends Response {
        public String videoId;
        /**
         * null while the server has no thumbnail for the video.
         */
        public String thumbnail;
    }

    public static Request<UploadKeyResponse> uploadKeyRequest(File file) {
        return RequestBuilders.PLUG.post("/video/key",
                Requests.parameters("fileName", file.getName(), "fileSize", String.valueOf(file.length())),
                UploadKeyResponse.class);
    }

    public static Request<UploadResponse> uploadRequest(String key, File file) {
        return Requests.fileRequest("/video/" + key, "video", file, UploadResponse.class, UPLOAD_TIMEOUT_MS);
    }
}
