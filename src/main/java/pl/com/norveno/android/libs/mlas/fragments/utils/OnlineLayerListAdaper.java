/*
 * List adapter for online layers that reuses MapLayerListAdapter rows with the attributes icon and
 * delete mode turned off. WMS layers sort first and keep normal styling. Other types are greyed
 * out, italicised and lose their option buttons. Sorting happens in notifyDataSetChanged on the
 * list passed to the constructor, which is also the base adapter's backing list.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

public class OnlineLayerListAdaper extends MapLayerListAdapter {

	ArrayList<MapLayer> mapOsmLayers;
	protected final int textColor;
	private final int greyedOutColor;

	private static final String WMS_TYPE = Layer.LayerType.WMS.toString();

	private final OnlineLayerComparator comparator = new OnlineLayerComparator();

	public OnlineLayerListAdaper(Context context,
			MapLayerListEventListener listener, ArrayList<MapLayer> mapOsmLayers) {
		super(context, listener, false, mapOsmLayers,false);

		this.mapOsmLayers = mapOsmLayers;

		this.greyedOutColor = context.getResources().getColor(
				android.R.color.darker_gray);
		this.textColor = context.getResources().getColor(
				android.R.color.primary_text_light);
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorting before super.notifyDataSetChanged makes the redraw use the new order. The order
		// only changes when this method is called.
		Collections.sort(this.mapOsmLayers, comparator);
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);
		MapLayer item = getItem(position);

		final ViewHolder holder = (ViewHolder) rowView.getTag();

		// The WMS branch resets colour and typeface, because recycled rows may still carry the
		// greyed italic style of a non-WMS row.
		if (!WMS_TYPE.equals(item.getLayer().getType())) {
			holder.optionsButton.setVisibility(View.GONE);
			holder.attributesButton.setVisibility(View.GONE);
			holder.text.setTextColor(greyedOutColor);
			holder.text.setTypeface(null, Typeface.ITALIC);
		} else {
			holder.text.setTextColor(textColor);
			holder.text.setTypeface(null, Typeface.NORMAL);
		}
		return rowView;
	}

	private static class OnlineLayerComparator implements Comparator<MapLayer> {

		@Override
		public int compare(MapLayer lhs, MapLayer rhs) {
			final boolean isWmsLhs = WMS_TYPE.equals(lhs.getLayer().getType());
			final boolean isWmsRhs = WMS_TYPE.equals(rhs.getLayer().getType());

			if (isWmsLhs && !isWmsRhs) {
				return -1;
			} else if (isWmsRhs && !isWmsLhs) {
				return 1;
			}

			if (lhs.getOrderKey() == rhs.getOrderKey()) {
				return lhs.getName().compareTo(rhs.getName());
			} else {
				return lhs.getOrderKey() >= rhs.getOrderKey() ? 1 : -1;
			}
		}
	}

}
