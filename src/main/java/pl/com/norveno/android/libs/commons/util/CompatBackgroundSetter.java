/*
 * Sets a view's background drawable through View.setBackground; a null drawable removes the
 * background.
 */
package pl.com.norveno.android.libs.commons.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class CompatBackgroundSetter {

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

}
