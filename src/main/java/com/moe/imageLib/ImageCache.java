package com.moe.imageLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of downloaded pictures, shared by all ImageFetchers.
 */
public class ImageCache {

    private static ImageCache sInstance;
    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    static synchronized ImageCache getInstance(ImageCacheParams params) {
        if (sInstance == null) {
            sInstance = new ImageCache(params);
        }
        return sInstance;
    }

    Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    void addBitmapToCache(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    public static class ImageCacheParams {
        /** In kilobytes. */
        int memCacheSize = 5 * 1024;

        /**
         * The cache is in memory only, so the directory name is not used.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
        }

        /**
         * The share (0.01 to 0.8) of the app's maximum memory the cache may use.
         */
        public void setMemCacheSizePercent(float percent) {
            percent = Math.min(0.8f, Math.max(0.01f, percent));
            memCacheSize = Math.max(1, Math.round(percent * Runtime.getRuntime().maxMemory() / 1024));
        }
    }
}
