package com.rennovik.android.paygwizard.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Keeps decoded bitmaps in a memory cache sized as a share of the heap, and writes them out to a
 * folder of the app's cache directory so later loads skip the decoding.
 */
public class ImageCache {
	private final File mDiskCacheDir;
	private final LruCache<String, Bitmap> mMemoryCache;

	public static class ImageCacheParams {
		private final File diskCacheDir;
		/**
		 * The default is 4096 KB, which is 4 MB.
		 */
		private int memCacheSizeKb = 4096;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/**
		 * @param percent the share of the app's heap the memory cache may use, e.g. 0.25f
		 */
		public void setMemCacheSizePercent(float percent) {
			// percent is a fraction, not 0 to 100. With maxMemory at 64 MB, 0.25f gives 67108864 ×
			// 0.25 / 1024 = 16384 KB.
			memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public ImageCache(ImageCacheParams cacheParams) {
		mDiskCacheDir = cacheParams.diskCacheDir;
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB to match memCacheSizeKb. The minimum of 1 makes even a tiny
				// bitmap count against the limit.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		File file = new File(mDiskCacheDir, key);
		// The key is used as the file name, so keys must be valid file names.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * Writes each bitmap held in memory that the cache folder lacks.
	 */
	public void flush() {
		mDiskCacheDir.mkdirs();
		// Iterates a copy, so puts from worker threads during the flush don't disturb the loop.
		for (Map.Entry<String, Bitmap> entry : mMemoryCache.snapshot().entrySet()) {
			File file = new File(mDiskCacheDir, entry.getKey());
			// An existing file is never rewritten, so a new bitmap under the same key stays as the
			// old one on disk.
			if (file.exists())
				continue;
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, and the quality value is ignored for it.
				entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				Log.d("WEPAYYOU", "Image cache write failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Writes the cache out and lets go of the bitmaps in memory.
	 */
	public void close() {
		flush();
		// Runs only after flush, so every bitmap is written before memory lets go of it.
		mMemoryCache.evictAll();
	}
}
