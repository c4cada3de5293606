/*
 * A toolbar map view using the preview toolset that listens on the map component's local broadcast
 * manager for two actions: a request to start the extent picker and the result of a picked extent.
 * Both are passed on to a replaceable delegate whose default methods do nothing. The receiver is
 * registered in the constructor and unregistered in recycle.
 */
package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.mapview.commons.MapViewEvents;

public class PreviewMapView extends MapViewBaseWithToolbar {

	private BroadcastReceiver previewBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL.equals(intent.getAction())) {
				// The optional "centerPoint" extra decides which delegate method runs: with it,
				// the picker is started for that point, and without it the plain start is used.
				if(intent.hasExtra("centerPoint")) {
					MapPoint centerPoint = intent.getParcelableExtra("centerPoint");
					delegate.startExtentPickerToolFor(centerPoint);
				} else {
					delegate.startExtentPickerTool();
				}
			} else if(MapViewEvents.EVENT_EXTENT_PICKED.equals(intent.getAction())) {
				handleExtentPicked(intent.getExtras());
			}
		}
	};
	/**
	 * The default no-op delegate makes broadcasts that arrive before setExtentPickerDelegate is
	 * called harmless.
	 */
	private ExtentPickerDelegate delegate = new ExtentPickerDelegate();

	public static class ExtentPickerDelegate {

		public void startExtentPickerToolFor(MapPoint centerPoint) {}
		public void startExtentPickerTool() {}
		public void handleExtentPicked(String selectedExtentGeometryString, int selectedSrsCode) {}
	}

	public PreviewMapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The same receiver is registered twice with one action per filter, so a single
		// unregisterReceiver call in recycle removes both.
		MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(previewBroadcastReceiver,
			new IntentFilter(MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL));
		MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(previewBroadcastReceiver,
			new IntentFilter(MapViewEvents.EVENT_EXTENT_PICKED));
	}

	public void setExtentPickerDelegate(ExtentPickerDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.preview_map_view;
	}

	@Override
	public void recycle() {
		super.recycle();
		MapComponent.getInstance().getLocalBroadcastManager().unregisterReceiver(previewBroadcastReceiver);
	}

	private void handleExtentPicked(Bundle extras) {
		// Both extras must be present, or the event is dropped silently. The -1 fallback of getInt
		// is used only when "geometrySrid" holds a value that is not an int.
		if (extras.containsKey("geometryWkt") && extras.containsKey("geometrySrid")) {
			String selectedExtentGeometryString = extras.getString("geometryWkt");
			int selectedSrsCode = extras.getInt("geometrySrid", -1);
			delegate.handleExtentPicked(selectedExtentGeometryString, selectedSrsCode);
		}
	}

	@Override
	public int getToolbarSet() {
		return ToolbarItemListFactory.PREVIEW_MAP_TOOLSET;
	}

}
