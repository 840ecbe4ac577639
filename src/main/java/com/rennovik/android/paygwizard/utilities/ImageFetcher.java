package com.rennovik.android.paygwizard.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker for drawable resources: each is decoded and scaled down to fit the given size.
 */
public class ImageFetcher extends ImageWorker {
	private final int mImageWidth;
	private final int mImageHeight;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	/**
	 * @param data the drawable resource id
	 */
	@Override
	protected Bitmap processBitmap(Object data) {
		// data must be an Integer; anything else throws ClassCastException.
		Bitmap bitmap = BitmapFactory.decodeResource(mResources, (Integer) data);
		if (bitmap == null)
			return null;
		// For example, 400×300 into 200×200 gives min(0.5, 0.667) = 0.5, so the result is 200×150.
		float scale = Math.min((float) mImageWidth / bitmap.getWidth(), (float) mImageHeight / bitmap.getHeight());
		// Images are never scaled up.
		if (scale >= 1)
			return bitmap;
		// The floor of 1 keeps a very thin image from rounding to a zero size, which
		// createScaledBitmap rejects.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
