package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * List of the measurement layers in the drawer, with the layers of a group under the group. Like
 * {@link DynamicListView} it keeps the list its adapter shows; after the list has changed,
 * {@link #updateMovingState()} redraws the rows.
 */
public class DynamicListViewMeasurements extends ExpandableListView {

	private List<MapLayer> mapLayerList = new ArrayList<MapLayer>();

	public DynamicListViewMeasurements(Context context) {
		super(context);
	}

	public DynamicListViewMeasurements(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListViewMeasurements(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMapLayerList(List<MapLayer> mapLayerList) {
		this.mapLayerList = mapLayerList;
	}

	public List<MapLayer> getMapLayerList() {
		return mapLayerList;
	}

	public void updateMovingState() {
		invalidateViews();
	}
}
