// Stand-in for com.jni.bitmap_operations.JniBitmapHolder (AndroidJniBitmapOperations), which keeps a
// bitmap's pixels in native memory. This replacement keeps its own copy of the bitmap in Java.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder implements Cloneable {

	private Bitmap bitmap;

	/** An empty holder: a tile known to have nothing to draw. */
	public JniBitmapHolder() {
	}

	/** Stores a copy of the bitmap; the caller may recycle its own. */
	public JniBitmapHolder(Bitmap bitmap) {
		if (bitmap != null) {
			this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	public synchronized boolean isEmpty() {
		return bitmap == null;
	}

	public synchronized int getBitmapBytes() {
		return bitmap == null ? 0 : bitmap.getByteCount();
	}

	public synchronized void freeBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/** Hands the stored bitmap over and empties the holder. */
	public synchronized Bitmap getBitmapAndFree() {
		Bitmap result = bitmap;
		bitmap = null;
		return result;
	}

	/** Copies the stored pixels into the target, which must have the same size. */
	public synchronized void populateBitmap(Bitmap target) {
		if (bitmap == null || target == null || target.getWidth() != bitmap.getWidth()
				|| target.getHeight() != bitmap.getHeight()) {
			throw new IllegalArgumentException("Target bitmap does not match the stored bitmap");
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		target.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	@Override
	public synchronized JniBitmapHolder clone() {
		return new JniBitmapHolder(bitmap);
	}
}
