/*
 * List adapter for raster layers built on MapLayerListAdapter, with the attributes icon and delete
 * mode turned off. GP_RASTER layers sort first and keep normal text. Other layers are shown in
 * grey italics but keep the buttons the base adapter set. Calling notifyDataSetChanged sorts the
 * constructor's list, which is the base adapter's backing list, before the redraw.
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

public class RasterLayerListAdapter extends MapLayerListAdapter {

	ArrayList<MapLayer> mapOsmLayers;
	protected final int textColor;
	private final int greyedOutColor;

	private static final String GP_RASTER_TYPE = Layer.LayerType.GP_RASTER.toString();

	private final OnlineLayerComparator comparator = new OnlineLayerComparator();

	public RasterLayerListAdapter(Context context, MapLayerListEventListener listener, ArrayList<MapLayer> mapOsmLayers) {
		super(context, listener, false, mapOsmLayers, false);
		this.mapOsmLayers = mapOsmLayers;

		this.greyedOutColor = context.getResources().getColor(android.R.color.darker_gray);
		this.textColor = context.getResources().getColor(android.R.color.primary_text_light);
	}

	@Override
	public void notifyDataSetChanged() {
		// The sort must come before the base notification so that the rows redraw in the new
		// order.
		Collections.sort(this.mapOsmLayers, comparator);
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);
		MapLayer item = getItem(position);

		final ViewHolder holder = (ViewHolder) rowView.getTag();

		// Unlike the online adapter, this only restyles the text and leaves button visibility as
		// the base getView set it. The else branch resets the style for recycled rows.
		if (!GP_RASTER_TYPE.equals(item.getLayer().getType())) {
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
			final boolean isRasterLhs = GP_RASTER_TYPE.equals(lhs.getLayer().getType());
			final boolean isRasterRhs = GP_RASTER_TYPE.equals(rhs.getLayer().getType());

			if (isRasterLhs && !isRasterRhs) {
				return -1;
			} else if (isRasterRhs && !isRasterLhs) {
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
