/*
 * A small replacement for the maker's photo view library (com.dalsanex.photoview), written from
 * this app's calls: decoding a local image file at a bounded size.
 */
package com.dalsanex.photoview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

	/**
	 * Decodes the image file at path, subsampled by a power of two so that its longest side is at
	 * most maxSize pixels; null when the file can't be decoded. The app always passes 0 for n, and
	 * what the maker's library did with it is unknown, so it is not used here.
	 */
	public static Bitmap decodeLocalBitmap(String path, int maxSize, int n) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int longest = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		while ((long) longest > (long) maxSize * sample)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
