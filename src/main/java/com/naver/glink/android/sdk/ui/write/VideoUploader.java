/*
 * Uploads video files in two requests per file: an upload key request, then the file sent under
 * that key. A file is registered with requestUploadKey, which needs init to have stored a context,
 * and setListener then attaches an outcome listener to the upload registered last. start sends
 * every key request not yet answered or in flight; on success the key is stored, and the caller's
 * key listener is told. upload(key) then sends the file holding that key and reports the result to
 * its listener. All state lives in one shared instance, and clear cancels every request and drops
 * every upload.
 */
package com.naver.glink.android.sdk.ui.write;

import android.content.Context;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.VideoUploadRequests;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads videos to the video uploader in two steps: a key for the file, then the file under that
 * key. Each video asked for with requestUploadKey waits until start; the listener set right after
 * it hears how that video's upload went.
 */
public class VideoUploader {
    /**
     * One shared instance; static and instance methods both work on its list of uploads.
     */
    private static final VideoUploader INSTANCE = new VideoUploader();

    public interface VideoUploadListener {
        void onProgress(int progress, int max);

        void onUploadSucceeded(Response response, Request request);

        void onUploadFailed(Response response, VolleyError error, Request request);
    }

    /**
     * State of one file: key stays null until its key request succeeds, keyPending is true while
     * that request is out, and uploadRequest is set once the file has been sent.
     */
    private static class Upload {
        final File file;
        final Request<VideoUploadRequests.UploadKeyResponse> keyRequest;
        final RequestListener<VideoUploadRequests.UploadKeyResponse> keyListener;
        VideoUploadListener listener;
        String key;
        boolean keyPending;
        Request<VideoUploadRequests.UploadResponse> uploadRequest;

        Upload(File file, Request<VideoUploadRequests.UploadKeyResponse> keyRequest,
               RequestListener<VideoUploadRequests.UploadKeyResponse> keyListener) {
            this.file = file;
            this.keyRequest = keyRequest;
            this.keyListener = keyListener;
        }
    }

    private final List<Upload> uploads = new ArrayList<>();
    private Context context;

    public static VideoUploader getInstance() {
        return INSTANCE;
    }

    /**
     * The application context is kept so the instance does not hold an activity; init also cancels
     * and drops any uploads left from before.
     */
    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
        clear();
    }

    /**
     * Cancels and forgets every upload.
     */
    public static void clear() {
        for (Upload upload : INSTANCE.uploads) {
            upload.keyRequest.cancel();
            if (upload.uploadRequest != null) {
                upload.uploadRequest.cancel();
            }
        }
        INSTANCE.uploads.clear();
    }

    /**
     * Sends the key requests of the videos waiting.
     */
    public static void start(Context context) {
        // Iterates over a copy, so a callback that adds to or clears the list while the loop runs
        // does not break the iteration.
        for (final Upload upload : new ArrayList<>(INSTANCE.uploads)) {
            // Skips uploads already keyed or still waiting; an upload whose key request failed is
            // retried on the next start.
            if (upload.key == null && !upload.keyPending) {
                upload.keyPending = true;
                upload.keyRequest.execute(context, new RequestListener<VideoUploadRequests.UploadKeyResponse>() {
                    @Override
                    public void onSuccess(VideoUploadRequests.UploadKeyResponse response) {
                        // keyPending stays true, but the non-null key alone keeps start from
                        // asking again.
                        upload.key = response.key;
                        upload.keyListener.onSuccess(response);
                    }

                    @Override
                    public void onFailure(VideoUploadRequests.UploadKeyResponse response, VolleyError error) {
                        // Clearing the flag is what lets a later start resend this key request.
                        upload.keyPending = false;
                        upload.keyListener.onFailure(response, error);
                    }
                });
            }
        }
    }

    /**
     * @return the key request, or null when the file is not there or init was not called
     */
    public Request<VideoUploadRequests.UploadKeyResponse> requestUploadKey(Context context, File file,
            RequestListener<VideoUploadRequests.UploadKeyResponse> listener) {
        // A null stored context means init was never called; a missing file or a directory is
        // refused too.
        if (this.context == null || !file.isFile()) {
            return null;
        }
        Request<VideoUploadRequests.UploadKeyResponse> request = VideoUploadRequests.uploadKeyRequest(file);
        uploads.add(new Upload(file, request, listener));
        return request;
    }

    /**
     * Applies to the video asked for last.
     */
    public void setListener(VideoUploadListener listener) {
        // Must run right after requestUploadKey: with several uploads it attaches to the newest,
        // and with none it does nothing.
        if (!uploads.isEmpty()) {
            uploads.get(uploads.size() - 1).listener = listener;
        }
    }

    /**
     * Sends the file that got this key.
     */
    public void upload(Context context, String key) {
        for (final Upload upload : uploads) {
            // A null key matches no upload, and an upload already sent is skipped, so calling
            // twice with one key sends the file once.
            if (key != null && key.equals(upload.key) && upload.uploadRequest == null) {
                final Request<VideoUploadRequests.UploadResponse> request = VideoUploadRequests.uploadRequest(key, upload.file);
                upload.uploadRequest = request;
                request.execute(context, new RequestListener<VideoUploadRequests.UploadResponse>() {
                    @Override
                    public void onSuccess(VideoUploadRequests.UploadResponse response) {
                        // Without a listener the outcome is not reported anywhere.
                        if (upload.listener != null) {
                            // Progress is reported only once, as complete, just before success.
                            upload.listener.onProgress(1, 1);
                            upload.listener.onUploadSucceeded(response, request);
                        }
                    }

                    @Override
                    public void onFailure(VideoUploadRequests.UploadResponse response, VolleyError error) {
                        if (upload.listener != null) {
                            upload.listener.onUploadFailed(response, error, request);
                        }
                    }
                });
            }
        }
    }
}
