/*
 * Fetches a url on the SDK's worker pool, decodes the bytes into a Bitmap, then hands the result
 * to the listener through SdkUtils.runOnMainThread. Any exception while connecting, reading or
 * decoding is logged and turns into a null bitmap. The listener is therefore still called once for
 * that load.
 */
package com.elbelor.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from the network off the main thread.
 */
public final class ImageUtils {
    private static final String TAG = "ImageUtils";
    /**
     * Ten seconds for the connection, and ten again for each wait on a read, not for the whole
     * download.
     */
    private static final int TIMEOUT = 10 * 1000;

    public interface ImageLoadedListener {
        /** Called on the main thread; bitmap is null when the image could not be loaded. */
        void loaded(Bitmap bitmap);
    }

    private ImageUtils() {}

    public static void loadBitmapAsync(final String url, final ImageLoadedListener listener) {
        SdkUtils.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(TIMEOUT);
                    con.setReadTimeout(TIMEOUT);
                    InputStream in = con.getInputStream();
                    try {
                        // decodeStream gives null when the bytes are not an image, and that null
                        // reaches the listener as well.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // This runs in finally so the stream is closed and the connection dropped
                        // even when decoding throws.
                        in.close();
                        con.disconnect();
                    }
                } catch (Exception e) {
                    VPLog.v(TAG, "loadBitmapAsync failed : " + url + " " + e);
                }
                // bitmap is reassigned above, so a final copy is needed for the anonymous Runnable
                // to capture.
                final Bitmap loaded = bitmap;
                SdkUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.loaded(loaded);
                    }
                });
            }
        });
    }
}
