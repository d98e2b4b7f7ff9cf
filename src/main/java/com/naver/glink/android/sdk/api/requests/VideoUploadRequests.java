package com.naver.glink.android.sdk.api.requests;

import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.request.RenameFilePart;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilder;
import com.naver.glink.android.sdk.api.request.RequestBuilders;
import com.naver.glink.android.sdk.util.UriFileUtils;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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
        Map<String, String> parameters = new HashMap<>();
        parameters.put("fileName", file.getName());
        parameters.put("fileSize", String.valueOf(file.length()));
        return RequestBuilders.PLUG.post("/video/key", parameters, UploadKeyResponse.class);
    }

    public static Request<UploadResponse> uploadRequest(String key, File file) {
        RequestBuilder<UploadResponse> builder = RequestBuilders.PLUG
                .builder("/video/" + key, new HashMap<String, String>(), UploadResponse.class)
                .method(com.android.volley.Request.Method.POST)
                .parts(Collections.<AbstractPart>singletonList(
                        new RenameFilePart("video", file, ContentType.createContentType(UriFileUtils.getMimeType(file)))))
                .timeoutMs(UPLOAD_TIMEOUT_MS);
        return builder.toRequest();
    }
}
