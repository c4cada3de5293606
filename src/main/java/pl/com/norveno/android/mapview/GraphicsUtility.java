/*
 * Static helper whose matrix factory returns a new instance on every call, so callers may change
 * it freely.
 */
package pl.com.norveno.android.mapview;

import android.graphics.Matrix;

public class GraphicsUtility {

	/**
	 * A new identity matrix.
	 */
	public static Matrix getNeutralMatrix() {
		return new Matrix();
	}
}
