/*
 * Checkbox list of TCloud service layers, each row showing name, description, human-readable size
 * and a vector-type icon. The selection is kept in a HashSet separate from the items. It is seeded
 * by addAll(list, names), changed by onItemClick, selectAll and deselectAll, and read by getView
 * and the size and name queries. Only onItemClick notifies the selection listener. The caller must
 * register this adapter as the list's item click listener for clicks to change the selection.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.tcloud.TCloudServiceLayer;
import pl.com.norveno.android.tcloud.TCloudVectorServiceLayer;

public class TCloudLayerAdapter extends ArrayAdapter<TCloudServiceLayer> implements AdapterView.OnItemClickListener {

	public interface TCloudLayerSelectionChangeListener {
		void onSelectionChanged(boolean isAnyLayerSelected);
	}

	// TODO move to resources file?
	private static final int RESOURCE_ID = R.layout.list_item_tcoud_layer;

	private final LayoutInflater inflater;
	/**
	 * Membership relies on equals and hashCode of TCloudServiceLayer. Each selected layer counts
	 * once however often it is added.
	 */
	private final Set<TCloudServiceLayer> selectedLayers;
	private final TCloudLayerSelectionChangeListener listener;

	public TCloudLayerAdapter(final Context context, final TCloudLayerSelectionChangeListener listener) {
		super(context, RESOURCE_ID);
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		this.selectedLayers = new HashSet<TCloudServiceLayer>();
	}

	/**
	 * Returns 0 when nothing is selected. With layers of 1000 and 2500 bytes selected, the result
	 * is 3500.
	 */
	public long getSelectedLayersSumSize() {
		long sum = 0;
		for (TCloudServiceLayer layer : this.selectedLayers) {
			sum += layer.getSize();
		}
		return sum;
	}

	/**
	 * Each name selects the first layer whose TCloud name matches it. Names with no match are
	 * ignored, and a null or empty array selects nothing. The items are added after the selection
	 * is seeded.
	 */
	public void addAll(List<TCloudServiceLayer> tCloudServiceLayers, String[] selectedLayerNames) {
		if (selectedLayerNames != null && selectedLayerNames.length > 0) {
			for (String layerName : selectedLayerNames) {
				for (TCloudServiceLayer serviceLayer : tCloudServiceLayers) {
					if (serviceLayer.getTCloudName().equals(layerName)) {
						selectedLayers.add(serviceLayer);
						break;
					}
				}
			}
		}
		addAll(tCloudServiceLayers);
	}

	/**
	 * Neither this nor deselectAll redraws the rows or calls the listener, so the caller must
	 * refresh the list and any selection-dependent UI itself.
	 */
	public void selectAll() {
		for (int i = 0; i < this.getCount(); i++) {
			this.selectedLayers.add(this.getItem(i));
		}
	}

	/**
	 * The order follows HashSet iteration, not list order.
	 */
	public String[] getSelectedLayersAsArray() {
		String[] selectedArray = new String[this.selectedLayers.size()];
		int i = 0;
		for (TCloudServiceLayer layer : this.selectedLayers) {
			selectedArray[i++] = layer.getTCloudName();
		}
		return selectedArray;
	}

	public void deselectAll() {
		this.selectedLayers.clear();
	}

	public boolean isAnyLayerSelected() {
		return !this.selectedLayers.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.inflater.inflate(RESOURCE_ID, parent, false);
		}

		// The holder is built whenever the tag is missing, which covers freshly inflated rows.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.layerName = convertView.findViewById(R.id.layer_name);
			holder.layerDescription = convertView.findViewById(R.id.layer_description);
			holder.layerSize = convertView.findViewById(R.id.est_size);
			holder.layerTypeIcon = convertView.findViewById(R.id.type_icon);
			holder.layerSelectedCheckbox = convertView.findViewById(R.id.layer_select);
			convertView.setTag(holder);
		}

		final TCloudServiceLayer layer = this.getItem(position);
		holder.layerName.setText(layer.getName());
		holder.layerDescription.setText(layer.getDescription());
		holder.layerSize.setText(SizePresenter.humanReadableByteCount(layer.getSize()));
		// Only vector layers get a type icon. The icon is hidden for the rest because recycled
		// rows may still show one.
		if (layer instanceof TCloudVectorServiceLayer) {
			holder.layerTypeIcon.setVisibility(View.VISIBLE);
			holder.layerTypeIcon.setImageResource(getResourceIdForLayerType(((TCloudVectorServiceLayer)layer).getVectorType()));
		} else {
			holder.layerTypeIcon.setVisibility(View.GONE);
		}
		// The checkbox is set from the selection set on each bind, so recycled rows always show
		// the right state.
		holder.layerSelectedCheckbox.setChecked(this.selectedLayers.contains(layer));
		return convertView;
	}

	private int getResourceIdForLayerType(final LayerVector.LayerVectorType type) {
		switch (type) {
		case POINT:
			return R.drawable.ic_layer_point;
		case LINE:
			return R.drawable.ic_layer_line;
		case POLYGON:
			return R.drawable.ic_layer_polygon;
		}
		// fallback icon for vector types without a dedicated drawable
		return android.R.drawable.stat_notify_error;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Rows without a holder are ignored. Otherwise the checkbox is toggled first and the set
		// is updated to match its new state.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder != null) {
			holder.layerSelectedCheckbox.toggle();
			// ArrayAdapter's getItemId returns the position, so id indexes the items here.
			TCloudServiceLayer layer = this.getItem((int) id);
			if (holder.layerSelectedCheckbox.isChecked()) {
				selectedLayers.add(layer);
			} else {
				selectedLayers.remove(layer);
			}
			listener.onSelectionChanged(this.isAnyLayerSelected());
		}
	}

	private static class ViewHolder {
		TextView layerName;
		TextView layerDescription;
		TextView layerSize;
		ImageView layerTypeIcon;
		CheckBox layerSelectedCheckbox;
	}

}
