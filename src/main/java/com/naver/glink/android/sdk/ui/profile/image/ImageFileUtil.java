/*
 * Helpers for the image editor's files under the plug folder in external storage: reading image
 * bounds, decoding bitmaps, saving PNG or JPEG, preparing folders and emptying a folder.
 * decodeSampledBitmap first reads only the bounds through readImageInfo and returns null when both
 * are zero, then decodes with the sample size from getSampleSize. saveBitmap calls
 * ensureDirectories before writing; that creates the hidden .img folder with a .nomedia marker,
 * and the plug folder.
 */
package com.naver.glink.android.sdk.ui.profile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageFileUtil {
    private static final String TAG = ImageFileUtil.class.getSimpleName();

    public static final String FOLDER_NAME = "plug";

    /**
     * Both folder paths are built once, from the external storage root, when the class loads.
     */
    public static final String PLUG_DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + FOLDER_NAME;

    public static final String IMAGE_DIR = android.os.Environment.getExternalStorageDirectory().getPath()
            + File.separator + FOLDER_NAME + File.separator + ".img";

    /**
     * Note that the constructor takes height before width.
     */
    public static class ImageInfo {
        public String path;

        public int height;

        public int width;

        public ImageInfo(String path, int height, int width) {
            this.path = path;
            this.height = height;
            this.width = width;
        }
    }

    // Sampling is currently disabled; images are always decoded at full size.
    private static int getSampleSize(Context context, int longSide) {
        int sampleSize = 1;
        return sampleSize;
    }

    public static Bitmap decodeSampledBitmap(Context context, String path) {

        ImageInfo info = ImageFileUtil.readImageInfo(path);

        int width = info.width;
        int height = info.height;

        // Both dimensions being zero is treated as an unreadable image, so null is returned and
        // the caller handles it.
        if (width == 0 && height == 0) {
            return null;
        }

        // Example: a 3000x2000 image gives a longSide of 3000.
        int longSide = (width > height ? width : height);

        int sampleSize = getSampleSize(context, longSide);

        // BitmapFactory.decodeFile() 함수를 사용하기 위해 사용할 Option 객체 생성
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize; // option 변수에 sample size 설정
        return BitmapFactory.decodeFile(path, options); // 샘플링 사이즈를 적용
    }

    public static ImageInfo readImageInfo(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int h = options.outHeight;
        int w = options.outWidth;

        return new ImageInfo(path, h, w);
    }

    public static void ensureDirectories() {
        File imgFileDir = new File(IMAGE_DIR);
        if (!imgFileDir.exists()) {
            imgFileDir.mkdirs();
        }

        // A .nomedia file keeps media scanners from indexing the images folder.
        File noMediaFile = new File(IMAGE_DIR, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                Log.d(TAG, "", e);
            }
        }

        File plugDir = new File(PLUG_DIR);
        if(!plugDir.exists()) {
            plugDir.mkdirs();
        }
    }

    public static boolean saveBitmap(String wholePath, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        ensureDirectories();

        OutputStream fos = null;
        File file = new File(wholePath);
        try {
            // createNewFile returns false without throwing when the file exists; only an
            // IOException aborts, and FileOutputStream then overwrites the existing file.
            file.createNewFile();
        } catch (IOException e1) {
            Log.d(TAG, "", e1);
            return false;
        }

        try {
            if (!bitmap.isRecycled()) {
                fos = new FileOutputStream(file);
                // Example: "a.png" is written as lossless PNG, where the quality value is ignored,
                // and "a.jpg" as JPEG at quality 90.
                if (wholePath.endsWith("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                }
                return true;
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "", e);
            return false;
        } catch (Exception e) {
            Log.d(TAG, "", e);
            return false;
        } finally {
            // The stream is closed on every path, including after the return true.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.d(TAG, "", e);
                }
            }
        }

        // Reached only when the bitmap is recycled between the first check and the write.
        return false;
    }

    public static void clearDirectory(String path) {
        File dir = new File(path);
        // A path that is not a directory does nothing; only plain files directly inside are
        // deleted, and subfolders are left.
        if (dir.isDirectory()) {
            String[] chileFiles = dir.list();
            for (String f : chileFiles) {
                File chileFile = new File(dir, f);
                if (chileFile.isFile()) {
                    chileFile.delete();
                }
            }
        }
    }

}
