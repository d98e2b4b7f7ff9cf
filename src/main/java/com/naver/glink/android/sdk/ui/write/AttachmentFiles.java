package com.naver.glink.android.sdk.ui.write;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Copies of picked pictures, kept in the app's cache until the article or profile is saved. The
 * upload reads these files, never the picker's own.
 */
public class AttachmentFiles {
    private static final String TAG = "AttachmentFiles";
    private static final int MAX_SIDE = 1280;

    public interface ImageSelectCallback {
        /**
         * @param uri the file:// uri of the copy in getImageDir, or the picture's own uri when it
         *            could not be copied
         */
        void onImageReady(Uri uri);
    }

    public static File getImageDir(Context context) {
        File dir = new File(context.getCacheDir(), "glink_attachments");
        dir.mkdirs();
        return dir;
    }

    /**
     * Pictures on the device (file or content) as opposed to those on a server.
     */
    public static boolean isLocalImage(Context context, Uri uri) {
        return uri != null && (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()));
    }

    /**
     * The picture as it is, byte for byte.
     */
    public static void copyImage(Context context, Uri uri, ImageSelectCallback callback) {
        File copy = newFile(context);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.d(TAG, "copy failed: " + uri, e);
            copy = null;
        } finally {
            close(in);
            close(out);
        }
        callback.onImageReady(copy == null ? uri : Uri.fromFile(copy));
    }

    /**
     * The picture decoded and written again as a JPEG of the given quality, made no larger than
     * 1280 pixels a side when downscale is set.
     */
    public static void prepareImage(Context context, Uri uri, ImageSelectCallback callback, int quality, boolean downscale) {
        File copy = newFile(context);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (downscale && side > MAX_SIDE) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_SIDE / side,
                        bitmap.getHeight() * MAX_SIDE / side, true);
            }
            out = new FileOutputStream(copy);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            Log.d(TAG, "prepare failed: " + uri, e);
            copy = null;
        } finally {
            close(in);
            close(out);
        }
        callback.onImageReady(copy == null ? uri : Uri.fromFile(copy));
    }

    public static void clearCache(Context context) {
        File[] files = getImageDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File newFile(Context context) {
        return new File(getImageDir(context), UUID.randomUUID() + ".jpg");
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
