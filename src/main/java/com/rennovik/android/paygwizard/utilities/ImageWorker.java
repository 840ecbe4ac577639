package com.rennovik.android.paygwizard.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the main thread, through an ImageCache when one is added.
 * Subclasses say how a bitmap is made from the data they are given.
 */
public abstract class ImageWorker {
	protected final Resources mResources;
	private ImageCache mImageCache;
	private boolean mFadeInBitmap = true;
	private boolean mExitTasksEarly = false;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/**
	 * The cache lives as long as this worker, which its activity holds.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * Sets the image for data on imageView: at once from the memory cache, else once it has been
	 * read from the disk cache or made by processBitmap in the background.
	 */
	public void loadImage(Object data, ImageView imageView) {
		// The same key, String.valueOf(data), is used for memory, disk and the task.
		Bitmap bitmap = (mImageCache == null) ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Cancels the earlier load for a recycled view so its old image can't arrive after this
		// one.
		cancelWork(imageView);
		BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
		// The tag ties the view to its newest task; onPostExecute drops any result whose task is
		// no longer the tag.
		imageView.setTag(task);
		// Runs loads in parallel instead of on AsyncTask's single serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Cancels the load pending for this ImageView, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		Object task = imageView.getTag();
		if (task instanceof ImageWorker.BitmapWorkerTask) {
			((ImageWorker.BitmapWorkerTask) task).cancel(true);
			imageView.setTag(null);
		}
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void flushCache() {
		if (mImageCache != null)
			mImageCache.flush();
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
			mImageCache = null;
		}
	}

	protected abstract Bitmap processBitmap(Object data);

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object mData;
		private final WeakReference<ImageView> mImageViewReference;

		BitmapWorkerTask(Object data, ImageView imageView) {
			mData = data;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... nothing) {
			String key = String.valueOf(mData);
			// A local copy, so closeCache setting the field to null mid-run can't cause a
			// NullPointerException.
			ImageCache cache = mImageCache;
			Bitmap bitmap = null;
			if (cache != null && !isCancelled() && !mExitTasksEarly)
				bitmap = cache.getBitmapFromDiskCache(key);
			if (bitmap == null && !isCancelled() && !mExitTasksEarly)
				bitmap = processBitmap(mData);
			// A bitmap read from disk is also put back into memory.
			if (bitmap != null && cache != null)
				cache.addBitmapToCache(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			// Drops the result when the view has been given to another load or has been collected.
			if (bitmap == null || mExitTasksEarly || imageView == null || imageView.getTag() != this)
				return;
			imageView.setTag(null);
			Drawable drawable = new BitmapDrawable(mResources, bitmap);
			if (mFadeInBitmap) {
				// Fades in from transparent over 200 ms.
				TransitionDrawable fadeIn = new TransitionDrawable(new Drawable[] { new ColorDrawable(0), drawable });
				imageView.setImageDrawable(fadeIn);
				fadeIn.startTransition(200);
			} else {
				imageView.setImageDrawable(drawable);
			}
		}
	}
}
