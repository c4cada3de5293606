/*
 * Adapter that binds MapLayer rows to checkbox, name, options-button and attributes-button views,
 * and runs in one of two modes. In normal mode the checkbox mirrors the layer's visibility, and
 * clicks are forwarded to the MapLayerListEventListener. In select-to-delete mode the checkbox
 * edits the shared selectedItems list instead. That list is read by getView and changed by
 * MapLayerClickListener.onClick. Feature states from AppFeatures decide which buttons are visible
 * for each layer type. ViewHolder is protected so that subclasses can restyle rows after calling
 * super.getView.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

public class MapLayerListAdapter extends ArrayAdapter<MapLayer> {

	private final MapLayerListEventListener listener;
	private final boolean showAttributesIcon;
	/**
	 * Returned by getItemId for positions outside 0..getCount()-1 instead of calling getItem.
	 */
	final int INVALID_ID =-1;
	boolean selectToDeleteMode;
	/**
	 * Layers ticked in select-to-delete mode. Entries are matched by name and id together, not by
	 * object identity.
	 */
	ArrayList<MapLayer> selectedItems = new ArrayList<MapLayer>();

    public MapLayerListAdapter(Context context, MapLayerListEventListener listener) {
        // The attributes icon is shown for every feature state except DISABLED, so READ_ONLY or
        // ENABLED both show it.
        this(context, listener, !AppFeatures.getInstance().stateOfMapLayerAttributes().equals(AppFeatureState.DISABLED));
    }

    /**
     * Starts with an empty item list, and selectToDeleteMode keeps its default of false.
     */
    public MapLayerListAdapter(Context context, MapLayerListEventListener listener, boolean showEditIcon) {
		super(context, R.layout.list_item_map_layer);
		this.listener = listener;
		this.showAttributesIcon = showEditIcon;
	}
	
	public MapLayerListAdapter(Context context, MapLayerListEventListener listener,
			boolean showEditIcon, List<MapLayer> objects,boolean selectToDeleteMode) {
		super(context, R.layout.list_item_map_layer, objects);
		selectedItems= new ArrayList<MapLayer>();
		this.selectToDeleteMode=selectToDeleteMode;
		this.listener = listener;
		this.showAttributesIcon = showEditIcon;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public long getItemId(int position) {
		if(position< 0 || position>=getCount())
			return INVALID_ID;
		return getItem(position).getId();
	}
	
	public boolean isSelectToDeleteMode() {
		return selectToDeleteMode;
	}

	public void setSelectToDeleteMode(boolean selectToDeleteMode) {
		this.selectToDeleteMode = selectToDeleteMode;
	}

	/**
	 * Returns the live list, so a caller that changes it changes what getView and onClick see.
	 */
	public ArrayList<MapLayer> getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(ArrayList<MapLayer> selectedItems) {
		this.selectedItems = selectedItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MapLayer item = getItem(position);
		View rowView = convertView;

		ViewHolder holder = null;

		// A new row is inflated and its child views cached in a ViewHolder tag. A recycled row
		// reuses the cached views, so every state set below must be set again for each position.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.list_item_map_layer, parent, false);
			holder = new ViewHolder();
			holder.chk = rowView.findViewById(R.id.layers_row_isSelected);
			holder.text = rowView.findViewById(R.id.layers_row_isSelected_text);
			holder.optionsButton = rowView.findViewById(R.id.layers_row_options_button);
			holder.attributesButton = rowView.findViewById(R.id.layers_row_attributes_button);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		holder.text.setText(item.getName());
		
		if(selectToDeleteMode){
			// The checkbox is disabled only when the layer is not alterable and the map cannot
			// help either. For example, a non-alterable layer on an alterable map stays enabled
			// when the map picker is ENABLED, and is disabled otherwise.
			if (!item.getLayer().isAlterable() && 
					(!item.getMap().isAlterable() || !AppFeatures.getInstance().stateOfMapPicker().equals(AppFeatureState.ENABLED))){
				holder.chk.setEnabled(false);
			}
			else{
				holder.chk.setEnabled(true);
			}
			boolean contains =false;
			for(MapLayer selectedLayer : selectedItems){
				if(selectedLayer.getName().equals(item.getName()) && selectedLayer.getId().equals(item.getId())){
					contains = true;
					break;
				}
			}
			holder.chk.setChecked(contains);
		}
		else{
			holder.chk.setEnabled(true);
			holder.chk.setChecked(item.isVisible());
		}
		
		// A fresh listener per bind captures the current item, so a recycled row never reports
		// clicks for the layer it showed before.
		final MapLayerClickListener listener = new MapLayerClickListener(item);
		
		holder.chk.setOnClickListener(listener);
		holder.optionsButton.setOnClickListener(listener);
		int optionsVisibility = View.VISIBLE;
		// valueOf throws IllegalArgumentException if the stored type string names no LayerType.
		// Enum constants not listed below keep the VISIBLE default.
		switch (Layer.LayerType.valueOf(item.getLayer().getType())) {
		case VECTOR: {
			// Only vector rows lose the options button in delete mode. Raster and online rows
			// still follow their feature state.
			if (selectToDeleteMode){
				optionsVisibility = View.GONE;
				break;
			} else if (AppFeatures.getInstance().stateOfVectorLayers().equals(AppFeatureState.ENABLED)) {
				optionsVisibility = View.VISIBLE;
				break;
			} else {
				optionsVisibility = View.GONE;
				break;
			}
		}
		case RASTER: {
			if (AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.ENABLED)) {
				optionsVisibility = View.VISIBLE;
				break;
			} else {
				optionsVisibility = View.GONE;
				break;
			}
		}
		case WMS:
		case WMTS:
		case TMS: {
			// Online layer types keep their options button in both the ENABLED and READ_ONLY
			// states.
			if (AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.ENABLED) ||
				AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.READ_ONLY)) {
				optionsVisibility = View.VISIBLE;
				break;
			} else {
				optionsVisibility = View.GONE;
				break;
			}
		}
		}
		holder.optionsButton.setVisibility(optionsVisibility);
		
		if (selectToDeleteMode) {
			holder.attributesButton.setVisibility(View.GONE);
		} else if (showAttributesIcon){
			// The click listener is attached only when the button is shown. Hidden buttons keep
			// whatever listener a recycled row had.
			holder.attributesButton.setOnClickListener(listener);
			holder.attributesButton.setVisibility(View.VISIBLE);
		} else {
			holder.attributesButton.setVisibility(View.GONE);
		}

		return rowView;
	}

	private class MapLayerClickListener implements View.OnClickListener {

		private final MapLayer mapLayer;

		public MapLayerClickListener(MapLayer mapLayer) {
			super();
			this.mapLayer = mapLayer;
		}

		@Override
		public void onClick(View v) {
			// One listener serves all three buttons of a row and routes each click by view id.
			if (v.getId() == R.id.layers_row_isSelected) {
				if(selectToDeleteMode){
					MapLayer layer=null;
					for(MapLayer selectedLayer : selectedItems){
						if(selectedLayer.getName().equals(mapLayer.getName()) && selectedLayer.getId().equals(mapLayer.getId())){
							layer=selectedLayer;
							break;
						}
					}
					// CheckBox has already toggled when onClick runs, so isChecked is the new
					// state. Unselected and now checked adds the layer. Selected and now unchecked
					// removes the matched entry. Selected and still checked changes nothing.
					if(layer==null&&((CheckBox) v).isChecked()){
						selectedItems.add(mapLayer);
					}
					else if(layer!=null &&((CheckBox) v).isChecked()==false){
						selectedItems.remove(layer);
					}
					else if(layer==null){
						selectedItems.remove(mapLayer);
					}
					// Fires after every checkbox click in delete mode, even when the list did not
					// change.
					listener.onSelectedToDelateChanged();
				}
				else{
				final Layer.LayerType type = Layer.LayerType.valueOf(mapLayer
						.getLayer().getType());
				// The adapter does not change the layer's visibility itself. The listener must
				// update it and refresh the list.
				listener.onMapLayerVisibilityChanged(mapLayer, type);
				}
			} else if (v.getId() == R.id.layers_row_options_button) {
				listener.onMapLayerOptionsClicked(mapLayer);
			} else if (v.getId() == R.id.layers_row_attributes_button) {
				listener.onMapLayerEditClicked(mapLayer);
			}
		}

	}

	protected class ViewHolder {
		public TextView text;
		public CheckBox chk;
		public ImageButton optionsButton;
		public ImageButton attributesButton;
	}

	public interface MapLayerListEventListener {
		public void onMapLayerVisibilityChanged(MapLayer mapLayer,
				Layer.LayerType layerType);

		public void onMapLayerOptionsClicked(MapLayer mapLayer);

		public void onMapLayerEditClicked(MapLayer mapLayer);
		
		public void onSelectedToDelateChanged();
	}

}
