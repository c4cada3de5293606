package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The forest forms' auto-complete field: the shared one, which offers every item as soon as it is
 * focused or touched.
 */
public class InstantAutoComplete extends pl.com.norveno.android.libs.commons.views.InstantAutoComplete {

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
