/*
 * Shows a WMS server's layers in a list, each row with a title, an optional abstract and a
 * checkbox, and tracks which layers the user has chosen. Selection lives in a map keyed by layer
 * name. The map is seeded from the names already saved on a LayerWms and changes on each item
 * click, while getView only reads it to set each checkbox. Because the key is the name, layers
 * that share a name share one selection state.
 */
package pl.com.norveno.android.wms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;

public class WMSLayerListAdapter extends ArrayAdapter<WmsServerLayer> implements AdapterView.OnItemClickListener  {

	/**
	 * This map is the only record of selection, because list rows and their checkboxes are
	 * recycled.
	 */
	private HashMap<String, WmsServerLayer> selectedLayer;
	public HashMap<String, WmsServerLayer> getSelectedLayers() {
		return selectedLayer;
	}
	public WMSLayerListAdapter(Context context, Collection<WmsServerLayer> wmsLayers, LayerWms layerWms) {
		super(context, R.layout.list_item_wms_layer);
		selectedLayer = new HashMap<>();
		// With a null layerWms nothing starts selected; otherwise names are matched exactly
		// against getLayerListAsSet().
		if(layerWms != null)
			for (WmsServerLayer wmsServerLayer : wmsLayers) {
				if(layerWms.getLayerListAsSet().contains(wmsServerLayer.getName()))
					selectedLayer.put(wmsServerLayer.getName(), wmsServerLayer);
			}
		
		addAll(wmsLayers);
	}
	
	public Set<String> getSelectedLayersNames() {
		// This returns the map's live key view, so later clicks change the set the caller already
		// holds.
		return selectedLayer.keySet();	
	}
	
	private class ViewHolder {
		public TextView layerName;
		public TextView layerAbstract;
		public CheckBox layerSelected;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_wms_layer, parent, false);
		}
		
		// The holder is cached in the row's tag, so findViewById runs once per inflated row;
		// onItemClick reads the same tag.
		ViewHolder viewHolder = (ViewHolder)convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.layerName = (TextView)convertView.findViewById(R.id.layer_title);
			viewHolder.layerAbstract = convertView.findViewById(R.id.layer_abstract);
			viewHolder.layerSelected = convertView.findViewById(R.id.layer_selected);
			
			convertView.setTag(viewHolder);
		}
		WmsServerLayer layer = this.getItem(position);
		
		String layerName = getLayerName(layer);
		viewHolder.layerName.setText(layerName);
		
		// Visibility is set in both branches because a recycled row may still show a previous
		// layer's abstract.
		if (StringUtils.isNullOrEmpty(layer.getAbstractString())) {
			viewHolder.layerAbstract.setVisibility(View.GONE);
		} else {
			viewHolder.layerAbstract.setVisibility(View.VISIBLE);
			viewHolder.layerAbstract.setText(layer.getAbstractString());
		}
		
		// The checkbox is reset from the map on every bind, so a recycled row never keeps another
		// layer's check.
		boolean isSelected = selectedLayer.get(layer.getName()) != null;
		viewHolder.layerSelected.setChecked(isSelected);

		return convertView;
	}

	private String getLayerName(WmsServerLayer layer) {
		// Falls back to the name when the title is null or empty; for example, title "" with name
		// "roads" shows "roads".
		if (StringUtils.isNullOrEmpty(layer.getTitle())) {
			return layer.getName();
		} else {
			return layer.getTitle();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The checkbox is toggled first, and its new state is then mirrored into the map. A view
		// without a holder tag is ignored.
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		if (viewHolder != null) {
			viewHolder.layerSelected.toggle();
			WmsServerLayer layer = this.getItem(position);
			if (viewHolder.layerSelected.isChecked()) {
				selectedLayer.put(layer.getName(), layer);
			} else {
				selectedLayer.remove(layer.getName());
			}
		}
	}
}
