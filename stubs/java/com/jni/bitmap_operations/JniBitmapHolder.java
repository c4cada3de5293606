package com.jni.bitmap_operations;

import android.graphics.Bitmap;

import dorvoza.InvalidBitmap;

/**
 * Stand-in for the JniBitmapHolder of AndroidJniBitmapOperations (native library, not served):
 * keeps a copy of the bitmap in Java instead of in native memory. An empty holder (no bitmap)
 * marks a tile known to have no content.
 */
public class JniBitmapHolder {

    private Bitmap bitmap;

    public JniBitmapHolder() {
    }

    public JniBitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public boolean isEmpty() {
        return bitmap == null;
    }

    public int getBitmapBytes() {
        return bitmap == null ? 0 : bitmap.getByteCount();
    }

    public Bitmap getBitmap() {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public Bitmap getBitmapAndFree() {
        Bitmap result = bitmap;
        bitmap = null;
        return result;
    }

    public void freeBitmap() {
        bitmap = null;
    }

    /**
     * Copies the held pixels into the target bitmap, which must have the same size.
     */
    public void populateBitmap(Bitmap target) throws InvalidBitmap {
        if (bitmap == null || target == null || target.getWidth() != bitmap.getWidth() || target.getHeight() != bitmap.getHeight()) {
            throw new InvalidBitmap("Bitmap sizes differ");
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        target.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public JniBitmapHolder clone() {
        return new JniBitmapHolder(bitmap);
    }
}
