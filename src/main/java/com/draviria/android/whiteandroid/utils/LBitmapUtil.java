package com.draviria.android.whiteandroid.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LBitmapUtil {

    /**
     * The bitmap as PNG bytes, the form the image uploads declare.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Draws the view, as laid out, into a new bitmap of its size; null while it has no size.
     */
    public static Bitmap getBitmapFromView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Decodes the image file scaled down, keeping its aspect ratio, to fit within maxWidth x
     * maxHeight (a smaller image keeps its size). It is subsampled while decoding to save memory.
     * Null when the file cannot be decoded.
     */
    public static Bitmap getScaledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        bitmap.recycle();
        return scaled;
    }

    /**
     * Writes the bitmap as PNG to file and has the media scanner add it to the gallery.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap, File file) {
        if (save(bitmap, file)) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                    new String[]{"image/png"}, null);
        }
    }

    /**
     * Saves the bitmap as a PNG in the cache directory; returns its path, null on failure.
     */
    public static String saveImageToCacheDir(Context context, Bitmap bitmap) {
        return saveTo(context.getCacheDir(), bitmap);
    }

    /**
     * Saves the bitmap as a PNG in the app's files directory; returns its path, or null for no
     * bitmap or on failure.
     */
    public static String saveImageToFilesDir(Context context, Bitmap bitmap) {
        return saveTo(context.getFilesDir(), bitmap);
    }

    /**
     * Deletes a photo saved to the media store: its file and its media store entry, given the
     * entry's content URI.
     */
    public static void deletePhoto(Context context, String uri) {
        Uri contentUri = Uri.parse(uri);
        String path = null;
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        context.getContentResolver().delete(contentUri, null, null);
        if (path != null) {
            new File(path).delete();
        }
    }

    private static String saveTo(File dir, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + ".png");
        return save(bitmap, file) ? file.getAbsolutePath() : null;
    }

    private static boolean save(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
