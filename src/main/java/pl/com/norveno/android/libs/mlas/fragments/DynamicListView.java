package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * List of the map layers of one kind. It keeps the list its adapter shows; after the list has
 * changed (layers loaded, moved or removed), {@link #updateMovingState()} redraws the rows so each
 * shows its current place in the order.
 */
public class DynamicListView extends ListView {

	private List<MapLayer> mapLayerList = new ArrayList<MapLayer>();

	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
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
