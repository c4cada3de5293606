package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List of the measurement layers in the drawer. It behaves as {@link DynamicListView}.
 */
public class DynamicListViewMeasurements extends DynamicListView {

	public DynamicListViewMeasurements(Context context) {
		super(context);
	}

	public DynamicListViewMeasurements(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListViewMeasurements(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
