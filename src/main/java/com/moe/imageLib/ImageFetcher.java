/*
 * Turns a URL into a Bitmap: it checks the shared memory cache, downloads the bytes on the calling
 * thread, then decodes them twice, first for the size only and then with a sample size picked from
 * that size. Only bitmaps that decode successfully are cached. Because the download blocks,
 * callers must not call processBitmap on the main thread.
 */
package com.moe.imageLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a picture (the big picture of a push) on the calling thread and scales it down by a
 * power of two while both sides stay at least the given size.
 */
public class ImageFetcher {

    private static final String TAG = "MoE:ImageFetcher";
    /**
     * Applied to the connect and the read separately, so a slow download can take up to about 30
     * seconds.
     */
    private static final int TIMEOUT = 15000;

    private final int mImageSize;
    /**
     * Stays null until addImageCache is called; without a cache, every call downloads again.
     */
    private ImageCache mImageCache;

    public ImageFetcher(Context context, int imageSize) {
        // Compared with the decoded pixel width and height, so it is the smallest side length in
        // pixels that the sampling keeps.
        mImageSize = imageSize;
    }

    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(cacheParams);
    }

    /**
     * Returns null when the picture cannot be downloaded or decoded.
     */
    public Bitmap processBitmap(String url) {
        if (url == null) {
            return null;
        }
        // A cache hit returns the stored bitmap itself, not a copy.
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            return bitmap;
        }
        byte[] data = download(url);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. For bytes
        // that are not an image both come back as -1, the loop below does not run, and the second
        // decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // Doubles the sample size while halving once more still leaves both sides at least
        // mImageSize. For example, with a 1000x800 image and a size of 200: at 2 the sides are
        // 500x400, at 4 they are 250x200, and at 8 the width would be 125, so the size stays at 4
        // and the bitmap decodes at about 250x200.
        while (options.outWidth / (sampleSize * 2) >= mImageSize && options.outHeight / (sampleSize * 2) >= mImageSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Failed decodes are not cached, so the next call for the same URL downloads again.
        if (bitmap != null && mImageCache != null) {
            mImageCache.addBitmapToCache(url, bitmap);
        }
        return bitmap;
    }

    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Every status other than 200 counts as a failure, including other 2xx codes and any
            // redirect the connection did not follow.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "processBitmap " + url + ": HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until end of stream, so the whole image is held in memory before it is
            // decoded.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "processBitmap " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                // Disconnects in every case, success, non-200 or IOException.
                conn.disconnect();
            }
        }
    }
}
